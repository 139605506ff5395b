/*
 * Binds a list of DynamicModel entries to rows of item_dynamic_list, showing avatar, optional
 * cover, nickname, relative update time and a shortened message. getView reuses rows through the
 * ViewHolder tag and attaches a click handler to each row. For talk-group-invite entries that
 * handler sends a group-information request and a join request with the same group id, both
 * reporting back to this adapter as listener. requestDidFinished then shows the request's error,
 * opens TalkGroupActivity with the returned TalkGroupModel, or toasts that joining succeeded.
 */
package cn.gx189.esurfing.travel.adapters.dynamic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.DateUtil;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.Px2Dip;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.talk.TalkGroupActivity;
import cn.gx189.esurfing.travel.model.DynamicModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.GetTalkGroupInformationRequest;
import cn.gx189.esurfing.travel.requests.talk.JoinGroupRequest;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicListAdapter extends BaseAdapter implements
		SXBaseDataRequest.SXBaseDataRequestListener {

	private Context mContext;
	/**
	 * The caller's list is kept by reference, so the row count and contents follow whatever that
	 * list holds when the list view next asks.
	 */
	private List<DynamicModel> mBeans;
	private ImageLoader imageLoader;
	private DisplayImageOptions headOptions;
	private DisplayImageOptions photOptions;

	public DynamicListAdapter(Context context, List<DynamicModel> mBeans) {
		mContext = context;
		this.mBeans = mBeans;
		imageLoader = ImageLoader.getInstance();
		// Avatars are drawn with corners rounded by 90dp converted to pixels and cached in memory
		// only; both option sets fall back to a default drawable for an empty URI or a failed
		// load.
		headOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.head_face_default2x).showImageOnFail(R.drawable.head_face_default2x)
				.cacheInMemory(true).cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 90f)))
				.build();
		// Cover photos are cached in memory and on disk and fade in over 500 ms.
		photOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.channelcovernomal).showImageOnFail(R.drawable.channelcovernomal)
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).displayer(new FadeInBitmapDisplayer(500))
				.build();
	}

	@Override
	public int getCount() {
		return mBeans.size();
	}

	@Override
	public DynamicModel getItem(int position) {
		return mBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click listener below can read this row's entry.
		final DynamicModel bean = getItem(position);
		ViewHolder holder;
		// A row is inflated only when the list view has none to recycle; the holder stored in its
		// tag spares repeated findViewById calls on later reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.item_dynamic_list, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.iv_headface = (ImageView) convertView.findViewById(R.id.iv_headface);
			holder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);
			holder.tv_chat = (TextView) convertView.findViewById(R.id.tv_chat);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled rows keep the state of their previous entry, so the cover is hidden and the
		// name colour reset before this entry decides otherwise.
		holder.iv_cover.setVisibility(View.GONE);
		holder.name.setTextColor(Color.BLACK);
		imageLoader.displayImage("", holder.iv_headface, headOptions);
        imageLoader.displayImage(bean.getAvatar(), holder.iv_headface, headOptions);		
        imageLoader.displayImage("", holder.iv_cover, photOptions);
        imageLoader.displayImage(bean.getCover(), holder.iv_cover, photOptions);		

		holder.name.setText(bean.getNickname());
		// The update time is multiplied by 1000 before being compared with
		// System.currentTimeMillis, treating it as seconds; the long literal keeps the product in
		// long arithmetic.
		holder.tv_time.setText(DateUtil.getFriendlyTimeDiff(bean.getUpdatetime() * 1000L, System.currentTimeMillis()));
		// Only channel-topic-dig entries can show the cover, and only when the cover URL is
		// non-empty; every other type keeps it hidden from the reset above.
		if(bean.getType() == DynamicModel.DYNAMIC_TYPE_CHANNEL_TOPIC_DIG){
			if (TextUtils.isEmpty(bean.getCover())) {
				holder.iv_cover.setVisibility(View.GONE);
			} else {
				holder.iv_cover.setVisibility(View.VISIBLE);
			}
		}
		if (TextUtils.isEmpty(bean.getMessage())) {
			holder.tv_chat.setVisibility(View.GONE);
		} else {
			holder.tv_chat.setVisibility(View.VISIBLE);
			// Messages over 40 characters are cut to their first 40 plus "...", so a 50-character
			// message shows 43 characters while one of exactly 40 is shown whole.
			if(bean.getMessage().length() > 40){
				holder.tv_chat.setText(bean.getMessage().substring(0, 40) + "...");
			} else {
				holder.tv_chat.setText(bean.getMessage());
			}
		}

		// The listener is replaced on every bind so a recycled row acts on its current entry
		// rather than the previous one.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Both requests are started at once with the same map and run independently;
				// requestDidFinished tells their results apart by request class, so either may
				// finish first.
				if(bean.getType() == DynamicModel.DYNAMIC_TYPE_TALK_GROUP_INVITE){  //群
					GetTalkGroupInformationRequest request = new GetTalkGroupInformationRequest();
					Map<String, String> requestData = new HashMap<String, String>();
					requestData.put("groupid", bean.getDid());
					request.setupWithListener(DynamicListAdapter.this, requestData)
							.execute();	
					JoinGroupRequest req = new JoinGroupRequest();
					req.setupWithListener(DynamicListAdapter.this, requestData).execute();
				}
			}
		});
		return convertView;
	}

	@Override
	public void requestDidStarted(SXBaseDataRequest request) {		
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		// A failure from either request only shows its error; successful group lookups and joins
		// are handled in separate branches.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			if (request instanceof GetTalkGroupInformationRequest) {
				// The response data is cast to TalkGroupModel, so the group-information request
				// must deliver that type for this branch.
				TalkGroupModel talkGroupModel = (TalkGroupModel) requestResult.responseData;
				Intent intent = new Intent(mContext,	
						TalkGroupActivity.class);
				intent.putExtra("talkGroupModel", talkGroupModel);
				intent.putExtra("type", 1);
				mContext.startActivity(intent);
			} else if (request instanceof JoinGroupRequest) {				
				NameToast.show(mContext, "加入群组成功");
			}
		}
	}

	@Override
	public void sendProgressChanged(SXBaseDataRequest request, double progress) {		
	}

	@Override
	public void downloadProgressChanged(SXBaseDataRequest request,
			double progress) {		
	}

	private class ViewHolder {
		ImageView iv_headface;
		ImageView iv_cover;
		TextView name;
		TextView tv_time;
		TextView tv_chat;
	}
}
