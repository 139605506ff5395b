/*
 * Shows the list of talk groups as swipeable rows, each with a cover image, a name, a one-line
 * preview of the last message and either its relative time or an unread badge. BaseSwipeAdapter
 * calls generateView once to build a row and wire its swipe, delete and touch listeners, then
 * calls fillValues each time that row is bound to a position. Swiping any row open sets one flag
 * shared by all rows, and rows ignore touch-downs until a row closes again. The delete button
 * closes the swipe and calls deleteItem, which updates the database at once. The model leaves the
 * list only when the slide-out animation ends, after which the group's messages are marked read
 * and an unread-change broadcast goes out.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.altalix.android.utils.DateUtil;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.TalkGroupModel;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkGroupAdapter extends BaseSwipeAdapter {
	private Context mContext;
	private List<TalkGroupModel> mBeans;
	/**
	 * One flag for the whole adapter: opening any row sets it and closing any row clears it,
	 * whichever row it was.
	 */
	private boolean isDeleteing; //是否正在删除视图
	/**
	 * deleteItem loads a fresh animation into this field before each deletion, so the one loaded
	 * in the constructor is never the one started.
	 */
	private Animation animation; //删除的动画
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	public TalkGroupAdapter(Context ctx,List<TalkGroupModel> beans){
		mContext = ctx;
		mBeans = beans;
		isDeleteing = false;
		animation =  AnimationUtils.loadAnimation(mContext,R.anim.slide_out_left);
		imageLoader = ImageLoader.getInstance();
		// These options are shared by every cover. The default cover drawable is shown when the
		// URL is empty or loading fails, images are cached on disc and stretched to the view, and
		// corners are rounded with the radius Px2Dip.dip2px returns for 90.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.talk_group_cover2x)
		.showImageOnFail(R.drawable.talk_group_cover2x)
		.cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 45*2)))//圆角半径
		.build();
	}
	
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe_talk_group;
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
		// The id is just the position, so it shifts when a row above is removed.
		return position;
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		// Builds a fresh row with no parent. The ViewHolder stored as its tag is read back by
		// fillValues and deleteItem.
		View convertView = View.inflate(mContext, R.layout.item_talk_group_list, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) convertView.findViewById(R.id.tv_name);
		holder.iv = (ImageView) convertView.findViewById(R.id.imageview);
		holder.tv_chat = (TextView) convertView.findViewById(R.id.tv_chat);
		holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		holder.tv_read_count = (TextView) convertView.findViewById(R.id.tv_read_count);
		holder.bt_remove= (Button) convertView.findViewById(R.id.bt_remove);
		// fillValues sets this again on every bind, and that is the value deleteItem uses to find
		// the row's current model.
		holder.position = position;
		final SwipeLayout swipeLayout=(SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position));
		holder.name.setTextColor(Color.BLACK);
		convertView.setTag(holder);
		/**
		 * 监听左右滑动打开、关闭对应的回调事件
		 */
		swipeLayout.addSwipeListener(new SimpleSwipeListener() {
			@Override
			public void onOpen(SwipeLayout layout) {
				isDeleteing = true;
			}

			@Override
			public void onClose(SwipeLayout layout) {
				isDeleteing = false;
			}
		});
		/**
		 * 点击删除按钮的操作
		 */
		convertView.findViewById(R.id.bt_remove).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing the swipe before the row slides out also fires onClose, which clears
				// isDeleteing.
				swipeLayout.close(true);
				deleteItem(convertView);
			}
		});
		/**
		 * 当视图处于删除的时候，拦截按下事件
		 */
		convertView.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch-down, so tapping a row does nothing while any
				// row is open. For example, a DOWN event while isDeleteing is true returns true,
				// while MOVE and UP events always pass through.
				return (event.getAction()==MotionEvent.ACTION_DOWN)&isDeleteing;
			}
		});
		return convertView;
	}

	@Override
	public void fillValues(int position, View convertView) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		convertView.findViewById(R.id.itemContainer).setBackgroundResource(0);
		TalkGroupModel bean = mBeans.get(position);
		imageLoader.displayImage(bean.getCover(), holder.iv, options);
		holder.name.setText(bean.getName());
		// The last message is looked up by group id with type==1 passed as a flag, and the unread
		// count below uses the same pair.
		ChatMessage msg = DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getTalkGroupLastMessages(bean.groupid,bean.type==1);
		// Texts and visibilities are reset first because the row may have shown another group.
		// With no last message, the preview and time stay empty and the badge stays hidden.
		holder.tv_chat.setText("");
		holder.tv_time.setText("");
		holder.tv_time.setVisibility(View.VISIBLE);
		holder.tv_read_count.setVisibility(View.GONE);
		holder.position = position;
		if(msg!=null){
			holder.tv_time.setText(DateUtil.getFriendlyTimeDiff(msg.getCreatetime(),System.currentTimeMillis()));
			// The preview is the sender name plus the body for text, or the sender name and a
			// bracketed tag for media. A body type not listed here leaves the preview empty.
			switch(msg.getBodyType()){
				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TEXT:  //文字信息
					holder.tv_chat.setText(String.format("%s: ", msg.getSenderName())+String.format("%s", msg.getBody()));
					break;
				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_PHOTO: //图片
					holder.tv_chat.setText(String.format("%s:[图片]", msg.getSenderName()));
					break;
				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VOICE: //语音
					holder.tv_chat.setText(String.format("%s:[语音]", msg.getSenderName()));
					break;
				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO: //视频
					holder.tv_chat.setText(String.format("%s:[视频]", msg.getSenderName()));
					break;
				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_POSITION: //地理位置
					// Position and channel bodies are parsed as JSON. If parsing fails, the object
					// stays null and only the tag is shown; a missing key yields "" through
					// optString.
					JSONObject address =null;
					try {
						address = new JSONObject(msg.getBody());
					} catch (JSONException e) {
					}
					String strAddress = address != null ? address.optString("text") : "";
					holder.tv_chat.setText(String.format("%s:[位置] ", msg.getSenderName())+strAddress);
					break;
				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL: //频道
					JSONObject jsonChanel =null;
					try {
						jsonChanel = new JSONObject(msg.getBody());
					} catch (JSONException e) {
					}
					String strChanelName = jsonChanel != null ? jsonChanel.optString("name") : "";
					holder.tv_chat.setText(String.format("%s:[频道] ", msg.getSenderName())+strChanelName);
					break;
			}
			holder.tv_read_count.setText("");
			int read_count =DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getTalkGroupUnReadMessageCount(bean.groupid,bean.type==1);
			if(read_count>0){
				// Counts above 99 are capped, so 150 unread shows "99". While the badge is shown
				// the time is hidden, so the two never appear together.
				if(read_count>99)
					holder.tv_read_count.setText(SXStringUtils.toString(99));
				else
					holder.tv_read_count.setText(SXStringUtils.toString(read_count));
				holder.tv_time.setVisibility(View.GONE);
				holder.tv_read_count.setVisibility(View.VISIBLE);
			}
		}
	}
		
	/**
	 * 删除选中的项，并执行对应动画
	 * @param view
	 */
	public void deleteItem(View view){
		// The holder's position is the one last set by fillValues, so it points at the model this
		// row shows now.
		ViewHolder holder = (ViewHolder) view.getTag();
		final TalkGroupModel talkGroupModel = mBeans.get(holder.position);
		// A type 1 group is only hidden by setting its display field to 0; any other group is
		// deleted by its group id.
		if(talkGroupModel.type==1){
			//显示字段置为0
			DataBaseCenter.getSharedInstance().getTalkGroupMgr().updateTalkGroupDisplay(talkGroupModel.groupid,0);
		}else{
			DataBaseCenter.getSharedInstance().getTalkGroupMgr().deleteTalkGroup(talkGroupModel.groupid,0);
		}
		
		// Each deletion takes its own Animation, so a row deleted while an earlier one still slides
		// out keeps that one's listener.
		animation = AnimationUtils.loadAnimation(mContext,R.anim.slide_out_left);
		view.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {		
			@Override
			public void onAnimationStart(Animation animation) {}		
			@Override
			public void onAnimationRepeat(Animation animation) {}		
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removing by object rather than by position takes out the right model even if
				// positions shifted while the animation ran.
				mBeans.remove(talkGroupModel);
				notifyDataSetChanged();
				// After removal, the group's unread messages are marked read, and the broadcast
				// lets other listeners refresh their unread counts.
				DataBaseCenter.getSharedInstance().talkGroupMessageMgr.updateTalkGroupUnReadMessageToRead(talkGroupModel.groupid,talkGroupModel.type);
				mContext.sendBroadcast(new Intent("NOTIFICATION_UNREAD_MESSAGE_CHANGE"));
			}			
		});
	}	
	private class ViewHolder{
		ImageView iv;
		TextView name,tv_chat,tv_time,tv_read_count;
		Button bt_remove;
		int position;
	}
}
