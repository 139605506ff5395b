package cn.gx189.esurfing.travel.adapters.channel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.ChannelModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;

/**
 * 收藏的频道：封面、名字和简介，一行一个。
 */
public class ChannelCollectorAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ChannelModel> mBeans;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public ChannelCollectorAdapter(Context context, ArrayList<ChannelModel> mBeans) {
		mContext = context;
		this.mBeans = mBeans;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.channelcovernomal).showImageOnFail(R.drawable.channelcovernomal)
				.cacheOnDisk(true)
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
			convertView = View.inflate(mContext, R.layout.item_channel_collector_list, null);
			holder = new ViewHolder();
			holder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_introduce = (TextView) convertView.findViewById(R.id.tv_introduce);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		imageLoader.displayImage(bean.getCover(), holder.iv_cover, options);
		holder.tv_name.setText(bean.getName());
		holder.tv_introduce.setText(bean.getIntroduce());
		return convertView;
	}

	private class ViewHolder {
		ImageView iv_cover;
		TextView tv_name;
		TextView tv_introduce;
	}
}
