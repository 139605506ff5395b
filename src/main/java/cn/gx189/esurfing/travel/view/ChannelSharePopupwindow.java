/*
 * Builds a bottom share sheet for one TopicModel and, when a platform button is tapped, dismisses
 * itself and hands a webpage share to ShareSDK for Sina Weibo, WeChat, WeChat Moments or Yixin.
 * The popup is itself the click listener for the four platform buttons; onClick picks text and
 * image by the topic's type, parsing the body as JSON for picture and video topics. Every share
 * reports to the shared platformActionListener, whose error callback posts message 0 to handler so
 * the toast is shown on handler's looper thread. Tapping the cancel button or the dimmed area
 * above pop_layout dismisses without sharing.
 */
package cn.gx189.esurfing.travel.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.NameToast;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.TopicImagesBeans;
import cn.gx189.esurfing.travel.model.TopicModel;
import cn.gx189.esurfing.travel.model.TopicVideosBeans;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

import com.google.gson.Gson;

import java.util.HashMap;

public class ChannelSharePopupwindow extends PopupWindow implements View.OnClickListener {
	private View mView;
	private Context mContext;
	private ImageButton bt_weibo;
	private ImageButton bt_weixin;
	private ImageButton bt_friends;
	private ImageButton bt_yixin;
	private Button bt_cancel;
	/**
	 * Read on each click, so a share uses the model's values at tap time, not at construction.
	 */
	private TopicModel model;

	/**
	 * Compared with model.getType(); a type matching none of the three leaves only the title and
	 * link set on the share parameters.
	 */
	public final byte TOPIC_TYPE_TEXT = 0;
	public final byte TOPIC_TYPE_PICTURE = 1;
	public final byte TOPIC_TYPE_VIDEO = 2;

	public ChannelSharePopupwindow(Context context, TopicModel model) {

		this.mContext = context;
		this.model = model;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 利用layoutInflater获得View
		mView = inflater.inflate(R.layout.fragment_channel_share_popupwindow, null);

		bt_weibo = (ImageButton) mView.findViewById(R.id.bt_weibo);
		bt_weixin = (ImageButton) mView.findViewById(R.id.bt_weixin);
		bt_friends = (ImageButton) mView.findViewById(R.id.bt_friends);
		bt_yixin = (ImageButton) mView.findViewById(R.id.bt_yixin);
		bt_cancel = (Button) mView.findViewById(R.id.bt_cancel);

		// Runs an entry animation on the content view in addition to the window animation style
		// set below.
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.release_popupwindow_enter);
		mView.setAnimation(animation);

		// Cancel has its own listener and is not part of the switch in onClick.
		bt_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The four platform buttons route to this class's onClick, which switches on their ids.
		bt_weibo.setOnClickListener(this);
		bt_weixin.setOnClickListener(this);
		bt_friends.setOnClickListener(this);
		bt_yixin.setOnClickListener(this);

