/*
 * Draws specials as rows of cover, title and summary, loading covers through the shared
 * ImageLoader with a fallback drawable and memory and disk caching. Each row's click listener is
 * rebuilt on every getView, so it captures the special that row shows now.
 */
package cn.gx189.esurfing.travel.adapters.channel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.common.WebActivity;
import cn.gx189.esurfing.travel.model.SpecialModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 专题列表：封面、标题和摘要。A tap opens what the special's type names: type 1 its link, type 2
 * its own data as a page, both in WebActivity; a normal special opens nothing.
 */
public class ChannelSpecialAdapter extends BaseAdapter {
	private Context mContext;
	private List<SpecialModel> mBeans;
	/** Size of each cover, set by the caller (a quarter of the screen less the bars). */
	private RelativeLayout.LayoutParams params;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public ChannelSpecialAdapter(Context context, List<SpecialModel> objects, RelativeLayout.LayoutParams params) {
		this.mContext = context;
		this.mBeans = objects;
		this.params = params;
		imageLoader = ImageLoader.getInstance();
		// Covers with an empty or failed address show channelcoverbig, and EXACTLY_STRETCHED
		// scales each image to the view's fixed size.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.channelcoverbig)
				.showImageOnFail(R.drawable.channelcoverbig).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	@Override
	public int getCount() {
		return mBeans.size();
	}

	@Override
	public SpecialModel getItem(int position) {
		return mBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		ImageView iv_cover;
		TextView tv_title;
		TextView tv_summary;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SpecialModel special = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_channel_special_list, null);
			holder = new ViewHolder();
			holder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_summary = (TextView) convertView.findViewById(R.id.tv_summary);
			// Each new row gets its own LayoutParams built from the caller's, so the rows never
			// share one params object.
			holder.iv_cover.setLayoutParams(new RelativeLayout.LayoutParams(params));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		imageLoader.displayImage(special.getCover(), holder.iv_cover, options);
		holder.tv_title.setText(special.getTitle());
		holder.tv_summary.setText(special.getSummary());
		// Set on every bind, replacing the listener a recycled row carried from an earlier
		// special.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("title", special.getTitle());
				if (special.getType() == SpecialModel.SPECIAL_TYPE_URL) {
					intent.putExtra("url", special.getLink());
				} else if (special.getType() == SpecialModel.SPECIAL_TYPE_DATA) {
					// Uri.encode percent-encodes the HTML, so characters such as # or % survive
					// inside the data: URL.
					intent.putExtra("url", "data:text/html;charset=utf-8," + Uri.encode(special.getData()));
				} else {
					// Any other type leaves the tap without effect, and the intent built above is
					// dropped.
					return;
				}
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
