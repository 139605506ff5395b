/*
 * Binds a list of ChannelModel entries to rows of item_member_channel_list, showing the cover
 * image, name, topic count and an introduction line that hides when empty; rows are reused through
 * a ViewHolder stored in the view tag.
 */
package cn.gx189.esurfing.travel.adapters.member;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.List;

public class MemberChannelAdapter extends BaseAdapter {

	private Context mContext;
	private List<ChannelModel> mBeans;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public MemberChannelAdapter(Context context, List<ChannelModel> mBeans) {
		mContext = context;
		this.mBeans = mBeans;
		imageLoader = ImageLoader.getInstance();
		// Covers fall back to a default channel head drawable for an empty URI or a failed load
		// and are cached on disk.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.channelheadface_default).showImageOnFail(R.drawable.channelheadface_default)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).displayer(new SimpleBitmapDisplayer())
				.build();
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
		ChannelModel bean = mBeans.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.item_member_channel_list, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.image_headface = (ImageView) convertView
					.findViewById(R.id.iv_headface);
			holder.desc = (TextView) convertView.findViewById(R.id.tv_introduce);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
			// Only recycled rows have the itemContainer background cleared, since resource id 0
			// removes any background the row carried; freshly inflated rows keep the layout's own
			// background.
			View item = convertView.findViewById(R.id.itemContainer);
			item.setBackgroundResource(0);
		}
		
        imageLoader.displayImage(bean.getCover(), holder.image_headface, options);
		holder.name.setText(bean.getName());
		// The time field shows the topic count converted to text, not a time.
		holder.tv_time.setText(SXStringUtils.toString(bean.getTopiccount()));
		holder.desc.setText("频道简介：" + bean.getIntroduce());
		// The prefixed introduction is always set, but TextUtils.isEmpty treats null and "" alike,
		// so an entry with no introduction hides the line instead of showing the bare prefix.
		if (TextUtils.isEmpty(bean.getIntroduce())) {
			holder.desc.setVisibility(View.GONE);
		} else {
			holder.desc.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView name;
		ImageView image_headface;
		TextView desc;
		TextView tv_time;
	}
}
