/*
 * Binds a list of one-to-one chat messages to list rows. Each ChatMessage becomes either a centred
 * tip line or a bubble, placed left or right by whether its sender is the logged-in member. For a
 * bubble, getView inflates a layout and fills a ViewHolder, then hides every optional part through
 * setGone. It then turns parts back on: the sending spinner or resend button from the message
 * status, and the content views from the body type, whose JSON body gives URLs, sizes and
 * captions. Images load through the ImageLoader set up in the constructor, and tap handlers open
 * member, photo, video, position or channel screens, or close the keyboard and face panel of the
 * hosting OneToOneActivity.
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
import android.util.Log;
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
import cn.gx189.esurfing.travel.controllers.talk.OneToOneActivity;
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

public class TalkMessageOneToOneAdapter extends BaseAdapter {

	private Context context;
	private List<ChatMessage> listData;
	/**
	 * Bubble width caps in pixels, fixed at construction from the screen width: A is half the
	 * screen and B two thirds. The multiply runs before the integer divide, so a 1080 px screen
	 * gives 540 and 720.
	 */
	private final int maxWidthA;
	private final int maxWidthB;
	/**
	 * The cap picked for the media row being bound: B for wider-than-tall media, otherwise A. Each
	 * photo, video, position or channel bind overwrites it, so it only holds the last bound row's
	 * choice.
	 */
	private int maxWidth;
	private LayoutInflater mInflater;
	/**
	 * Read once from the data cache; getView compares every sender id with it and uses its avatar
	 * for own messages, so it must be present before the first row is drawn.
	 */
	private MemberModel loginMember;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private DisplayImageOptions headOptions;
	private ImageLoaderConfiguration config;
	private ImageLoadingListener imageLoadingListener;
	private ImageLoadingProgressListener imageLoadingProgressListener;
	/**
	 * The message input area; taps on a row's frame or time label look up its facelayout child to
	 * close the face panel.
	 */
	private SendMessageView sendMessageView;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
		}

	};

	public TalkMessageOneToOneAdapter(Context context,
			List<ChatMessage> listData, SendMessageView sendMessageView) {
		super();
		this.listData = listData;
		maxWidthA = SXUtil.getScreenWidth() * 1 / 2;
		maxWidthB = SXUtil.getScreenWidth() * 2 / 3;
		maxWidth = maxWidthA;
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.sendMessageView = sendMessageView;
		loginMember = (MemberModel) BaseDataCacheManager.getSharedInstance()
				.getCachedObject("KEY_LOGIN_USER", MemberModel.class);
		imageLoader = ImageLoader.getInstance();
		// Options for message images: a cover placeholder for an empty URI or a failed load,
		// memory cache only with no disk copy, and the bitmap stretched to exactly the size the
		// view is given.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.channelcoverbig)
				.showImageOnFail(R.drawable.channelcoverbig).cacheInMemory(true)
				.cacheOnDisc(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new SimpleBitmapDisplayer()).build();
		
		// Avatar options: a default face for an empty URI or a failure, cached in memory and on
		// disk, drawn with rounded corners of radius 90.
		headOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.headface_default2x)
				.showImageOnFail(R.drawable.headface_default2x)
				.cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(90)).build();
		// Create global configuration and initialize ImageLoader with this
		// config
		config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(3)
				.memoryCache(new WeakMemoryCache())
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Configures the shared ImageLoader: three loader threads below normal priority, a weak
		// memory cache holding one size per image, MD5-named disk files up to 50 MB, and a LIFO
		// queue so the most recently requested images load first.
		imageLoader.init(config);

		imageLoadingListener = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};

		imageLoadingProgressListener = new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view,
					int current, int total) {
				double iScal = Double.valueOf(current) / Double.valueOf(total);
				double percent = iScal * 100;
			}
		};

	}

	@Override
	public int getCount() {
		// Reads the list given to the constructor each time; that list is stored as passed, so
		// callers change it and then call notifyDataSetChanged.
		return listData.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an id moves with its index when messages are inserted
		// before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ChatMessage chatMessage = listData.get(position);
		// True when the sender id equals the logged-in member id; this picks the right-hand
		// layout, the own avatar, the channel card colours and whether an avatar tap does
		// anything.
		final boolean owern = chatMessage.getSenderId() == loginMember
				.getMemberid();

		// body type 5: tip message
		if (chatMessage.getBodyType() == ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TIPS) {
			// Tip rows get their own layout with only the body text, and no avatar, time, status
			// or tap handlers.
			ViewHolder2 viewHolder2 = new ViewHolder2();

			convertView = mInflater.inflate(R.layout.chatting_item_msg_tips,
					null);
			viewHolder2.tvTips = (TextView) convertView
					.findViewById(R.id.tv_tips);
			viewHolder2.tvTips.setText(chatMessage.getBody());

			convertView.setTag(viewHolder2);

		} else {
			// Every call inflates a new row and ignores the convertView passed in, so each row is
			// bound from scratch; the holder stored as the tag is not read back in this method.
			if (!owern) {
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_left, null);
			} else {
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_right, null);
			}

			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.tv_createtime = (TextView) convertView
					.findViewById(R.id.tv_createtime);
			viewHolder.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			viewHolder.iv_right_arrow = (ImageView) convertView
					.findViewById(R.id.iv_right_arrow);
			viewHolder.tv_nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			viewHolder.tv_talk_text = (TextView) convertView
					.findViewById(R.id.tv_talk_text);
			viewHolder.tv_channel_name = (TextView) convertView
					.findViewById(R.id.tv_channel_name);
			viewHolder.tv_share_channel = (TextView) convertView
					.findViewById(R.id.tv_share_channel);
			viewHolder.frame = (FrameLayout) convertView
					.findViewById(R.id.frame);
			viewHolder.ll_talk_image = (LinearLayout) convertView
					.findViewById(R.id.ll_talk_image);
			viewHolder.rl_talk_image = (RelativeLayout) convertView
					.findViewById(R.id.rl_talk_image);
			viewHolder.rl_channel_main = (RelativeLayout) convertView
					.findViewById(R.id.rl_channel_main);
			viewHolder.iv_talk_image = (ImageView) convertView
					.findViewById(R.id.iv_talk_image);
			viewHolder.ib_video_play = (ImageButton) convertView
					.findViewById(R.id.ib_video_play);
			viewHolder.vv_talk_voice = (VoiceView) convertView
					.findViewById(R.id.vv_talk_voice);
			viewHolder.pb_sending = (ProgressBar) convertView
					.findViewById(R.id.pb_sending);
			viewHolder.ib_voice_sende = (ImageButton) convertView
					.findViewById(R.id.ib_voice_sende);
			convertView.setTag(viewHolder);

			// Looks up the sender in the local member store; it can be null, and then the avatar
			// URI falls back to "" (shown as the default face) and the name falls back to the
			// sender name carried by the message.
			final MemberModel memberModel = DataBaseCenter.getSharedInstance()
					.getMemberMgr().getMemberModel(chatMessage.getSenderId());

			String uri = !owern ? (memberModel == null ? ""
					: memberModel.avatar) : loginMember.getAvatar();
			imageLoader.displayImage(uri, viewHolder.iv_avatar, headOptions);

			String nickName = memberModel == null ? chatMessage
					.getSenderName() : memberModel.getNickname();
			viewHolder.tv_nickname.setText(nickName);

			// The creation time is taken as epoch milliseconds by Date and shown as month-day and
			// 24-hour time with seconds.
			String creatTime = new SimpleDateFormat("MM-dd HH:mm:ss")
					.format(new Date(chatMessage.getCreatetime()));
			viewHolder.tv_createtime.setText(creatTime);

			// Only other members' avatars react; the member id is sent as text, taken from the
			// stored member when found, else from the message's sender id.
			viewHolder.iv_avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!owern) {
						if (memberModel == null) {
							Intent intent = new Intent(context,
									OthersMemberInfoActivity.class);
							intent.putExtra("memberid", SXStringUtils
									.toString(chatMessage.getSenderId()));
							context.startActivity(intent);

						} else {
							Intent intent = new Intent(context,
									OthersMemberInfoActivity.class);
							intent.putExtra("memberid", SXStringUtils
									.toString(memberModel.getMemberid()));
							context.startActivity(intent);
						}
					}
				}
			});

			// Must run before the status and body-type blocks, since those only switch their own
			// parts to VISIBLE.
			setGone(viewHolder);

			Log.e("mess", "------"
					+ chatMessage);
			// While a message is sending, the spinner shows. Once the difference of the two
			// getSimpleTime values reaches 60, the message is marked failed and saved through
			// talkGroupMessageMgr. The spinner still shows on this bind, and the resend button
			// appears the next time the row is bound.
			if (chatMessage.getStatus() == ChatMessageHelper.MESSAGE_STATUS_SENDING) {
				viewHolder.pb_sending.setVisibility(View.VISIBLE);
				DateTime dateTime = new DateTime(chatMessage.getCreatetime());
				int time = new DateTime(System.currentTimeMillis())
						.getSimpleTime() - dateTime.getSimpleTime();
				if (time >= 60) {

					chatMessage.setStatus(ChatMessageHelper.MESSAGE_STATUS_FAIL);
					DataBaseCenter
							.getSharedInstance()
							.talkGroupMessageMgr
							.updateTalkGroupMessage(chatMessage);
				}
			} else if (chatMessage.getStatus() == ChatMessageHelper.MESSAGE_STATUS_FAIL) {// -1: sending failed
				// A failed message shows a resend button. A tap hands the same message object to
				// the running TravelChatService and redraws the list, but only while a network
				// connection exists; offline the tap does nothing.
				viewHolder.ib_voice_sende.setVisibility(View.VISIBLE);

				viewHolder.ib_voice_sende.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (NetworkUtils.isConnectInternet(context)) {
							TravelChatService travelChatService = (TravelChatService) TravelChatService.getCurrentService();
							travelChatService.sendTalkMessage(chatMessage);
							notifyDataSetChanged();
						}
					}
				});
			}
			// Each case shows only the views its content needs. Any other body type leaves a
			// bubble with just the avatar, name and time.
			switch (chatMessage.getBodyType()) {
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_TEXT: // text
				viewHolder.tv_talk_text.setVisibility(View.VISIBLE);
				// Converts the body text into a spannable that can carry expression images in
				// place of their text codes.
				final SpannableString spannableString = FaceConversionUtil
						.getInstace().getExpressionString(context,
								chatMessage.getBody());
				String str = spannableString.toString();
				// A body that begins with "[" and ends with "]", such as one "[x]" token, gets a
				// fully transparent bubble background, and other text gets alpha 255. An empty
				// string fails startsWith first, so substring is never reached with length 0.
				if (str.startsWith("[")
						&& str.substring(str.length() - 1, str.length()).equals(
								"]")) {
					viewHolder.ll_talk_image.getBackground().setAlpha(0);
				} else {
					viewHolder.ll_talk_image.getBackground().setAlpha(255);
				}
				viewHolder.tv_talk_text.setText(spannableString);
				// A long press copies the converted text to the clipboard as plain text, shows a
				// toast and returns true so the press is used up there.
				viewHolder.tv_talk_text
						.setOnLongClickListener(new View.OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
								cmb.setPrimaryClip(ClipData.newPlainText(spannableString, spannableString));
								NameToast.show(context, "已复制");
								return true;
							}
						});
				break;
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_PHOTO: // photo
				viewHolder.rl_talk_image.setVisibility(View.VISIBLE);
				// If the body is not valid JSON, the empty object is kept, so optString gives ""
				// and optInt gives 0; a 0x0 size then gives the image view zero size.
				JSONObject jsonPic = new JSONObject();
				try {
					jsonPic = new JSONObject(chatMessage.getBody());
				} catch (JSONException e1) {
				}
				final String url = jsonPic.optString("url");
				int height = jsonPic.optInt("height");
				int width = jsonPic.optInt("width");
				String textP = jsonPic.optString("text");
				// Media wider than tall may use the wider cap, and anything over the cap is scaled
				// down keeping its aspect. On a 1080 px screen, 1600x1200 uses 720 and becomes
				// 720x540, while 600x900 uses 540 and becomes 540x810.
				maxWidth = width > height ? maxWidthB : maxWidthA;
				if (width > maxWidth) {
					height = (height * maxWidth) / width;
					width = maxWidth;
				}
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.iv_talk_image
						.getLayoutParams();
				params.height = height;
				params.width = width;
				viewHolder.iv_talk_image.setLayoutParams(params);
				imageLoader.displayImage(url, viewHolder.iv_talk_image, options,
						imageLoadingListener, imageLoadingProgressListener);
				// The caption text view shows only when the body has a non-empty text field.
				if (StringUtils.isNotEmpty(textP)) {
					viewHolder.tv_talk_text.setVisibility(View.VISIBLE);
					viewHolder.tv_talk_text.setText(textP);
				}
				break;
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VOICE: // voice
				viewHolder.vv_talk_voice.setVisibility(View.VISIBLE);
				viewHolder.vv_talk_voice.setMessage(chatMessage);
				break;
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO: // video
				viewHolder.rl_talk_image.setVisibility(View.VISIBLE);
				viewHolder.ib_video_play.setVisibility(View.VISIBLE);
				// Video is sized like a photo but shows the img_file image as a thumbnail with the
				// play button over it; the video's own url is read only when play is tapped.
				JSONObject jsonVideo = new JSONObject();
				try {
					jsonVideo = new JSONObject(chatMessage.getBody());
				} catch (JSONException e1) {
				}
				String imgUrl = jsonVideo.optString("img_file");
				int heightV = jsonVideo.optInt("height");
				int widthV = jsonVideo.optInt("width");
				String textV = jsonVideo.optString("text");
				maxWidth = widthV > heightV ? maxWidthB : maxWidthA;
				if (widthV > maxWidth) {
					heightV = (heightV * maxWidth) / widthV;
					widthV = maxWidth;
				}
				RelativeLayout.LayoutParams paramsV = (RelativeLayout.LayoutParams) viewHolder.iv_talk_image
						.getLayoutParams();
				paramsV.width = widthV;
				paramsV.height = heightV;
				viewHolder.iv_talk_image.setLayoutParams(paramsV);
				imageLoader.displayImage(imgUrl, viewHolder.iv_talk_image,
						options, imageLoadingListener,
						imageLoadingProgressListener);
				if (StringUtils.isNotEmpty(textV)) {
					viewHolder.tv_talk_text.setVisibility(View.VISIBLE);
					viewHolder.tv_talk_text.setText(textV);
				}
				break;
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_POSITION: // position
					viewHolder.rl_talk_image.setVisibility(View.VISIBLE);
					JSONObject jsonPos = new JSONObject();
					try {
						jsonPos = new JSONObject(chatMessage.getBody());
					} catch (JSONException e1) {
					}
					// Reads url and size like a photo, but the view is then forced to 240x180 dp
					// and the caption to 240 dp wide, so every position preview has the same size
					// whatever the JSON says.
					String posUrl = jsonPos.optString("url");
					int heightP = jsonPos.optInt("height");
					int widthP = jsonPos.optInt("width");
					String text = jsonPos.optString("text");
					maxWidth = widthP > heightP ? maxWidthB : maxWidthA;
					if (widthP > maxWidth) {
						heightP = (heightP * maxWidth) / widthP;
						widthP = maxWidth;
					}
					RelativeLayout.LayoutParams paramsP = (RelativeLayout.LayoutParams) viewHolder.iv_talk_image
							.getLayoutParams();
					LinearLayout.LayoutParams paramtext = (LinearLayout.LayoutParams) viewHolder.tv_talk_text
							.getLayoutParams();
					paramsP.width = Px2Dip.dip2px(context, 240);
					paramsP.height = Px2Dip.dip2px(context, 180);
					viewHolder.iv_talk_image.setLayoutParams(paramsP);
					paramtext.width = Px2Dip.dip2px(context, 240);
					viewHolder.tv_talk_text.setLayoutParams(paramtext);

					imageLoader.displayImage(posUrl, viewHolder.iv_talk_image,
							options, imageLoadingListener,
							imageLoadingProgressListener);
					if (StringUtils.isNotEmpty(text)) {
						viewHolder.tv_talk_text.setVisibility(View.VISIBLE);
						viewHolder.tv_talk_text.setText(text);
					}
					break;
					
			case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL: // shared channel
				viewHolder.rl_talk_image.setVisibility(View.VISIBLE);
				JSONObject jsonChannel = new JSONObject();
				try {
					jsonChannel = new JSONObject(chatMessage.getBody());
				} catch (JSONException e1) {
				}
				// The channel card reads channelid, name and cover. The icon is fixed at 50 dp
				// square with a 5 dp top margin, inside a 180x100 dp card.
				long channelid = jsonChannel.optLong("channelid");
				String nameC = jsonChannel.optString("name");
				String cover = jsonChannel.optString("cover");
				int heightC = jsonChannel.optInt("height");
				widthV = jsonChannel.optInt("width");
				heightC = widthV;
				maxWidth = widthV > heightC ? maxWidthB : maxWidthA;
				if (widthV > maxWidth) {
					heightC = (heightC * maxWidth) / widthV;
					widthV = maxWidth;
				}
				paramsV = (RelativeLayout.LayoutParams) viewHolder.iv_talk_image
						.getLayoutParams();
				RelativeLayout.LayoutParams rlParams= (RelativeLayout.LayoutParams) viewHolder.ll_talk_image
				.getLayoutParams();
				paramsV.width = Px2Dip.dip2px(context, 50);
				paramsV.height = Px2Dip.dip2px(context, 50);
				paramsV.topMargin = Px2Dip.dip2px(context, 5);
				viewHolder.iv_talk_image.setLayoutParams(paramsV);
				rlParams.height=Px2Dip.dip2px(context, 100);
				rlParams.width=Px2Dip.dip2px(context, 180);
				viewHolder.ll_talk_image.setLayoutParams(rlParams);
				// CENTER draws the cover at its own size in the middle of the 50 dp box, without
				// scaling.
				viewHolder.iv_talk_image.setScaleType(ImageView.ScaleType.CENTER);
				imageLoader.displayImage(cover, viewHolder.iv_talk_image,options);
				viewHolder.tv_channel_name.setVisibility(View.VISIBLE);
				viewHolder.tv_share_channel.setVisibility(View.VISIBLE);
				viewHolder.iv_right_arrow.setVisibility(View.VISIBLE);
				// Own shares get the right-hand card background, a white label and a blue name;
				// others' shares get the left-hand background and black text.
				if(owern){
					viewHolder.tv_share_channel.setTextColor(context.getResources().getColor(R.color.white));
					viewHolder.ll_talk_image.setBackgroundResource(R.drawable.right_channel_bg2x);
					viewHolder.tv_channel_name.setTextColor(context.getResources().getColor(R.color.blue));
				}
				else{
					viewHolder.tv_share_channel.setTextColor(context.getResources().getColor(R.color.black));
					viewHolder.ll_talk_image.setBackgroundResource(R.drawable.left_channel_bg2x);
					viewHolder.tv_channel_name.setTextColor(context.getResources().getColor(R.color.black));
				}
				
				viewHolder.tv_share_channel.setText("[分享频道]");
				viewHolder.tv_channel_name.setText(nameC);
				break;
			default:
				break;
			}

			// The play listener is set on every bubble but acts only for video, passing the body's
			// "url" key (the video itself) to TopicVideoActivity.
			viewHolder.ib_video_play.setOnClickListener(new View.OnClickListener() {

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

			// A tap on the image area dispatches on the body type, re-parsing the body each time;
			// a tap on text or voice bubbles does nothing here.
			viewHolder.iv_talk_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (chatMessage.getBodyType()) {
					case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_PHOTO: // photo
						JSONObject jsonPhoto = new JSONObject();
						try {
							jsonPhoto = new JSONObject(chatMessage.getBody());
						} catch (JSONException e1) {
						}
						String url = jsonPhoto.optString("url");
						Intent intentPhoto = new Intent(context,
								TalkImageScaleActivity.class);
						intentPhoto.putExtra("url", url);
						context.startActivity(intentPhoto);
						break;
					case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VIDEO: // video
						JSONObject jsonVideo = new JSONObject();
						try {
							jsonVideo = new JSONObject(chatMessage.getBody());
						} catch (JSONException e1) {
						}
						// For video this opens the img_file thumbnail in the image viewer, not the
						// video.
						String urlv = jsonVideo.optString("img_file");
						Intent intentVideo = new Intent(context,
								TalkImageScaleActivity.class);
						intentVideo.putExtra("url", urlv);
						context.startActivity(intentVideo);
						break;
					case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_POSITION: // position
						JSONObject jsonPos = new JSONObject();
						try {
							jsonPos = new JSONObject(chatMessage.getBody());
						} catch (JSONException e1) {
						}
						Intent posiIntent = new Intent(context,
								SharePositionActivity.class);
						// optDouble yields NaN for a missing key or an unparsed body, and that NaN
						// is passed on as is.
						posiIntent.putExtra("longitude", jsonPos.optDouble("longitude"));
						posiIntent.putExtra("latitude", jsonPos.optDouble("latitude"));
						context.startActivity(posiIntent);
						break;

					case ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL: // shared channel
						JSONObject jsonChannel = new JSONObject();
						try {
							jsonChannel = new JSONObject(chatMessage.getBody());
						} catch (JSONException e1) {
						}
						Intent intent = new Intent(context,
								ChannelActivity.class);
						intent.putExtra("name", jsonChannel.optString("name"));
						// The channel id is sent as text; optString turns a numeric JSON value
						// into its string form, while the bind above reads the same key with
						// optLong.
						intent.putExtra("channelid",
								jsonChannel.optString("channelid"));
						context.startActivity(intent);
						break;

					default:
						break;
					}

				}
			});
			viewHolder.rl_talk_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only a shared channel's card opens the channel; a tap around a photo, video
					// or position does nothing.
					if (chatMessage.getBodyType() != ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_CHANNEL) {
						return;
					}
					// Sends the same name and channelid extras as a tap on the card's icon, so
					// both open the same channel screen.
					JSONObject jsonChannel = new JSONObject();
					try {
						jsonChannel = new JSONObject(chatMessage.getBody());
					} catch (JSONException e1) {
					}
					Intent intent = new Intent(context,
							ChannelActivity.class);
					intent.putExtra("name", jsonChannel.optString("name"));
					intent.putExtra("channelid",
							jsonChannel.optString("channelid"));
					context.startActivity(intent);
				}
			});
			// Tapping the row's frame hides the soft keyboard and the face panel. The context must
			// be a OneToOneActivity, or the cast fails, and sendMessageView must hold a facelayout
			// child.
			viewHolder.frame.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager((OneToOneActivity)context);
					FaceRelativeLayout facelayout = (FaceRelativeLayout) sendMessageView.findViewById(R.id.facelayout);
					facelayout.hideFaceViews();
				}
			});
			// The time label gets the same keyboard and face-panel closing behaviour as the frame.
			viewHolder.tv_createtime.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager((OneToOneActivity)context);
					FaceRelativeLayout facelayout = (FaceRelativeLayout) sendMessageView.findViewById(R.id.facelayout);
					facelayout.hideFaceViews();
					
				}
			});
		}

		// Returns the newly inflated row, with its holder set as the tag.
		return convertView;
	}

	/**
	 * 将消息类型设置为不可见
	 * 
	 * @param holder
	 */
	private void setGone(ViewHolder holder) {
		// Hides every content part plus the sending spinner and resend button. It does not touch
		// the avatar, name, time, or the bubble background and size that some cases change.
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

	/**
	 * Holds the child views of a bubble row, found once per bind and used by the status and
	 * body-type blocks and the tap handlers.
	 */
	class ViewHolder {
		public TextView tv_createtime;
		public ImageView iv_avatar;
		public TextView tv_nickname;
		public TextView tv_talk_text;
		public RelativeLayout rl_channel_main;
		public LinearLayout ll_talk_image;
		public RelativeLayout rl_talk_image;
		public TextView tv_channel_name;
		public ImageView iv_right_arrow;
		public TextView tv_share_channel;
		public ImageView iv_talk_image;
		public ImageButton ib_video_play;
		public VoiceView vv_talk_voice;
		public ProgressBar pb_sending;
		public ImageButton ib_voice_sende;
		public FrameLayout frame;
	}

	/**
	 * Holder for a tip row, with its single text view.
	 */
	class ViewHolder2 {
		public TextView tvTips;
	}
}
