/*
 * Lists talk groups found by a search and lets the signed-in user join one by tapping its row.
 * Each bind checks the local database for whether the cached login member already belongs to the
 * group and labels the button to match. Tapping a group not yet joined sends a JoinGroupRequest
 * with this adapter as its listener. When that request succeeds, requestDidFinished shows a toast,
 * sends a reload broadcast, calls the activity stack manager and opens the joined group's screen.
 * The login member is read once in the constructor, so an existing adapter does not see a later
 * change of user.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXActivityStackManager;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.talk.TalkGroupActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.JoinGroupRequest;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkGroupSearchGroupAdapter extends BaseAdapter implements SXBaseDataRequest.SXBaseDataRequestListener{
	
	private Context mContext;
	private List<TalkGroupModel> mBeans;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private MemberModel loginMember;
	
	public TalkGroupSearchGroupAdapter(Context context,List<TalkGroupModel> mBeans) {
		super();
		mContext = context;
		this.mBeans = mBeans;
		this.imageLoader = ImageLoader.getInstance();
		this.options = (new DisplayImageOptions.Builder())
			.showImageForEmptyUri(R.drawable.talk_group_cover2x)
			.showImageOnFail(R.drawable.talk_group_cover2x)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.displayer(new RoundedBitmapDisplayer(90)).build();
		
		// Cached login user. getView reads its memberid for every row, so it must be in the cache
		// before the list is shown.
		this.loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class);
	}
	
	@Override
	public int getCount() {
		return mBeans.size();
	}

	@Override
	public TalkGroupModel getItem(int position) {
		return mBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_session_search_group_list, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.image_headface = (ImageView) convertView.findViewById(R.id.image_headface);
			holder.button_join = (Button) convertView.findViewById(R.id.button_join);
			holder.tv_groupid = (TextView) convertView.findViewById(R.id.tv_groupid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row has its container background cleared with resource 0, meaning no
			// background, before reuse.
			convertView.findViewById(R.id.itemContainer).setBackgroundResource(0);
		}
		
		final TalkGroupModel bean = this.mBeans.get(position);
		
		// Computed at bind time and captured by the click listener below, so a join done after
		// this bind shows only once the row is bound again.
		final boolean isJoin = DataBaseCenter.getSharedInstance().talkGroupMgr.isMemberJionTalkGroup(loginMember.memberid, bean.getGroupid());
		// The label reads "joined" when the user is already a member and "join" otherwise.
		holder.button_join.setText(isJoin ? "已加入":"加入");
		
		this.imageLoader.displayImage(bean.getCover(), holder.image_headface, this.options);
		holder.tv_name.setText(bean.getName());
		// The id is shown as text through string concatenation.
		holder.tv_groupid.setText(bean.getGroupid()+"");
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 已加入就不做处理
				if (!isJoin) {
					// The group id is the only request parameter. The bean is passed to
					// setupWithListener as well, and requestDidFinished casts request.userInfo
					// back to TalkGroupModel to open the group.
					Map<String, String> params = new HashMap<String, String>();
					params.put("groupid", SXStringUtils.toString(bean.getGroupid()));
					JoinGroupRequest joinGroupRequest = new JoinGroupRequest();
					joinGroupRequest.setupWithListener(TalkGroupSearchGroupAdapter.this, bean, params).execute();
				}
			}
		});
		
		return convertView;
	}

	private class ViewHolder {
		TextView tv_name;
		TextView tv_groupid;
		ImageView image_headface;
		Button button_join;
	}

	/**
	 * The start and progress callbacks are required by the listener interface and do nothing here.
	 */
	@Override
	public void requestDidStarted(SXBaseDataRequest request) {
		
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,SXRequestResult requestResult) {
		// On failure the result shows its own error message and nothing else happens.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			// This cast runs for every successful request; only a JoinGroupRequest is acted on
			// below.
			final TalkGroupModel talkGroupModel = (TalkGroupModel)request.userInfo;
			
			if (request instanceof JoinGroupRequest) {
				NameToast.show(mContext, "加入成功");
				//更新话题群列表
				mContext.sendBroadcast(new Intent("NOTIFICATION_TALKGROUP_RELOAD"));
				// The stack manager is called with MainFragmentActivity before TalkGroupActivity
				// is started, so the group screen opens after that call, carrying the joined model
				// as the "talkGroupModel" extra.
				SXActivityStackManager.getSharedInstance().popTopActivitys(MainFragmentActivity.class);
				Intent intent = new Intent(mContext, TalkGroupActivity.class);
				intent.putExtra("talkGroupModel", talkGroupModel);
				mContext.startActivity(intent);
			}
		}
	}

	@Override
	public void sendProgressChanged(SXBaseDataRequest request, double progress) {
		
	}

	@Override
	public void downloadProgressChanged(SXBaseDataRequest request,double progress) {
		
	}
	
}
