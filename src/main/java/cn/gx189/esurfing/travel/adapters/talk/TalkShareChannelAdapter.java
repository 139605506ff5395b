/*
 * Shows channels to share into as a single-choice list: tapping a row makes its channel both
 * SELECT_ITEM and the only entry of selectList. getView compares each row's bean with SELECT_ITEM
 * to show the check mark in place of the topic count. The notifyDataSetChanged after a tap redraws
 * every row, so the earlier choice loses its mark. Callers read the choice through getSelectList.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.ChannelModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class TalkShareChannelAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<ChannelModel> mBeans;
	private boolean isDeleteing;
	private Animation animation;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	/**
	 * Holds zero or one channel, because it is emptied before each new choice is added.
	 */
	private List<ChannelModel> selectList;
	/**
	 * Compared by reference in getView, so a list rebuilt with new ChannelModel objects shows no
	 * selection, even for the same channel.
	 */
	private ChannelModel SELECT_ITEM;// 选中项
	
	public TalkShareChannelAdapter(Context context,List<ChannelModel> mBeans) {
		super();
		mContext = context;
		this.mBeans = mBeans;
		selectList = new ArrayList<ChannelModel>();
		
		isDeleteing = false;
		animation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
		this.imageLoader = ImageLoader.getInstance();
		this.options = (new DisplayImageOptions.Builder())
			.showImageForEmptyUri(R.drawable.channelheadface_default)
			.showImageOnFail(R.drawable.channelheadface_default)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.displayer(new SimpleBitmapDisplayer()).build();
	}
	
	@Override
	public int getCount() {
		return mBeans.size();
	}

	@Override
	public ChannelModel getItem(int position) {
		return mBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		final ChannelModel bean = this.mBeans.get(position);
		
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_talk_share_channel_list, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.iv_headface = (ImageView) convertView.findViewById(R.id.iv_headface);
			holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
			holder.tv_introduce = (TextView) convertView.findViewById(R.id.tv_introduce);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The check mark and the topic count swap places: the selected row hides the count and
		// every other row hides the mark. Setting both on each bind also clears the state a
		// recycled row carried.
		holder.iv_select.setVisibility(SELECT_ITEM == bean?View.VISIBLE:View.GONE);
		holder.tv_time.setVisibility(SELECT_ITEM == bean?View.GONE:View.VISIBLE);
		
		this.imageLoader.displayImage(bean.getCover(), holder.iv_headface, this.options);
		holder.tv_name.setText(bean.getName());
		holder.tv_time.setText(SXStringUtils.toString(bean.getTopiccount()));
		holder.tv_introduce.setText(bean.getIntroduce());
		
		// 简介
		if (TextUtils.isEmpty(bean.getIntroduce())) {
			// An empty or null introduction keeps its space but is not shown.
			holder.tv_introduce.setVisibility(View.INVISIBLE);
		} else {
			holder.tv_introduce.setVisibility(View.VISIBLE);
			// Longer introductions are cut to 40 characters plus "...". A 55-character text shows
			// its first 40 characters and the ellipsis; a text of 40 or fewer shows whole.
			if (bean.getIntroduce().length()>40) {
				holder.tv_introduce.setText(bean.getIntroduce().substring(0, 40)+"...");
			} else{
				holder.tv_introduce.setText(bean.getIntroduce());
			}
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped row's views change at once. The refresh that follows rebinds every
				// row from SELECT_ITEM, and there the selected count is set to GONE rather than
				// INVISIBLE.
				selectList.clear();
				selectList.add(bean);
				holder.iv_select.setVisibility(View.VISIBLE);
				holder.tv_time.setVisibility(View.INVISIBLE);
				
				SELECT_ITEM = bean;
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder {
        TextView tv_name;
        TextView tv_time;
        TextView tv_introduce;
        ImageView iv_headface;
        ImageView iv_select;
    }
	
	/**
	 * Returns the adapter's own list, so its contents change when another row is tapped later.
	 */
	public List<ChannelModel> getSelectList() {
		return selectList;
	}

}
