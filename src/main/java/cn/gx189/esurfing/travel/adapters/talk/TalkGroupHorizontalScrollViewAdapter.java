/*
 * Binds each MemberModel to a row with nickname, rounded avatar and a tick image, and keeps the
 * selection on the model itself rather than in the adapter. A tap flips the model's selected flag
 * and updates the tick in place without notifyDataSetChanged, so the choices are read back from
 * the list passed in.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.utils.Px2Dip;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.MemberModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Recent contacts in the member picker's horizontal strip: avatar and nickname; a tap ticks or
 * unticks the member (MemberModel.setSelected), which the picker reads when it invites.
 */
public class TalkGroupHorizontalScrollViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<MemberModel> mBeans;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public TalkGroupHorizontalScrollViewAdapter(Context context, List<MemberModel> mBeans) {
		mContext = context;
		this.mBeans = mBeans;
		inflater = LayoutInflater.from(mContext);
		imageLoader = ImageLoader.getInstance();
		// The rounded displayer uses a 90dp radius converted to pixels, and a missing or failed
		// avatar shows head_face_default2x; these options cache images on disk but do not turn on
		// memory caching.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.head_face_default2x)
				.showImageOnFail(R.drawable.head_face_default2x)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(context, 90))).build();
	}

	@Override
	public int getCount() {
		return mBeans.size();
	}

	@Override
	public MemberModel getItem(int position) {
		return mBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MemberModel model = getItem(position);
		if (convertView == null) {
			// Inflating with the parent and false gives the row the parent's layout params without
			// attaching it, which the adapter view does itself.
			convertView = inflater.inflate(R.layout.item_session_recent_member, parent, false);
		}
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		ImageView image_headface = (ImageView) convertView.findViewById(R.id.image_headface);
		final ImageView image_select = (ImageView) convertView.findViewById(R.id.image_select);
		tv_name.setText(model.getNickname());
		imageLoader.displayImage(model.getAvatar(), image_headface, options);
		// Set on every bind, because a recycled row may still show another member's tick.
		image_select.setVisibility(model.isSelected() ? View.VISIBLE : View.GONE);
		// The listener captures this row's model and tick view and is replaced on each bind, so a
		// recycled row never flips a member it showed earlier.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				model.setSelected(!model.isSelected());
				image_select.setVisibility(model.isSelected() ? View.VISIBLE : View.GONE);
			}
		});
		return convertView;
	}
}
