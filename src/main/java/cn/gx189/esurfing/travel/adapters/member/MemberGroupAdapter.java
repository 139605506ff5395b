/*
 * Binds a list of TalkGroupModel entries to rows of item_member_group_list, showing each group's
 * cover, name and a preview of its latest chat message. For every row it asks the shared
 * DataBaseCenter's talkGroupMessageMgr for the last message and, when one exists, for the unread
 * count, so each bind reads the message store up to twice. Rows are reused through a ViewHolder
 * kept in the view tag.
 */
package cn.gx189.esurfing.travel.adapters.member;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.utils.DateUtil;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.TalkGroupModel;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

import java.util.List;

public class MemberGroupAdapter extends BaseAdapter {

	private Context mContext;
	private List<TalkGroupModel> mBeans;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public MemberGroupAdapter(Context context, List<TalkGroupModel> mBeans) {
		mContext = context;
		this.mBeans = mBeans;
		imageLoader = ImageLoader.getInstance();
		// Covers are drawn with corners rounded by 90dp in pixels, cached on disk, and fall back
		// to the default group cover for an empty URI or a failed load.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.talk_group_cover2x).showImageOnFail(R.drawable.talk_group_cover2x)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 90f)))
				.build();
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
		TalkGroupModel bean = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.item_member_group_list, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.imageview = (ImageView) convertView.findViewById(R.id.imageview);
			holder.tv_chat = (TextView) convertView.findViewById(R.id.tv_chat);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_read_count = (TextView) convertView.findViewById(R.id.tv_read_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.name.setTextColor(Color.BLACK);
        imageLoader.displayImage(bean.getCover(), holder.imageview, options);		
		holder.name.setText(bean.getName());
		//取出最后一条消息显示
		ChatMessage message=DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getTalkGroupLastMessages(bean.groupid,bean.type==1);
		// Preview, time and badge are reset first because a recycled row would otherwise keep the
		// previous group's text and visibility; a group with no stored message ends with an empty
		// preview and time.
		holder.tv_chat.setText("");
		holder.tv_time.setText("");
		holder.tv_time.setVisibility(View.VISIBLE);
		holder.tv_read_count.setVisibility(View.GONE);
		if(message!=null){
			holder.tv_time.setText(DateUtil.getFriendlyTimeDiff(message.getCreatetime(), System.currentTimeMillis()));
			// Body types matched by no case leave the preview empty from the reset above.
			switch (message.getBodyType()) {
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TEXT: // 文本
				// Text messages preview their body; every other case names the sender instead of
				// showing content.
				holder.tv_chat.setText(String.format("[文字]:%s",message.getBody()));
				break;
	        case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL:
	        	holder.tv_chat.setText(String.format("[分享]%s分享了频道", message.getSenderName()));
	            break;
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_PHOTO:  //图片
				holder.tv_chat.setText(String.format("[图片]:%s发来的一张图片.",message.getSenderName()));
				break;
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VOICE: 
				holder.tv_chat.setText(String.format("%s发来的一段语音", message.getSenderName()));
				break;
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO: 
				holder.tv_chat.setText(String.format("[视频]:%s发来了一段视频", message.getSenderName()));
				break;
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_POSITION: //位置
				holder.tv_chat.setText(String.format("[位置]:%s共享的位置信息", message.getSenderName()));
				break;
			}
			holder.tv_read_count.setText("");
			// With a positive unread count the badge is shown and the time hidden; with zero the
			// time stays visible and the badge stays hidden.
			int unreadCount=DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getTalkGroupUnReadMessageCount(bean.groupid,bean.type==1);
			if(unreadCount>0){
				holder.tv_read_count.setText(SXStringUtils.toString(unreadCount));
				holder.tv_time.setVisibility(View.GONE);
				holder.tv_read_count.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView imageview;
		TextView name;
		TextView tv_time;
		TextView tv_chat;
		TextView tv_read_count;
	}
}
