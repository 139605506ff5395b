/*
 * Shows a flat list of channels as rows of three covers with names, and opens ChannelActivity when
 * a cover is tapped. The constructor sets up the shared Universal Image Loader with display
 * options that show a default cover for empty or failed URLs. getCount and getItem split the list
 * into groups of three, and getView binds one group to one recycled row. The click listeners read
 * the group captured by that getView call, so a tap always refers to the channels bound at that
 * moment.
 */
package cn.gx189.esurfing.travel.adapters.channel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;
import cn.gx189.esurfing.travel.model.ChannelModel;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ChannelSearchAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Held by reference, not copied, so the row count and groups follow whatever this list holds
	 * when the adapter is queried.
	 */
	private List<ChannelModel> mBeans;

	private ImageLoaderConfiguration config;

	private ImageLoader imageLoader;

	/**
	 * Used as the loader's default options and also passed on each displayImage call.
	 */
	private DisplayImageOptions options;

	public ChannelSearchAdapter(Context context, List<ChannelModel> mBeans) {
		mContext = context;
		this.mBeans = mBeans;
		// 图片加载器
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.channelcovernomal)
				.showImageOnFail(R.drawable.channelcovernomal)
				.cacheInMemory(true) // 加载图片时会在内存中加载缓存
				.cacheOnDisc(true) // 加载图片时会在磁盘中加载缓存
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new FadeInBitmapDisplayer(500)).build();
		// Configures the loader for up to three threads, with the most recently queued image
		// loaded first and a disk cache of 50 MB.
		config = new ImageLoaderConfiguration.Builder(mContext)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(3)
				.memoryCache(new WeakMemoryCache())
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(options).build();

		// init is called on the process-wide singleton, so these settings apply to every user of
		// the loader.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	@Override
	public int getCount() {
		// For 7 channels, 7 / 3.0 = 2.33, which rounds up to 3 rows, and the last row holds one
		// channel.
		return (int) Math.ceil(mBeans.size() / 3.0);// 3 个一组 计算转 double
													// Math.ceil 算出上限
	}

	@Override
	public List<ChannelModel> getItem(int position) {
		List<ChannelModel> group = new ArrayList<ChannelModel>();
		// Clamps the end to the list size so the last row can be short, e.g. position 2 of 7
		// channels copies only index 6.
		int end = position * 3 + 3 > mBeans.size() ? mBeans.size() : position * 3 + 3;
		for (int i = position * 3; i < end; i++) {
			group.add(mBeans.get(i));
		}
		return group;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		ImageView image0;
		TextView tv_name0;
		ImageView image1;
		TextView tv_name1;
		ImageView image2;
		TextView tv_name2;

		LinearLayout ll_content;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the three click listeners below can capture this exact group; since position is
		// below getCount, the group holds one to three channels.
		final List<ChannelModel> channelModels = this.getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_channel_recommand_cell1_list, null);

			holder.ll_content = (LinearLayout) convertView.findViewById(R.id.ll_content);

			LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) holder.ll_content
					.getLayoutParams();
			// The height is sized from screen width so the three covers stay roughly square, e.g.
			// a width of 1080 gives 1060 / 3 + 10 = 363 px.
			contentParams.height = (SXUtil.getScreenWidth()-20)/3+10;
			// The bottom gap of 5 dp is converted to pixels for this device's density.
			contentParams.setMargins(0, 0, 0, Px2Dip.dip2px(mContext, 5.0F));
			holder.ll_content.setLayoutParams(contentParams);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.image0 = (ImageView) convertView.findViewById(R.id.image0);
		holder.tv_name0 = (TextView) convertView.findViewById(R.id.tv_name0);
		holder.image1 = (ImageView) convertView.findViewById(R.id.image1);
		holder.tv_name1 = (TextView) convertView.findViewById(R.id.tv_name1);
		holder.image2 = (ImageView) convertView.findViewById(R.id.image2);
		holder.tv_name2 = (TextView) convertView.findViewById(R.id.tv_name2);

		holder.tv_name0.getBackground().setAlpha(80);// 0~255透明度值
		holder.tv_name1.getBackground().setAlpha(80);// 0~255透明度值
		holder.tv_name2.getBackground().setAlpha(80);// 0~255透明度值

		convertView.setTag(holder);

		// Slot 0 is never hidden, because each valid row has at least its first channel.
		if (channelModels.size() > 0) {
			holder.tv_name0.setVisibility(View.VISIBLE);
			imageLoader.displayImage(channelModels.get(0).getCover(), holder.image0, options);
			holder.tv_name0.setText(channelModels.get(0).getName());
		}

		if (channelModels.size() > 1) {
			holder.tv_name1.setVisibility(View.VISIBLE);
			imageLoader.displayImage(channelModels.get(1).getCover(), holder.image1, options);
			holder.tv_name1.setText(channelModels.get(1).getName());
		} else {
			holder.tv_name1.setVisibility(View.GONE);
			imageLoader.cancelDisplayTask(holder.image1);
			holder.image1.setImageDrawable(null);
		}

		if (channelModels.size() > 2) {
			holder.tv_name2.setVisibility(View.VISIBLE);
			imageLoader.displayImage(channelModels.get(2).getCover(), holder.image2, options);
			holder.tv_name2.setText(channelModels.get(2).getName());
		} else {
			holder.tv_name2.setVisibility(View.GONE);
			imageLoader.cancelDisplayTask(holder.image2);
			holder.image2.setImageDrawable(null);
		}

		// Each image opens the channel activity for its own position in this row's group; an empty
		// slot of the last row opens nothing.
		holder.image0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ChannelActivity.class);
				// 给intent设置数据
				ChannelModel channelModel = channelModels.get(0);
				// The channel id is passed as a string under "channelid", together with the name,
				// for ChannelActivity to read.
				intent.putExtra("channelid", SXStringUtils.toString(channelModel.getChannelid()));
				intent.putExtra("name", channelModel.getName());
				mContext.startActivity(intent);
			}
		});

		holder.image1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (channelModels.size() <= 1) {
					return;
				}
				Intent intent = new Intent(mContext, ChannelActivity.class);
				// 给intent设置数据
				ChannelModel channelModel = channelModels.get(1);
				intent.putExtra("channelid", SXStringUtils.toString(channelModel.getChannelid()));
				intent.putExtra("name", channelModel.getName());
				mContext.startActivity(intent);
			}
		});

		holder.image2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (channelModels.size() <= 2) {
					return;
				}
				Intent intent = new Intent(mContext, ChannelActivity.class);
				// 给intent设置数据
				ChannelModel channelModel = channelModels.get(2);
				intent.putExtra("channelid", SXStringUtils.toString(channelModel.getChannelid()));
				intent.putExtra("name", channelModel.getName());
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}
}
