/*
 * Renders a list of ChatMessage objects as chat rows for an Android list view. getView picks a
 * tips layout for body type 5, or else a left or right bubble layout depending on whether the
 * sender id matches the logged-in member. It fills a ViewHolder, hides every optional part through
 * setGone, and then turns on only the parts the body type needs, reading JSON bodies for photo,
 * video, position, channel and news messages. Media sizes are capped by the width limits set in
 * the constructor, and all images go through the shared ImageLoader with one set of display
 * options. Click listeners attached to each row reparse the message body to open image, video,
 * channel or web screens.
 */
package cn.gx189.esurfing.travel.adapters.dynamic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;
import cn.gx189.esurfing.travel.controllers.common.TopicVideoActivity;
import cn.gx189.esurfing.travel.controllers.common.WebActivity;
import cn.gx189.esurfing.travel.controllers.talk.TalkImageScaleActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.view.VoiceView;
import cn.gx189.esurfing.travel.view.biaoqing.FaceConversionUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.obtetia.chat.im.model.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistantMessageAdapter extends BaseAdapter {

	/**
	 * Used to create the extra views added for news rows, to resolve colours and sizes, and as the
	 * source of every Intent started from a click.
	 */
	private Context context;
	/**
	 * Held by reference, so getCount, getItem and getView always see the caller's current list
	 * contents.
	 */
	private List<ChatMessage> listData;
	private LayoutInflater mInflater;

	/**
	 * Width cap for portrait or square media, half the screen width; maxWidthB is the cap for
	 * landscape media, two thirds of it.
	 */
	private final int maxWidthA;
	private final int maxWidthB;
	/**
	 * Scratch value that each media case overwrites before use, so no row depends on a value left
	 * by another row.
	 */
	private int maxWidth;

	private ImageLoader imageLoader;
	/**
	 * Shows the default head-face drawable when the URI is empty or loading fails, caches in
	 * memory and on disc, stretches to the view's exact size and rounds the corners with a radius
	 * of 15.
	 */
	private DisplayImageOptions options;
	private ImageLoadingListener imageLoadingListener;
	private ImageLoadingProgressListener imageLoadingProgressListener;

	public AssistantMessageAdapter(Context c, List<ChatMessage> list) {
		listData = list;
		// Multiplying before dividing keeps integer precision: a 1080-pixel screen gives 1080 * 1
		// / 2 = 540.
		maxWidthA = SXUtil.getScreenWidth() * 1 / 2;
		// With the same 1080-pixel screen, 1080 * 2 / 3 = 2160 / 3 = 720.
		maxWidthB = SXUtil.getScreenWidth() * 2 / 3;
		maxWidth = maxWidthA;
		this.mInflater = LayoutInflater.from(c);
		context = c;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.headface_default2x)
				.showImageOnFail(R.drawable.headface_default2x).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(15)).build();

		imageLoadingListener = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};

		imageLoadingProgressListener = new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
			}
		};

	}

	@Override
	public int getCount() {
		// One row per message, with no header or footer rows.
		return listData.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The list position doubles as the row id, so ids are not stable if messages are inserted
		// or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The logged-in member on the shared Application decides which side a bubble is drawn on.
		Application application = (Application) Application.getSharedInstance();
		ViewHolder holder;
		ViewHolder2 holder2;
		final ChatMessage chatMessage = listData.get(position);
		boolean iscurrentuser;

		if (chatMessage.getSenderId() == application.loginMember.memberid) {
			iscurrentuser = true;
		} else {
			iscurrentuser = false;
		}
		// body type 5: tips message
		if (chatMessage.getBodyType() == 5) {
			// Tips rows have only a text line, so they get their own holder type and skip the
			// avatar, time and media handling below.
			holder2 = new ViewHolder2();
			convertView = mInflater.inflate(R.layout.chatting_item_msg_tips, null);
			holder2.tvTips = (TextView) convertView.findViewById(R.id.tv_tips);
			holder2.tvTips.setText(chatMessage.getBody());
			convertView.setTag(holder2);
		} else {
			// Messages from other members use the left bubble layout, and the current user's
			// messages use the right one.
			if (!iscurrentuser) {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left,
						null);
			} else {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right,
						null);
			}
			// A new row is inflated on every call instead of reusing convertView, so views added
			// to ll_talk_image for news rows never pile up from an earlier use of the row.
			holder = new ViewHolder();
			holder.tv_createtime = (TextView) convertView
					.findViewById(R.id.tv_createtime);
			holder.iv_right_arrow = (ImageView) convertView
					.findViewById(R.id.iv_right_arrow);
			holder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.tv_talk_text = (TextView) convertView.findViewById(R.id.tv_talk_text);
			holder.tv_channel_name = (TextView) convertView
					.findViewById(R.id.tv_channel_name);
			holder.tv_share_channel = (TextView) convertView
					.findViewById(R.id.tv_share_channel);
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.rl_talk_image = (RelativeLayout) convertView
					.findViewById(R.id.rl_talk_image);
			holder.ll_talk_image = (LinearLayout) convertView
					.findViewById(R.id.ll_talk_image);
			holder.iv_talk_image = (ImageView) convertView
					.findViewById(R.id.iv_talk_image);
			holder.ib_video_play = (ImageButton) convertView
					.findViewById(R.id.ib_video_play);
			holder.vv_talk_voice = (VoiceView) convertView
					.findViewById(R.id.vv_talk_voice);
			convertView.setTag(holder);
			// The lookup can return null for a sender unknown to the local store; in that case the
			// avatar URI is empty and the name falls back to the sender name carried in the
			// message.
			MemberModel member = DataBaseCenter.getSharedInstance().getMemberMgr()
					.getMemberModel(chatMessage.getSenderId());

			// Only the current user's bubble shows an avatar and nickname; for other senders both
			// are removed from the layout with GONE.
			if (iscurrentuser) {
				holder.iv_avatar.setImageResource(R.drawable.headface_default2x);
				// An empty URI makes the loader show the showImageForEmptyUri placeholder from
				// options.
				imageLoader.displayImage(member == null ? "" : member.avatar,
						holder.iv_avatar, options);
				String nickname;
				nickname = member == null ? chatMessage.getSenderName() : member
						.getNickname();
				holder.tv_nickname.setText(nickname);
			} else {
				holder.iv_avatar.setVisibility(View.GONE);
				holder.tv_nickname.setVisibility(View.GONE);
			}

			// createtime is taken as epoch milliseconds and shown in the device's default time
			// zone, for example "03-07 14:05:09", with no year.
			SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss");
			String createtime = format.format(new Date(chatMessage.getCreatetime()));
			holder.tv_createtime.setText(createtime);
			// Every optional part starts hidden, so each case below only has to make visible what
			// its type uses.
			setGone(holder);

			if (chatMessage.getBodyType() != 2 && chatMessage.getStatus() != 0
					&& chatMessage.getStatus() == -1) {
			}

			switch (chatMessage.getBodyType()) {
			// text with expressions
			case 0:
			case 5:
				holder.tv_talk_text.setVisibility(View.VISIBLE);
				String msg = chatMessage.getBody();
				SpannableString spannableString = FaceConversionUtil.getInstace()
						.getExpressionString(context, msg);
				holder.tv_talk_text.setText(spannableString);
				break;
			// photo
			case 1:
				holder.rl_talk_image.setVisibility(View.VISIBLE);
				JSONObject jsonPic = null;
				try {
					jsonPic = new JSONObject(chatMessage.getBody());
				} catch (JSONException e) {
					jsonPic = new JSONObject();
				}
				String url = jsonPic.optString("url");
				int height = jsonPic.optInt("height");
				int width = jsonPic.optInt("width");
				String textP = jsonPic.optString("text");
				// Landscape media may be wider than portrait media. On a 1080-pixel screen,
				// 1000x500 uses the 720 cap and becomes 720x360 (720*500/1000), while 600x900 uses
				// the 540 cap and becomes 540x810. When width or height is missing, optInt gives
				// 0; the width test then fails, so nothing is divided by zero and the view is
				// sized 0x0.
				maxWidth = width > height ? maxWidthB : maxWidthA;
				if (width > maxWidth) {
					height = maxWidth * height / width;
					width = maxWidth;
				}
				// The cast relies on iv_talk_image sitting directly inside a RelativeLayout in
				// both bubble layouts.
				RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) holder.iv_talk_image
						.getLayoutParams();
				params.height = height;
				params.width = width;
				holder.iv_talk_image.setLayoutParams(params);
				imageLoader.displayImage(url, holder.iv_talk_image, options,
						imageLoadingListener, imageLoadingProgressListener);
				// The optional caption is shown under the media only when the JSON has a non-empty
				// "text".
				if (StringUtils.isNotEmpty(textP)) {
					holder.tv_talk_text.setVisibility(View.VISIBLE);
					holder.tv_talk_text.setText(textP);
				}
				break;
			// video
			case 3:
				holder.rl_talk_image.setVisibility(View.VISIBLE);
				holder.ib_video_play.setVisibility(View.VISIBLE);
				JSONObject jsonVideo = null;
				try {
					jsonVideo = new JSONObject(chatMessage.getBody());
				} catch (JSONException e) {
					jsonVideo = new JSONObject();
				}
				Log.e("url", "---------------" + jsonVideo);
				// The row shows only the "img_file" preview; the playable "url" is read later in
				// the ib_video_play click handler.
				String imgUrl = jsonVideo.optString("img_file");
				int heightV = jsonVideo.optInt("height");
				int widthV = jsonVideo.optInt("width");
				String textV = jsonVideo.optString("text");

				// The same landscape or portrait capping as for photos, applied to the video
				// preview.
				maxWidth = widthV > heightV ? maxWidthB : maxWidthA;
				if (widthV > maxWidth) {
					heightV = maxWidth * heightV / widthV;
					widthV = maxWidth;
				}

				RelativeLayout.LayoutParams paramsV = (android.widget.RelativeLayout.LayoutParams) holder.iv_talk_image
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
			// position
			case 4:
				holder.rl_talk_image.setVisibility(View.VISIBLE);
				JSONObject jsonPos = null;
				try {
					jsonPos = new JSONObject(chatMessage.getBody());
				} catch (JSONException e) {
					jsonPos = new JSONObject();
				}
				String posUrl = jsonPos.optString("url");
				int heightP = jsonPos.optInt("height");
				int widthP = jsonPos.optInt("width");
				String text = jsonPos.optString("text");
				// Position messages are shown as an image from "url", with the same size capping
				// as photos.
				maxWidth = widthP > heightP ? maxWidthB : maxWidthA;
				if (widthP > maxWidth) {
					heightP = maxWidth * heightP / widthP;
					widthP = maxWidth;
				}
				RelativeLayout.LayoutParams paramsP = (android.widget.RelativeLayout.LayoutParams) holder.iv_talk_image
						.getLayoutParams();
				paramsP.width = widthP;
				paramsP.height = heightP;
				holder.iv_talk_image.setLayoutParams(paramsP);
				imageLoader.displayImage(posUrl, holder.iv_talk_image, options,
						imageLoadingListener, imageLoadingProgressListener);
				if (StringUtils.isNotEmpty(text)) {
					holder.tv_talk_text.setVisibility(View.VISIBLE);
					holder.tv_talk_text.setText(text);
				}
				break;
			// voice
			case 2:
				holder.vv_talk_voice.setVisibility(View.VISIBLE);
				// The voice view gets the whole message and does its own rendering from it.
				holder.vv_talk_voice.setMessage(chatMessage);
				break;
			// shared channel
			case 6:
				holder.rl_talk_image.setVisibility(View.VISIBLE);
				JSONObject jsonChannel = null;
				try {
					jsonChannel = new JSONObject(chatMessage.getBody());
				} catch (JSONException e) {
					jsonChannel = new JSONObject();
				}
				String name = jsonChannel.optString("name");
				String cover = jsonChannel.optString("cover");
				int heightC = jsonChannel.optInt("height");
				int widthC = jsonChannel.optInt("width");

				// The view below is set to a fixed square, so the payload's width and height do
				// not change the size shown.
				maxWidth = widthC > heightC ? maxWidthB : maxWidthA;
				if (widthC > maxWidth) {
					heightC = maxWidth * heightC / widthC;
					widthC = maxWidth;
				}
				android.widget.RelativeLayout.LayoutParams paramsC = (android.widget.RelativeLayout.LayoutParams) holder.iv_talk_image
						.getLayoutParams();
				// Channel covers are shown as a square whose side is the value Px2Dip.dip2px
				// returns for 100.
				int roundpx = Px2Dip.dip2px(context, 100f);
				paramsC.width = roundpx;
				paramsC.height = roundpx;
				holder.iv_talk_image.setLayoutParams(paramsC);

				imageLoader.displayImage(cover, holder.iv_talk_image, options,
						imageLoadingListener, imageLoadingProgressListener);
				holder.tv_channel_name.setText(name);
				// The label text is fixed, while the channel name under it comes from the JSON
				// "name".
				holder.tv_share_channel.setText("[分享频道]");
				holder.tv_channel_name.setVisibility(View.VISIBLE);
				holder.tv_share_channel.setVisibility(View.VISIBLE);
				holder.iv_right_arrow.setVisibility(View.VISIBLE);
				break;
			// plain text
			case 10:
				// Unlike type 0, the body is set as-is, with no expression conversion.
				holder.tv_talk_text.setVisibility(View.VISIBLE);
				holder.tv_talk_text.setText(chatMessage.getBody());
				break;
			// single news item
			case 11:
				holder.rl_talk_image.setVisibility(View.VISIBLE);
				JSONObject jsonImage = null;
				try {
					jsonImage = new JSONObject(chatMessage.getBody());
				} catch (JSONException e) {
					jsonImage = new JSONObject();
				}
				String weburl = jsonImage.optString("url");
				String imaurl = jsonImage.optString("image");
				String imatext = jsonImage.optString("description");
				String imatitle = jsonImage.optString("title");
				int imaheight = 200;
				int imawidth = 200;

				maxWidth = imawidth > imaheight ? maxWidthB : maxWidthA;
				if (imawidth > maxWidth) {
					imaheight = maxWidth * imaheight / imawidth;
					imawidth = maxWidth;
				}
				android.widget.RelativeLayout.LayoutParams paramsI = (android.widget.RelativeLayout.LayoutParams) holder.iv_talk_image
						.getLayoutParams();
				// The banner spans the screen width minus the value Px2Dip.dip2px returns for 20,
				// and its height is half that width; for example 1080 minus 60 gives 1020x510.
				paramsI.width = SXUtil.getScreenWidth() - Px2Dip.dip2px(context, 20f);
				paramsI.height = paramsI.width / 2;
				holder.iv_talk_image.setLayoutParams(paramsI);

				imageLoader.displayImage(imaurl, holder.iv_talk_image, options,
						imageLoadingListener, imageLoadingProgressListener);
				if (StringUtils.isNotEmpty(imatext)) {
					holder.tv_talk_text.setText(imatext);
					// The description is drawn at text size 16 only for news rows, and it is
					// hidden entirely when the description is empty.
					holder.tv_talk_text.setTextSize(16);
					holder.tv_talk_text.setVisibility(View.VISIBLE);
				}
				holder.tv_share_channel.setText(imatitle);
				holder.tv_share_channel.setVisibility(View.VISIBLE);
				// Two extra views are appended to ll_talk_image: a 1-pixel-high TextView used as a
				// grey divider, and a "read full text" link under it.
				TextView view = new TextView(context);
				TextView tv = new TextView(context);
				tv.setText("阅读全文");
				tv.setTextColor(context.getResources().getColor(R.color.graytext));
				LinearLayout.LayoutParams viewlayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams tvlayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// These sizes and margins are raw pixel values, unlike the list case below, which
				// converts its margins with dip2px.
				viewlayoutParams.height = 1;
				viewlayoutParams.topMargin = 10;
				viewlayoutParams.bottomMargin = 10;
				tvlayoutParams.bottomMargin = 10;
				tvlayoutParams.leftMargin = 10;
				holder.ll_talk_image.addView(view, viewlayoutParams);
				view.setBackgroundColor(context.getResources().getColor(R.color.graytext));
				holder.ll_talk_image.addView(tv, tvlayoutParams);
				// The link opens WebActivity with the article's "url" and "title" from the JSON
				// body.
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent webintent = new Intent(context, WebActivity.class);
						webintent.putExtra("url", weburl);
						webintent.putExtra("title", imatitle);
						context.startActivity(webintent);
					}
				});
				break;

			// list of news items
			case 12:
				holder.rl_talk_image.setVisibility(View.VISIBLE);
				JSONObject jsonImages = null;
				try {
					jsonImages = new JSONObject(chatMessage.getBody());
				} catch (JSONException e) {
					jsonImages = new JSONObject();
				}
				// "image" is the banner shown above the title list; each entry in "lists" adds a
				// title line.
				String imageUrls = jsonImages.optString("image");
				JSONArray jsonArray = jsonImages.optJSONArray("lists");
				// A missing or non-array "lists" becomes an empty array, so the row shows only the
				// banner.
				if (jsonArray == null) {
					jsonArray = new JSONArray();
				}

				android.widget.RelativeLayout.LayoutParams paramsIs = (android.widget.RelativeLayout.LayoutParams) holder.iv_talk_image
						.getLayoutParams();
				paramsIs.width = SXUtil.getScreenWidth() - Px2Dip.dip2px(context, 20f);
				paramsIs.height = paramsIs.width / 2;
				holder.iv_talk_image.setLayoutParams(paramsIs);

				// One params object for the dividers and one for the titles are shared by every
				// view added in the loop below; the last title gets a copy with its bottom margin.
				LinearLayout.LayoutParams view1params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams tv1params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// The divider height of 1 is in raw pixels, while the margins go through dip2px.
				view1params.height =1;
				view1params.topMargin = Px2Dip.dip2px(context, 10f);
				view1params.bottomMargin = Px2Dip.dip2px(context, 10f);
				tv1params.leftMargin = Px2Dip.dip2px(context, 5f);

					// Each entry appends a divider and then a clickable title; an entry that is
					// not an object is replaced by an empty one, so it still adds a line with an
					// empty title.
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObject=jsonArray.optJSONObject(i);
						if (jsonObject == null) {
							jsonObject = new JSONObject();
						}
						TextView textView1 = new TextView(context);
						
						TextView view1 = new TextView(context);

						final String jsonurl=jsonObject.optString("url");
						final String jsontitle=jsonObject.optString("title");
						textView1.setText(jsontitle);
						view1.setBackgroundColor(context.getResources().getColor(
								R.color.graytext));
						
						textView1.setTextColor(context.getResources().getColor(R.color.graytext));

						// The copy is needed because tv1params is already attached to the earlier
						// titles, and changing it in place would also give all of them the bottom
						// margin.
						if (i == jsonArray.length() - 1) {
							tv1params = new LinearLayout.LayoutParams(tv1params);
							tv1params.bottomMargin = Px2Dip.dip2px(context, 10f);
						}

						holder.ll_talk_image.addView(view1, view1params);
						holder.ll_talk_image.addView(textView1, tv1params);
						// Each title captures its own url and title in final locals, so a tap
						// opens WebActivity for that entry only.
						textView1.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								Intent webintent = new Intent(context, WebActivity.class);
								webintent.putExtra("url", jsonurl);
								webintent.putExtra("title", jsontitle);
								context.startActivity(webintent);
							}
						});
					}
				
				imageLoader.displayImage(imageUrls, holder.iv_talk_image, options,
						imageLoadingListener, imageLoadingProgressListener);

				break;
			}

			// The play button is shown only for type 3; the handler opens TopicVideoActivity with
			// the JSON "url", and taps for any other type do nothing.
			holder.ib_video_play.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The handler reads the body again at tap time instead of keeping values
					// parsed during layout.
					switch (chatMessage.getBodyType()) {
					case 3: {
						JSONObject jsonVideo = null;
						try {
							jsonVideo = new JSONObject(chatMessage.getBody());
						} catch (JSONException e) {
							jsonVideo = new JSONObject();
						}
						String url = jsonVideo.optString("url");
						Intent intent = new Intent(AssistantMessageAdapter.this.context,
								TopicVideoActivity.class);
						intent.putExtra("url", url);
						AssistantMessageAdapter.this.context.startActivity(intent);
						break;
					}

					}
				}
			});

			// Tapping the media image opens the full image for photos, the "img_file" preview for
			// videos, ChannelActivity for shared channels, and WebActivity for single news rows;
			// other types ignore the tap.
			holder.iv_talk_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (chatMessage.getBodyType()) {
					// The full-size image screen receives the same "url" the row loaded as its
					// preview.
					case 1: {
						JSONObject jsonPhoto = null;
						try {
							jsonPhoto = new JSONObject(chatMessage.getBody());
						} catch (JSONException e) {
							jsonPhoto = new JSONObject();
						}
						String imageUrl = jsonPhoto.optString("url");
						Intent intentPhoto = new Intent(
								AssistantMessageAdapter.this.context,
								TalkImageScaleActivity.class);
						intentPhoto.putExtra("url", imageUrl);
						AssistantMessageAdapter.this.context.startActivity(intentPhoto);
						break;
					}

					case 3: {
						JSONObject jsonVideo = null;
						try {
							jsonVideo = new JSONObject(chatMessage.getBody());
						} catch (JSONException e) {
							jsonVideo = new JSONObject();
						}
						// For videos, the scaler gets the preview picture, not the video itself.
						String imageUrl = jsonVideo.optString("img_file");
						Intent intentVideo = new Intent(
								AssistantMessageAdapter.this.context,
								TalkImageScaleActivity.class);
						intentVideo.putExtra("url", imageUrl);
						AssistantMessageAdapter.this.context.startActivity(intentVideo);
						break;
					}
					case 6: {
						JSONObject jsonChannel = null;
						try {
							jsonChannel = new JSONObject(chatMessage.getBody());
						} catch (JSONException e) {
							jsonChannel = new JSONObject();
						}
						Intent intent = new Intent(AssistantMessageAdapter.this.context,
								ChannelActivity.class);
						intent.putExtra("name", jsonChannel.optString("name"));
						// "channelid" is passed as a string from optString, which gives an empty
						// string when the key is missing.
						intent.putExtra("channelid", jsonChannel.optString("channelid"));
						AssistantMessageAdapter.this.context.startActivity(intent);
						break;
					}
					case 11: {
						JSONObject jsonImage = null;
						try {
							jsonImage = new JSONObject(chatMessage.getBody());
						} catch (JSONException e) {
							jsonImage = new JSONObject();
						}
						String weburl = jsonImage.optString("url");
						String imatitle = jsonImage.optString("title");
						Intent webintent = new Intent(AssistantMessageAdapter.this.context,
								WebActivity.class);
						webintent.putExtra("url", weburl);
						webintent.putExtra("title", imatitle);
						AssistantMessageAdapter.this.context.startActivity(webintent);
						break;
					}
					}
				}
			});

			// The area around the image handles the same channel and single-news taps as the image
			// itself, so taps on the name, label or arrow also open the target.
			holder.rl_talk_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (chatMessage.getBodyType()) {
					case 6: {
						JSONObject jsonChannel = null;
						try {
							jsonChannel = new JSONObject(chatMessage.getBody());
						} catch (JSONException e) {
							jsonChannel = new JSONObject();
						}
						Intent intent = new Intent(AssistantMessageAdapter.this.context,
								ChannelActivity.class);
						intent.putExtra("name", jsonChannel.optString("name"));
						intent.putExtra("channelid", jsonChannel.optString("channelid"));
						AssistantMessageAdapter.this.context.startActivity(intent);
						break;
					}
					case 11: {
						JSONObject jsonImage = null;
						try {
							jsonImage = new JSONObject(chatMessage.getBody());
						} catch (JSONException e) {
							jsonImage = new JSONObject();
						}
						String weburl = jsonImage.optString("url");
						String imatitle = jsonImage.optString("title");
						Intent webintent = new Intent(AssistantMessageAdapter.this.context,
								WebActivity.class);
						webintent.putExtra("url", weburl);
						webintent.putExtra("title", imatitle);
						AssistantMessageAdapter.this.context.startActivity(webintent);
						break;
					}
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Resets the row to its base state of time, avatar and name only; getView calls it before the
	 * type switch, and the voice view and image container are among the parts hidden.
	 */
	private void setGone(ViewHolder holder) {
		holder.tv_talk_text.setVisibility(View.GONE);
		holder.rl_talk_image.setVisibility(View.GONE);
		holder.ib_video_play.setVisibility(View.GONE);
		holder.vv_talk_voice.setVisibility(View.GONE);
		holder.tv_channel_name.setVisibility(View.GONE);
		holder.tv_share_channel.setVisibility(View.GONE);
		holder.iv_right_arrow.setVisibility(View.GONE);
	}

	/**
	 * Holder for body-type 5 tips rows, which contain only one text view.
	 */
	class ViewHolder2 {
		public TextView tvTips;
	}

	/**
	 * Holds every child view a bubble row may use; setGone and the type cases toggle these views
	 * rather than inflating different layouts.
	 */
	class ViewHolder {
		public TextView tv_createtime;
		public ImageView iv_right_arrow;
		public TextView tv_nickname;
		public TextView tv_talk_text;
		public TextView tv_channel_name;
		public TextView tv_share_channel;
		public ImageView iv_avatar;
		public RelativeLayout rl_talk_image;
		public LinearLayout ll_talk_image;
		public ImageView iv_talk_image;
		public ImageButton ib_video_play;
		public VoiceView vv_talk_voice;
	}

}
