/*
 * Builds the rows of a group chat list, one per ChatMessage. A message whose sender id matches the
 * cached login member gets the right-hand bubble layout, other messages get the left-hand one, and
 * tip messages get a plain text row. getView inflates the row and fills a ViewHolder. It then
 * hides every optional part through setGone and shows only the parts for the message's body type,
 * reading photo, video, position and channel details from a JSON body. Listeners open profile,
 * image, video, map or channel screens, retry failed sends, and dismiss the keyboard and emoji
 * panel. The constructor must run first, because it loads the login member and initializes the
 * ImageLoader singleton that every row uses.
 */
package cn.gx189.esurfing.travel.adapters.talk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.utils.DateTime;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.NetworkUtils;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;
import cn.gx189.esurfing.travel.controllers.common.SharePositionActivity;
import cn.gx189.esurfing.travel.controllers.common.TopicVideoActivity;
import cn.gx189.esurfing.travel.controllers.member.OthersMemberInfoActivity;
import cn.gx189.esurfing.travel.controllers.talk.TalkGroupActivity;
import cn.gx189.esurfing.travel.controllers.talk.TalkImageScaleActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.view.VoiceView;
import cn.gx189.esurfing.travel.view.biaoqing.FaceConversionUtil;
import cn.gx189.esurfing.travel.view.biaoqing.FaceRelativeLayout;
import cn.gx189.esurfing.travel.view.biaoqing.SendMessageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkMessageAdapter extends BaseAdapter {

	/**
	 * Width cap for the media message being laid out. getView reassigns it from maxWidthA or
	 * maxWidthB before each scaling step, so the value left over from an earlier row is never
	 * used.
	 */
	private int maxWidth;

	/**
	 * Cap for portrait or square media: half the screen width in integer pixels. For example, a
	 * 1080 px screen gives 540.
	 */
	private final int maxWidthA;

	/**
	 * Cap for landscape media: two thirds of the screen width. For example, a 1080 px screen gives
	 * 720.
	 */
	private final int maxWidthB;

	/**
	 * The caller's list, held by reference. getCount and getView read it directly, so changes
	 * appear once notifyDataSetChanged is called.
	 */
	private List<ChatMessage> listData;

	private LayoutInflater mInflater;

	private Context context;

	/**
	 * Input bar that holds the emoji panel. The frame and timestamp clicks look up its facelayout
	 * child to hide the faces.
	 */
	private SendMessageView sendMessageView;

	/**
	 * Logged-in member read from the data cache at construction. getView dereferences it for every
	 * non-tip row to decide ownership and to load the user's own avatar, so it must be in the
	 * cache before the adapter is built.
	 */
	private MemberModel loginMember;

	private ImageLoader imageLoader;

	/**
	 * Display options for photo, video thumbnail, position and channel images.
	 */
	private DisplayImageOptions options;

	/**
	 * Display options for sender avatars.
	 */
	private DisplayImageOptions headOptions;

	private ImageLoaderConfiguration config;

	private ImageLoadingListener imageLoadingListener;

	/**
	 * Screen caps, the login member and the image loader are all set here once. Later screen size
	 * or login changes are not seen by an existing adapter.
	 */
	public TalkMessageAdapter(Context context, List<ChatMessage> listData,
			SendMessageView sendMessageView) {

		this.listData = listData;

		// Integer arithmetic multiplies before dividing. For example, 1080 * 2 / 3 = 720 with no
		// fractional loss.
		maxWidthA = SXUtil.getScreenWidth() * 1 / 2;
		maxWidthB = SXUtil.getScreenWidth() * 2 / 3;

		// Starts at the portrait cap until a media row picks a cap for itself.
		maxWidth = maxWidthA;

		this.mInflater = LayoutInflater.from(context);

		this.context = context;

		this.sendMessageView = sendMessageView;

		// Cached object under "KEY_LOGIN_USER", typed as MemberModel.
		this.loginMember = BaseDataCacheManager.getSharedInstance()
				.getCachedObject("KEY_LOGIN_USER",
						MemberModel.class);

		this.imageLoader = ImageLoader.getInstance();

		// Message images fall back to the channel cover drawable when the URI is empty or loading
		// fails. They are kept in memory only, not on disk.
		this.options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.channelcoverbig)
				.showImageOnFail(R.drawable.channelcoverbig)
				.cacheInMemory(true).cacheOnDisc(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new SimpleBitmapDisplayer()).build();

		// Avatars fall back to the default head drawable and are drawn rounded with radius 90.
		// Unlike message images, they are also cached on disk.
		headOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.headface_default2x)
				.showImageOnFail(R.drawable.headface_default2x)
				.cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(90)).build();

		// Create global configuration and initialize ImageLoader with this
		// configuration
		config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(3)
				.threadPoolSize(3)
				.memoryCache(new WeakMemoryCache())
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initializes the ImageLoader singleton with this configuration: three loader threads,
		// last-in-first-out task order, weak memory cache, and a 50 MB disk cache with MD5 file
		// names.
		imageLoader.init(config);

		imageLoadingListener = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

		};
		// Progress callback passed to photo, video and position loads. For example, 512 of 2048
		// bytes gives 512 / 2048 * 100 = 25 percent.
		imageLoadingProgressListener = new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View view,
					int current, int total) {
				double percent = Double.valueOf(current) / Double.valueOf(total)
						* 100;
			}

		};

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			}
		};
	};

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private ImageLoadingProgressListener imageLoadingProgressListener;

	/**
	 * Rebuilds the whole row on each call: inflate, fill the holder, reset visibility, then apply
	 * status and body-type specific content and listeners.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ChatMessage chatMessage = listData.get(position);

		boolean isOwn = false;

		// A sender id equal to the login member's id marks the message as the user's own, which
		// selects the right-hand layout and disables the avatar click.
		if (chatMessage.getSenderId() == loginMember.getMemberid()) {
			isOwn = true;
		}

		// Final copy so the click listeners created below can read it.
		final boolean isOwenMessage = isOwn;

		// Tip messages take a separate path. Only the body text is shown, in the tips layout, and
		// the row is returned before any avatar, time or listener work.
		if (chatMessage.getBodyType() == ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TIPS) {
			ViewHolder2 viewHolder2 = new ViewHolder2();
			convertView = mInflater.inflate(R.layout.chatting_item_msg_tips,
					null);

			viewHolder2.tvTips = (TextView) convertView
					.findViewById(R.id.tv_tips);
			viewHolder2.tvTips.setText(chatMessage.getBody());
			convertView.setTag(viewHolder2);

			return convertView;
		}

		// A new row is inflated on every call, so no visibility or listener from an earlier row
		// carries over into this one.
		if (!isOwn) {
			convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left,
					null);
		} else {
			convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right,
					null);
		}

		final ViewHolder holder;

		holder = new ViewHolder();

		holder.tv_createtime = (TextView) convertView
				.findViewById(R.id.tv_createtime);

		holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);

		holder.iv_right_arrow = (ImageView) convertView
				.findViewById(R.id.iv_right_arrow);

		holder.tv_nickname = (TextView) convertView
				.findViewById(R.id.tv_nickname);

		holder.tv_talk_text = (TextView) convertView
				.findViewById(R.id.tv_talk_text);

		holder.tv_channel_name = (TextView) convertView
				.findViewById(R.id.tv_channel_name);

		holder.tv_share_channel = (TextView) convertView
				.findViewById(R.id.tv_share_channel);

		holder.frame = (FrameLayout) convertView.findViewById(R.id.frame);

		holder.ll_talk_image = (LinearLayout) convertView
				.findViewById(R.id.ll_talk_image);

		holder.rl_talk_image = (RelativeLayout) convertView
				.findViewById(R.id.rl_talk_image);

		holder.rl_channel_main = (RelativeLayout) convertView
				.findViewById(R.id.rl_channel_main);

		holder.iv_talk_image = (ImageView) convertView
				.findViewById(R.id.iv_talk_image);

		holder.ib_video_play = (ImageButton) convertView
				.findViewById(R.id.ib_video_play);

		holder.vv_talk_voice = (VoiceView) convertView
				.findViewById(R.id.vv_talk_voice);

		holder.pb_sending = (ProgressBar) convertView
				.findViewById(R.id.pb_sending);

		holder.ib_voice_sende = (ImageButton) convertView
				.findViewById(R.id.ib_voice_sende);

		convertView.setTag(holder);

		// Sender looked up in the local member table. It may be null for members not stored
		// locally, and the avatar, nickname and click code all allow for that.
		final MemberModel memberModel = DataBaseCenter.getSharedInstance()
				.getMemberMgr().getMemberModel(chatMessage.getSenderId());

		// For other senders with no local record, an empty URI is passed, which makes headOptions
		// show the default head image.
		if (!isOwn) {
			imageLoader.displayImage(memberModel == null ? "" : memberModel
					.getAvatar(), holder.iv_avatar, headOptions);
		} else {
			imageLoader.displayImage(loginMember.getAvatar(), holder.iv_avatar,
					headOptions);
		}

		// Uses the local record's nickname when one exists. Otherwise it uses the sender name
		// carried inside the message.
		String nickName = null;

		if (memberModel == null) {
			nickName = chatMessage.getSenderName();
		} else {
			nickName = memberModel.getNickname();
		}

		holder.tv_nickname.setText(nickName);

		// createtime is treated as epoch milliseconds and shown as month-day hour:minute:second.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");

		String creatTime = format.format(new Date(chatMessage.getCreatetime()));

		holder.tv_createtime.setText(creatTime);

		/**
		 * 点击他人头像查看资料
		 */

		holder.iv_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Own messages ignore avatar taps. For others, the member id is passed as a
				// string, taken from the local record or, when there is none, from the message's
				// sender id.
				if (!isOwenMessage) {
					if (memberModel == null) {
						Intent intent = new Intent(context,
								OthersMemberInfoActivity.class);
						intent.putExtra(
								"memberid",
								SXStringUtils.toString(chatMessage
										.getSenderId()));
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context,
								OthersMemberInfoActivity.class);
						intent.putExtra(
								"memberid",
								SXStringUtils.toString(memberModel
										.getMemberid()));
						context.startActivity(intent);

					}

				}
			}
		});

		// Must run before the status and body-type branches below, which only switch views on.
		setGone(holder);

		// The spinner stays visible on this draw even when the message is marked failed below. The
		// retry button only appears the next time the row is built.
		if (chatMessage.getStatus() == ChatMessageHelper.MESSAGE_STATUS_SENDING) {
			holder.pb_sending.setVisibility(View.VISIBLE);

			DateTime dateTime = new DateTime(chatMessage.getCreatetime());

			int time = new DateTime(System.currentTimeMillis())
					.getSimpleTime() - dateTime.getSimpleTime();

			// a message still sending after 60 units is marked as failed
			if (time >= 60) {
				chatMessage.setStatus(ChatMessageHelper.MESSAGE_STATUS_FAIL);
				// The failed status is saved so the message stays failed after the list is
				// reloaded.
				DataBaseCenter.getSharedInstance().talkGroupMessageMgr
						.updateTalkGroupMessage(chatMessage);
			}

		} else if (chatMessage.getStatus() == ChatMessageHelper.MESSAGE_STATUS_FAIL) {
			// The retry button shows only for failed messages. A tap does nothing without a
			// network connection; otherwise it resends through the running chat service and
			// redraws the list.
			holder.ib_voice_sende.setVisibility(View.VISIBLE);
			holder.ib_voice_sende.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (NetworkUtils.isConnectInternet(context)) {
						TravelChatService travelChatService = (TravelChatService) TravelChatService
								.getCurrentService();
						travelChatService.sendTalkMessage(chatMessage);
						notifyDataSetChanged();
					}
				}
			});
		}

		// Only the views for the message's body type are switched back on. Unknown types leave
		// just the avatar, name and time visible.
		switch (chatMessage.getBodyType()) {
		case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TEXT:

			holder.tv_talk_text.setVisibility(View.VISIBLE);

			String msg = chatMessage.getBody();
			SpannableString spannableString = FaceConversionUtil.getInstace()
					.getExpressionString(context, msg);

			// A text that begins with "[" and ends with "]", such as "[abc]", gets a fully
			// transparent bubble background. Any other text gets the opaque bubble.
			if (spannableString.toString().startsWith("[")
					&& spannableString.toString()
							.substring(spannableString.length() - 1,
									spannableString.length()).equals("]")) {
				holder.ll_talk_image.getBackground().setAlpha(0);
			} else {
				holder.ll_talk_image.getBackground().setAlpha(255);
			}

			holder.tv_talk_text.setText(spannableString);

			// A long press copies the rendered text to the clipboard as plain text and shows a
			// short toast.
			holder.tv_talk_text.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					ClipboardManager cmb = (ClipboardManager) context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setPrimaryClip(ClipData.newPlainText(spannableString,
							spannableString));

					NameToast.show(context, "已复制");

					return true;
				}
			});

			break;

		case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_PHOTO:

			holder.rl_talk_image.setVisibility(View.VISIBLE);

			// The body is expected to be JSON with url, width, height and text. If parsing fails,
			// the empty object yields an empty url and 0 for both sizes.
			JSONObject jsonPic = new JSONObject();
			try {
				jsonPic = new JSONObject(chatMessage.getBody());
			} catch (JSONException e) {
			}

			final String url = jsonPic.optString("url");
			int height = jsonPic.optInt("height");
			int width = jsonPic.optInt("width");
			String textP = jsonPic.optString("text");

			// Wider-than-tall images get the two-thirds cap; others get the half cap. For example,
			// 1000x500 on a 1080 screen gives cap 720, height 720 * 500 / 1000 = 360, width 720. A
			// 600x900 image gives cap 540, height 540 * 900 / 600 = 810. Images at or under the
			// cap keep their size.
			maxWidth = (width > height) ? maxWidthB : maxWidthA;

			if (width > maxWidth) {
				height = maxWidth * height / width;
				width = maxWidth;
			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iv_talk_image
					.getLayoutParams();

			params.height = height;
			params.width = width;

			holder.iv_talk_image.setLayoutParams(params);

			imageLoader.displayImage(url, holder.iv_talk_image, options,
					imageLoadingListener, imageLoadingProgressListener);

			// The caption is shown under the image only when it is not empty.
			if (StringUtils.isNotEmpty(textP)) {
				holder.tv_talk_text.setVisibility(View.VISIBLE);
				holder.tv_talk_text.setText(textP);
			}

			break;

		case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO:

			// Video rows show the thumbnail from img_file with a play button on top. Sizing
			// follows the same cap rules as photos.
			holder.rl_talk_image.setVisibility(View.VISIBLE);

			holder.ib_video_play.setVisibility(View.VISIBLE);

			JSONObject jsonVideo = new JSONObject();
			try {
				jsonVideo = new JSONObject(chatMessage.getBody());
			} catch (JSONException e) {
			}

			String imgUrl = jsonVideo.optString("img_file");
			int heightV = jsonVideo.optInt("height");
			int widthV = jsonVideo.optInt("width");
			String textV = jsonVideo.optString("text");

			maxWidth = (widthV > heightV) ? maxWidthB : maxWidthA;

			if (widthV > maxWidth) {
				heightV = maxWidth * heightV / widthV;
				widthV = maxWidth;
			}

			RelativeLayout.LayoutParams paramsV = (RelativeLayout.LayoutParams) holder.iv_talk_image
					.getLayoutParams();

			paramsV.width = widthV;
			paramsV.height = heightV;

			holder.iv_talk_image.setLayoutParams(paramsV);

			imageLoader.displayImage(imgUrl, holder.iv_talk_image, options,
					imageLoadingListener, imageLoadingProgressListener);

			if (StringUtils.isNotEmpty(textV)) {
				holder.tv_talk_text.setVisibility(View.VISIBLE);
				holder.tv_talk_text.setText(textV);
			}

			break;

		case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VOICE:

			holder.vv_talk_voice.setVisibility(View.VISIBLE);

			holder.vv_talk_voice.setMessage(chatMessage);

			break;

		// Position rows parse and scale width and height like photos, but the image is then always
		// set to 240x180 dp. The caption below is 240 dp wide.
		case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_POSITION:

			holder.rl_talk_image.setVisibility(View.VISIBLE);

			JSONObject jsonPos = new JSONObject();
			try {
				jsonPos = new JSONObject(chatMessage.getBody());
			} catch (JSONException e) {
			}

			final String posUrl = jsonPos.optString("url");
			int heightP = jsonPos.optInt("height");
			int widthP = jsonPos.optInt("width");
			String text = jsonPos.optString("text");

			maxWidth = (widthP > heightP) ? maxWidthB : maxWidthA;

			if (widthP > maxWidth) {
				heightP = maxWidth * heightP / widthP;
				widthP = maxWidth;
			}

			RelativeLayout.LayoutParams paramsP = (RelativeLayout.LayoutParams) holder.iv_talk_image
					.getLayoutParams();

			LinearLayout.LayoutParams paramtext = (LinearLayout.LayoutParams) holder.tv_talk_text
					.getLayoutParams();

			paramsP.width = Px2Dip.dip2px(context, 240);
			paramsP.height = Px2Dip.dip2px(context, 180);
			holder.iv_talk_image.setLayoutParams(paramsP);

			paramtext.width = Px2Dip.dip2px(context, 240);
			holder.tv_talk_text.setLayoutParams(paramtext);

			imageLoader.displayImage(posUrl, holder.iv_talk_image, options,
					imageLoadingListener, imageLoadingProgressListener);

			if (StringUtils.isNotEmpty(text)) {
				holder.tv_talk_text.setVisibility(View.VISIBLE);
				holder.tv_talk_text.setText(text);
			}

			break;

		// Channel rows show a 50x50 dp cover icon, centered without scaling and 5 dp from the top,
		// inside a 100x180 dp card. Text colors and the card background depend on which side the
		// bubble is on.
		case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL:

			holder.rl_talk_image.setVisibility(View.VISIBLE);

			JSONObject jsonChannel = new JSONObject();
			try {
				jsonChannel = new JSONObject(chatMessage.getBody());
			} catch (JSONException e) {
			}

			jsonChannel.optLong("channelid");
			String nameC = jsonChannel.optString("name");
			final String cover = jsonChannel.optString("cover");
			jsonChannel.optInt("height");
			int widthC = jsonChannel.optInt("width");
			int heightC = widthC;

			maxWidth = (widthC > heightC) ? maxWidthB : maxWidthA;

			if (widthC > maxWidth) {
				heightC = maxWidth * heightC / widthC;
				widthC = maxWidth;
			}

			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.iv_talk_image
					.getLayoutParams();

			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.ll_talk_image
					.getLayoutParams();

			params1.width = Px2Dip.dip2px(context, 50);
			params1.height = Px2Dip.dip2px(context, 50);
			params1.topMargin = Px2Dip.dip2px(context, 5);
			holder.iv_talk_image.setLayoutParams(params1);

			params2.height = Px2Dip.dip2px(context, 100);
			params2.width = Px2Dip.dip2px(context, 180);
			holder.ll_talk_image.setLayoutParams(params2);
			holder.iv_talk_image.setScaleType(ImageView.ScaleType.CENTER);
			imageLoader.displayImage(cover, holder.iv_talk_image, options);

			holder.tv_channel_name.setVisibility(View.VISIBLE);
			holder.tv_share_channel.setVisibility(View.VISIBLE);

			holder.iv_right_arrow.setVisibility(View.VISIBLE);

			if (isOwenMessage) {
				holder.tv_share_channel.setTextColor(context.getResources()
						.getColor(R.color.white));
				holder.ll_talk_image
						.setBackgroundResource(R.drawable.right_channel_bg2x);
				holder.tv_channel_name.setTextColor(context.getResources()
						.getColor(R.color.blue));
			} else {
				holder.tv_share_channel.setTextColor(context.getResources()
						.getColor(R.color.black));
				holder.ll_talk_image
						.setBackgroundResource(R.drawable.left_channel_bg2x);
				holder.tv_channel_name.setTextColor(context.getResources()
						.getColor(R.color.black));
			}

			// The label is fixed text; only the channel name comes from the body.
			holder.tv_share_channel.setText("[分享频道]");
			holder.tv_channel_name.setText(nameC);

			break;

		default:
			break;
		}
		/**
		 * 播放视频
		 */

		holder.ib_video_play.setOnClickListener(new View.OnClickListener() {

			// Acts only on video messages. It opens the player with the body's url, not the
			// thumbnail img_file shown in the row.
			@Override
			public void onClick(View v) {

				if (chatMessage.getBodyType() == ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO) {

					JSONObject jsonVideo = new JSONObject();
					try {
						jsonVideo = new JSONObject(chatMessage.getBody());
					} catch (JSONException e1) {
					}

					String url = jsonVideo.optString("url");

					Intent intent = new Intent(context,
							TopicVideoActivity.class);
					intent.putExtra("url", url);
					context.startActivity(intent);
				}

			}
		});
		/**
		 * 放图片
		 */
		holder.iv_talk_image.setOnClickListener(new View.OnClickListener() {
			private String imageUrl;

			private JSONObject jsonVideo = new JSONObject();

			private JSONObject jsonPhoto = new JSONObject();

			private JSONObject jsonPos = new JSONObject();

			private JSONObject jsonChannel = new JSONObject();

			// Each tap re-parses the body. Photos open the full url in the scaling viewer, and
			// videos open their thumbnail there. Positions send longitude and latitude as doubles
			// to the map screen, which receives NaN when a key is missing. Channels open the
			// channel screen.
			@Override
			public void onClick(View v) {

				switch (chatMessage.getBodyType()) {
				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_PHOTO:

					try {
						jsonPhoto = new JSONObject(chatMessage.getBody());
					} catch (JSONException e1) {
					}

					imageUrl = jsonPhoto.optString("url");
					Intent intentPhoto = new Intent(context,
							TalkImageScaleActivity.class);
					intentPhoto.putExtra("url", imageUrl);
					context.startActivity(intentPhoto);

					break;

				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO:

					try {
						jsonVideo = new JSONObject(chatMessage.getBody());
					} catch (JSONException e1) {
					}

					imageUrl = jsonVideo.optString("img_file");
					Intent intentVideo = new Intent(context,
							TalkImageScaleActivity.class);
					intentVideo.putExtra("url", imageUrl);
					context.startActivity(intentVideo);

					break;

				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_POSITION:

					try {
						jsonPos = new JSONObject(chatMessage.getBody());
					} catch (JSONException e1) {
					}

					Intent positionIntent = new Intent(context,
							SharePositionActivity.class);
					positionIntent.putExtra("longitude",
							jsonPos.optDouble("longitude"));
					positionIntent.putExtra("latitude",
							jsonPos.optDouble("latitude"));
					context.startActivity(positionIntent);

					break;

				case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL:

					try {
						jsonChannel = new JSONObject(chatMessage.getBody());
					} catch (JSONException e1) {
					}

					Intent intent = new Intent(context, ChannelActivity.class);
					intent.putExtra("name", jsonChannel.optString("name"));
					// optString returns the channel id as text whether the body stores it as a
					// number or a string.
					intent.putExtra("channelid",
							jsonChannel.optString("channelid"));

					context.startActivity(intent);

					break;

				default:
					break;
				}
			}

		});
		/**
		 * 点击频道进入频道
		 */
		holder.rl_talk_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only a shared channel's card opens the channel; a tap around a photo, video or
				// position does nothing.
				if (chatMessage.getBodyType() != ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL) {
					return;
				}

				// The channel name and id are read the same way as in the image click, so a tap on
				// the card or on its icon opens the same channel.
				JSONObject jsonChannel = new JSONObject();
				try {
					jsonChannel = new JSONObject(chatMessage.getBody());
				} catch (JSONException e1) {
				}

				Intent intent = new Intent(context, ChannelActivity.class);
				intent.putExtra("name", jsonChannel.optString("name"));
				intent.putExtra("channelid", jsonChannel.optString("channelid"));

				context.startActivity(intent);
			}
		});

		holder.frame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Casts the context to TalkGroupActivity, so the adapter must be created with that
				// activity. A tap hides both the soft keyboard and the emoji panel.
				SXSoftKeyBoardManager.getSharedInstance()
						.hideInputMethodManager((TalkGroupActivity) context);

				FaceRelativeLayout facelayout = (FaceRelativeLayout) sendMessageView
						.findViewById(R.id.facelayout);
				facelayout.hideFaceViews();
			}
		});

		holder.tv_createtime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same dismissal as the frame tap, so tapping the timestamp also closes the
				// keyboard and emoji panel.
				SXSoftKeyBoardManager.getSharedInstance()
						.hideInputMethodManager((TalkGroupActivity) context);

				FaceRelativeLayout facelayout = (FaceRelativeLayout) sendMessageView
						.findViewById(R.id.facelayout);
				facelayout.hideFaceViews();
			}
		});

		return convertView;
	}

	/**
	 * References to every view of a text row. getView fills it and setGone resets the optional
	 * ones.
	 */
	class ViewHolder {
		public ImageView iv_avatar, iv_right_arrow, iv_talk_image;

		public TextView tv_nickname, tv_talk_text, tv_createtime,
				tv_channel_name, tv_share_channel;

		public LinearLayout ll_talk_image;

		public RelativeLayout rl_talk_image, rl_channel_main;

		public ImageButton ib_video_play, ib_voice_sende;

		public VoiceView vv_talk_voice;

		public FrameLayout frame;

		public ProgressBar pb_sending;
	}

	/**
	 * Holder for tip rows, which contain only the tip text.
	 */
	class ViewHolder2 {
		public TextView tvTips;
	}

	/**
	 * Hides every optional part of a row. The avatar, nickname, time, frame and ll_talk_image
	 * bubble are left as the layout defines them.
	 */
	private void setGone(ViewHolder holder) {
		holder.tv_talk_text.setVisibility(View.GONE);
		holder.rl_talk_image.setVisibility(View.GONE);
		holder.ib_video_play.setVisibility(View.GONE);
		holder.vv_talk_voice.setVisibility(View.GONE);
		holder.tv_channel_name.setVisibility(View.GONE);
		holder.tv_share_channel.setVisibility(View.GONE);
		holder.iv_right_arrow.setVisibility(View.GONE);
		holder.ib_voice_sende.setVisibility(View.GONE);
		holder.pb_sending.setVisibility(View.GONE);
	}
}