		// 设置弹出窗体的View
		this.setContentView(mView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.anim.release_popupwindow_enter);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mView事件监听
		mView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// A lift above pop_layout's top dismisses; true is returned for every action so
				// the whole gesture stays on this view.
				int height = mView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Dismissing first closes the sheet even if building the share parameters then throws.
		dismiss();
		// Any exception is caught and printed: a body that is not valid JSON, or an empty images
		// or videos list making get(0) throw, means nothing is shared and the user gets no
		// message.
		try {
			switch (v.getId()) {
			case R.id.bt_weibo:
				SinaWeibo.ShareParams weibosp = new SinaWeibo.ShareParams();
				weibosp.setShareType(Platform.SHARE_WEBPAGE);
				weibosp.setTitle(model.getTitle());
				// The topic link is QR_CHANNLE_URL followed by channel id, a slash and topic id;
				// for channel 12 and topic 345 it ends in "12/345". Each branch builds it again
				// the same way.
				weibosp.setTitleUrl(Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				weibosp.setUrl(Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				if (model.getType() == TOPIC_TYPE_TEXT) {
					// For Weibo the link is appended to the text after a colon, so it is visible
					// in the posted message as well as set as the URL.
					weibosp.setText(model.getBody() + ":" + Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				} else if (model.getType() == TOPIC_TYPE_PICTURE) {
					Gson gson = new Gson();
					// Picture topics store a JSON body; only the first image becomes the share
					// image, and its text part is used in place of the raw body.
					TopicImagesBeans beans = gson.fromJson(model.getBody(), TopicImagesBeans.class);
					weibosp.setImageUrl(beans.images.get(0).getUrl());
					weibosp.setText(beans.getText() + ":" + Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				} else if (model.getType() == TOPIC_TYPE_VIDEO) {
					Gson gson = new Gson();
					TopicVideosBeans beans = gson.fromJson(model.getBody(), TopicVideosBeans.class);
					weibosp.setImageUrl(beans.videos.get(0).getImg_url());
					// Video shares on Weibo use a fixed prefix instead of any text from the body.
					weibosp.setText("视频分享：" + Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				}
				Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
				weibo.setPlatformActionListener(platformActionListener);
				weibo.share(weibosp);
				break;
			case R.id.bt_weixin:
				Wechat.ShareParams wechatSp = new Wechat.ShareParams();
				// Default title; the picture and video branches replace it before sharing.
				wechatSp.setTitle("分享话题");
				wechatSp.setShareType(Platform.SHARE_WEBPAGE);
				if (model.getType() == TOPIC_TYPE_TEXT) {
					wechatSp.setText(model.getBody());
				} else if (model.getType() == TOPIC_TYPE_PICTURE) {
					wechatSp.setTitle("分享图文话题");
					Gson gson = new Gson();
					TopicImagesBeans beans = gson.fromJson(model.getBody(), TopicImagesBeans.class);
					wechatSp.setImageUrl(beans.images.get(0).getUrl());
					// Text is set only when the picture topic has non-empty text; video topics on
					// WeChat get no text at all.
					if (!TextUtils.isEmpty(beans.getText())) {
						wechatSp.setText(beans.getText());
					}
				} else if (model.getType() == TOPIC_TYPE_VIDEO) {
					wechatSp.setTitle("分享视频话题");
					Gson gson = new Gson();
					TopicVideosBeans beans = gson.fromJson(model.getBody(), TopicVideosBeans.class);
					wechatSp.setImageUrl(beans.videos.get(0).getImg_url());
				}
				wechatSp.setTitleUrl(Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				wechatSp.setUrl(Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				wechat.setPlatformActionListener(platformActionListener);
				wechat.share(wechatSp);
				break;
			case R.id.bt_friends:
				WechatMoments.ShareParams wmSp = new WechatMoments.ShareParams();
				wmSp.setShareType(Platform.SHARE_WEBPAGE);
				if (model.getType() == TOPIC_TYPE_TEXT) {
					// Moments gets a fixed title per type rather than the topic title.
					wmSp.setTitle("分享文字");
					wmSp.setText(model.getBody());
				} else if (model.getType() == TOPIC_TYPE_PICTURE) {
					Gson gson = new Gson();
					TopicImagesBeans beans = gson.fromJson(model.getBody(), TopicImagesBeans.class);
					wmSp.setTitle("分享图片");
					wmSp.setImageUrl(beans.images.get(0).getUrl());
					wmSp.setText(beans.getText());
				} else if (model.getType() == TOPIC_TYPE_VIDEO) {
					Gson gson = new Gson();
					TopicVideosBeans beans = gson.fromJson(model.getBody(), TopicVideosBeans.class);
					wmSp.setTitle("分享视频");
					wmSp.setImageUrl(beans.videos.get(0).getImg_url());
					wmSp.setText(beans.getText());
				}
				wmSp.setTitleUrl(Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				wmSp.setUrl(Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				Platform wemomentchat = ShareSDK.getPlatform(WechatMoments.NAME);
				wemomentchat.setPlatformActionListener(platformActionListener);
				wemomentchat.share(wmSp);
				break;
			case R.id.bt_yixin:
				Yixin.ShareParams yxSp = new Yixin.ShareParams();
				// Yixin, like Weibo, uses the topic's own title; text and image follow the same
				// type rules as Moments.
				yxSp.setTitle(model.getTitle());
				yxSp.setShareType(Platform.SHARE_WEBPAGE);
				if (model.getType() == TOPIC_TYPE_TEXT) {
					yxSp.setText(model.getBody());
				} else if (model.getType() == TOPIC_TYPE_PICTURE) {
					Gson gson = new Gson();
					TopicImagesBeans beans = gson.fromJson(model.getBody(), TopicImagesBeans.class);
					yxSp.setImageUrl(beans.images.get(0).getUrl());
					yxSp.setText(beans.getText());
				} else if (model.getType() == TOPIC_TYPE_VIDEO) {
					Gson gson = new Gson();
					TopicVideosBeans beans = gson.fromJson(model.getBody(), TopicVideosBeans.class);
					yxSp.setImageUrl(beans.videos.get(0).getImg_url());
					yxSp.setText(beans.getText());
				}
				yxSp.setTitleUrl(Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				yxSp.setUrl(Constants.QR_CHANNLE_URL + model.getChannelid() + "/" + model.getTopicid());
				Platform yxchat = ShareSDK.getPlatform(Yixin.NAME);
				yxchat.setPlatformActionListener(platformActionListener);
				yxchat.share(yxSp);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by all four platforms; only onError has a visible effect, the other callbacks just
	 * log. It refers to handler only when called, by which time both field initializers have run.
	 */
	private PlatformActionListener platformActionListener = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			throwable.printStackTrace();
			Log.info("分享失败");
			// Work is posted to handler rather than showing the toast here, so the toast runs on
			// the looper of the thread that built this popup.
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
			// 分享成功
			Log.info("分享成功");
		}

		@Override
		public void onCancel(Platform platform, int action) {
			Log.info("取消成功");
			// 取消成功
		}
	};
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the popup must be
	 * created on a thread that has one, such as the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Every share error, from any of the four platforms, shows this same WeChat-client
				// string.
				NameToast.show(mContext, R.string.wechat_client_inavailable);
				break;
			default:
				break;
			}
		};
	};
}
