/*
 * Lists the members of a group call, each with an avatar, a nickname, a call-status text with a
 * coloured dot, and a phone icon that dials the member. getView reuses rows through a ViewHolder
 * and derives both the status text and the dot colour from getCallstatus.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.MemberModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class TalkGroupChatAdapter extends BaseAdapter {
	private Context mContext;
	private List<MemberModel>mBeans;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	public TalkGroupChatAdapter(Context mContext,List<MemberModel>mBeans){
		this.mContext = mContext;
		this.mBeans = mBeans;
		imageLoader = ImageLoader.getInstance();
		// The radius 90 is passed straight to the displayer as pixels, while the other adapters
		// convert it with Px2Dip first.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.headface_default2x)
		.showImageOnFail(R.drawable.headface_default2x)
		.cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .displayer(new RoundedBitmapDisplayer(45*2))//圆角半径
		.build();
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
		ViewHolder holder = null;
		if(convertView==null){
			convertView = View.inflate(mContext, R.layout.item_talk_group_chat_list, null);
			holder = new ViewHolder();
			holder.iv_headface = (ImageView) convertView.findViewById(R.id.iv_headface);
			holder.iv_status = (Button) convertView.findViewById(R.id.iv_status);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.iv_phone = (ImageView) convertView.findViewById(R.id.iv_phone);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_name.setText(model.getNickname());
		imageLoader.displayImage(model.getAvatar(), holder.iv_headface, options);
		// For status 0, the text set here is overwritten by the second switch below, which sets
		// text for every status it handles.
		switch (model.getCallstatus()) {
		case 0:
			holder.tv_status.setText("等待用户进入群呼");
			break;

		default:
			break;
		}
		// ACTION_CALL places the call directly instead of opening the dialer, and Android allows
		// it only with the CALL_PHONE permission. The number comes from the model captured for
		// this bind.
		holder.iv_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+model.getMobile()));
				mContext.startActivity(intent);
			}
		});
		// Gray is set first so that a recycled row never keeps a previous row's green or red when
		// the status falls outside 0 to 4.
		holder.iv_status.setBackgroundResource(R.drawable.button_circle_gray_status);
		// Statuses 0, 1 and 4 get a gray dot, with 1 and 4 sharing one text; 2 gets green and 3
		// gets red.
		switch (model.getCallstatus()) {
		case 0:
			holder.tv_status.setText("正在发送群呼");
			holder.iv_status.setBackgroundResource(R.drawable.button_circle_gray_status);
			break;
		case 1:
		case 4:
			holder.tv_status.setText("群呼未响应");
			holder.iv_status.setBackgroundResource(R.drawable.button_circle_gray_status);
			break;
		case 2:
			holder.tv_status.setText("已经进入对讲群");
			holder.iv_status.setBackgroundResource(R.drawable.button_circle_green_status);
			break;
		case 3:
			holder.tv_status.setText("拒绝进入对讲群");
			holder.iv_status.setBackgroundResource(R.drawable.button_circle_red_status);
			break;

		default:
			break;
		}
		return convertView;
	}

	private class ViewHolder{
		ImageView iv_headface,iv_phone;
		Button iv_status;
		TextView tv_name,tv_status;
	}
}
