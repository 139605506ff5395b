/*
 * Renders a member's topic feed as list rows and sends the topic actions those rows trigger: like,
 * unlike, view counting and deletion. getView builds or reuses a row, fills it from one TopicModel
 * and attaches click handlers. The handlers open other screens or start requests with this adapter
 * as their listener. requestDidFinished gets the same TopicModel back, updates its counters or
 * removes it from the shared list, then redraws. The field type changes how the avatar is drawn
 * and where tapping it leads. The login user is read once, when the adapter is built.
 */
package cn.gx189.esurfing.travel.adapters.member;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.DateUtil;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelBrowseAndCollectionActivity;
import cn.gx189.esurfing.travel.controllers.common.ImageScaleActivity;
import cn.gx189.esurfing.travel.controllers.common.TopicVideoActivity;
import cn.gx189.esurfing.travel.controllers.member.OthersMemberInfoActivity;
import cn.gx189.esurfing.travel.controllers.talk.OneToOneActivity;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TopicImagesBeans;
import cn.gx189.esurfing.travel.model.TopicModel;
import cn.gx189.esurfing.travel.model.TopicVideosBeans;
import cn.gx189.esurfing.travel.requests.topic.AddBrowseTopicRequest;
import cn.gx189.esurfing.travel.requests.topic.AddLikesTopicRequest;
import cn.gx189.esurfing.travel.requests.topic.RemoveLikesTopicRequest;
import cn.gx189.esurfing.travel.requests.topic.RemoveTopicRequest;
import cn.gx189.esurfing.travel.view.ChannelReportPopupwindow;
import cn.gx189.esurfing.travel.view.ChannelSharePopupwindow;
import cn.sharesdk.framework.ShareSDK;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the list adapter and the listener for every request its rows start, so each
 * request's result comes back to requestDidFinished.
 */
public class MemberReleaseChannelAdapter extends BaseAdapter implements SXBaseDataRequest.SXBaseDataRequestListener {

	private Context mContext;

	/**
	 * Shared with the caller, not copied: removals in requestDidFinished change the caller's list
	 * as well.
	 */
	private List<TopicModel> mBeans;

	private ImageLoader imageLoader;
	private ImageLoaderConfiguration config;

	/**
	 * options is for topic pictures, headOptions0 for square channel covers (type 0) and
	 * headOptions1 for round member avatars (type 1).
	 */
	private DisplayImageOptions options, headOptions0, headOptions1;

	/**
	 * Values compared against TopicModel.getType(); a topic whose type matches none of them keeps
	 * only its common fields and handlers.
	 */
	public final byte TOPIC_TYPE_TEXT = 0;
	public final byte TOPIC_TYPE_PICTURE = 1;
	public final byte TOPIC_TYPE_VIDEO = 2;

	private int width;

	/**
	 * Read once in the constructor; a login after the adapter is built is not seen until a new
	 * adapter is made.
	 */
	private MemberModel loginMember;

	/**
	 * Anchor view that the share and report popups are shown against.
	 */
	private RelativeLayout ll_channel_main;

	/**
	 * Set by setHeadFaceType: 0 shows a channel cover that opens ChannelActivity, 1 shows a round
	 * member avatar that opens OthersMemberInfoActivity, and any other value loads no avatar and
	 * gives the head no action.
	 */
	private int type = 0;

	private ChannelSharePopupwindow popupwindow;

	public MemberReleaseChannelAdapter(Context context, List<TopicModel> beans,
			RelativeLayout rl) {
		super();
		this.mContext = context;
		this.mBeans = beans;
		this.ll_channel_main = rl;
		// Must run after mContext is set, because the loader configuration is built from mContext.
		this.initImagerLoader();
		width = SXUtil.getScreenWidth();
		loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject(
				"KEY_LOGIN_USER", MemberModel.class);

		// Sets up ShareSDK here, before any share popup can be created from a row.
		ShareSDK.initSDK(mContext);
	}

	@Override
	public int getCount() {
		return mBeans.size();
	}

	@Override
	public TopicModel getItem(int position) {
		return mBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change when items are removed from mBeans.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TopicModel model = getItem(position);
		// One map per row, holding only the topic id; every request this row starts sends this
		// same map.
		final Map<String, String> map = new HashMap<String, String>();
		map.put("topicid", SXStringUtils.toString(model.getTopicid()));

		ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view; the ViewHolder keeps the
		// findViewById results in the view's tag so reused rows skip the lookups.
		if (convertView == null) {
			convertView = View
					.inflate(mContext, R.layout.item_channel_release, null);
			viewHolder = new ViewHolder();
			viewHolder.iv_head = (ImageView) convertView
					.findViewById(R.id.iv_head);
			viewHolder.iv_browse = (ImageView) convertView
					.findViewById(R.id.iv_browse);
			viewHolder.iv_collection = (ImageView) convertView
					.findViewById(R.id.iv_collection);
			viewHolder.bt_share = (ImageButton) convertView
					.findViewById(R.id.bt_share);
			viewHolder.iv_photo = (ImageView) convertView
					.findViewById(R.id.iv_photo);
			viewHolder.iv_video = (ImageView) convertView
					.findViewById(R.id.iv_video);
			viewHolder.tv_text = (TextView) convertView
					.findViewById(R.id.tv_text);
			viewHolder.tv_nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			viewHolder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.tv_browse = (TextView) convertView
					.findViewById(R.id.tv_browse);
			viewHolder.tv_collection = (TextView) convertView
					.findViewById(R.id.tv_collection);
			viewHolder.ll_collection = (LinearLayout) convertView
					.findViewById(R.id.ll_collection);
			viewHolder.ll_visible = (LinearLayout) convertView
					.findViewById(R.id.ll_visible);
			viewHolder.ll_like = (LinearLayout) convertView
					.findViewById(R.id.ll_like);
			viewHolder.ll_session = (LinearLayout) convertView
					.findViewById(R.id.ll_session);
			viewHolder.iv_like = (ImageView) convertView
					.findViewById(R.id.iv_like);
			viewHolder.iv_session = (ImageView) convertView
					.findViewById(R.id.iv_session);
			viewHolder.iv_channel_report = (ImageView) convertView
					.findViewById(R.id.iv_channel_report);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams layoutParams = viewHolder.iv_photo
				.getLayoutParams();
		// Makes the picture square at full screen width, for example 1080 × 1080 on a screen 1080
		// pixels wide.
		layoutParams.width = width;
		layoutParams.height = width;
		viewHolder.iv_photo.setLayoutParams(layoutParams);

		// Creation time is in seconds; the 1000L makes the multiplication use long, because
		// 1,500,000,000 × 1000 is too large for an int.
		viewHolder.tv_time.setText(DateUtil.getFriendlyTimeDiff(
				model.getCreatetime() * 1000L, System.currentTimeMillis()));

		if (model.getIsdig() == 1) {
			viewHolder.iv_like.setImageResource(R.drawable.red_heart2x);
		} else {
			viewHolder.iv_like.setImageResource(R.drawable.like_normal2x);
		}

		// Your own topic shows a delete icon in the session slot and anyone else's shows a chat
		// icon; the ll_session handler below uses the same test to choose its action.
		if (loginMember != null && loginMember.memberid > 0) {
			if (loginMember.getMemberid() == model.getMemberid()) {
				viewHolder.iv_session.setImageResource(R.drawable.delete_button2x);
			} else {
				viewHolder.iv_session.setImageResource(R.drawable.blue_talk2x);
			}
		} else {
			viewHolder.iv_session.setImageResource(R.drawable.blue_talk2x);
		}

		imageLoader.displayImage("", viewHolder.iv_photo, options);

		if (model.getType() == TOPIC_TYPE_TEXT) {
			viewHolder.iv_video.setVisibility(View.GONE);
			viewHolder.iv_photo.setVisibility(View.GONE);
			viewHolder.tv_text.setText(model.getBody());
		} else if (model.getType() == TOPIC_TYPE_PICTURE) {
			// The body of a picture topic is JSON; only the first entry of images is shown and
			// opened.
			Gson gson = new Gson();
			final TopicImagesBeans beans = gson.fromJson(model.getBody(),
					TopicImagesBeans.class);
			viewHolder.iv_photo.setVisibility(View.VISIBLE);
			viewHolder.iv_video.setVisibility(View.GONE);
			// Handlers are set again on every bind so a recycled row acts on its current model,
			// which each handler holds as a final variable.
			viewHolder.iv_photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							ImageScaleActivity.class);
					intent.putExtra("url", beans.images.get(0).getUrl());
					intent.putExtra("channelid",
							SXStringUtils.toString(model.getChannelid()));
					mContext.startActivity(intent);

				}
			});

			imageLoader.displayImage(beans.images.get(0).getCover(),
					viewHolder.iv_photo, options);
			viewHolder.tv_text.setText(beans.getText());
		} else if (model.getType() == TOPIC_TYPE_VIDEO) {
			// The body of a video topic is JSON; its first video's thumbnail fills iv_photo and
			// iv_video opens the video's url in TopicVideoActivity.
			Gson gson = new Gson();
			final TopicVideosBeans beans = gson.fromJson(model.getBody(),
					TopicVideosBeans.class);
			imageLoader.displayImage(beans.videos.get(0).getImg_url(),
					viewHolder.iv_photo, options);
			viewHolder.iv_photo.setVisibility(View.VISIBLE);
			viewHolder.tv_text.setText(beans.getText());
			viewHolder.iv_photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							ImageScaleActivity.class);
					intent.putExtra("url", beans.videos.get(0).getImg_url());
					intent.putExtra("channelid",
							SXStringUtils.toString(model.getChannelid()));
					mContext.startActivity(intent);

				}
			});
			viewHolder.iv_video.setVisibility(View.VISIBLE);
			viewHolder.iv_video.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent videoIntent = new Intent(mContext,
							TopicVideoActivity.class);
					videoIntent.putExtra("url", beans.videos.get(0).getUrl());
					mContext.startActivity(videoIntent);
				}
			});

		}

		viewHolder.iv_head.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type == 0) {
					// 频道顶部
					Intent intent = new Intent(mContext, ChannelActivity.class);
					intent.putExtra("channelid",
							SXStringUtils.toString(model.getChannelid()));
					intent.putExtra("name", model.getNickname());
					mContext.startActivity(intent);
				} else if (type == 1) {
					// 用户发布的频道，跳转至他人中心
					Intent intent = new Intent(mContext,
							OthersMemberInfoActivity.class);
					intent.putExtra("memberid",
							SXStringUtils.toString(model.getMemberid()));
					intent.putExtra("nickname",
							SXStringUtils.toString(model.getNickname()));
					mContext.startActivity(intent);
				}
			}
		});

		viewHolder.tv_nickname.setText(model.getNickname());

		viewHolder.tv_browse
				.setText(SXStringUtils.toString(model.getViews()));
		viewHolder.tv_collection.setText(SXStringUtils
				.toString(model.getDigs()));

		// isdig at tap time picks add or remove; the counters change only when the request
		// succeeds, in requestDidFinished.
		viewHolder.ll_like.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (loginMember != null && loginMember.memberid > 0) {
					if (model.getIsdig() == 1) {
						// 取消点赞
						RemoveLikesTopicRequest request = new RemoveLikesTopicRequest();
						request.setupWithListener(
								MemberReleaseChannelAdapter.this, model, map)
								.execute();
					} else {
						AddLikesTopicRequest request = new AddLikesTopicRequest();
						request.setupWithListener(
								MemberReleaseChannelAdapter.this, model, map)
								.execute();
					}

				} else {
					// A user who is not logged in is sent to the login screen instead of starting
					// a request.
					mContext.startActivity(new Intent(mContext,
							LoginActivity.class));
				}
			}
		});

		viewHolder.bt_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A user who is not logged in gets no response to the share tap, with no redirect
				// to login.
				if (loginMember != null && loginMember.memberid > 0) {
					popupwindow = new ChannelSharePopupwindow(mContext, model);
					popupwindow.showAtLocation(ll_channel_main,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		});

		viewHolder.iv_channel_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ChannelReportPopupwindow reportPopupwindow = new ChannelReportPopupwindow(
						mContext, model);
				reportPopupwindow.showAtLocation(ll_channel_main,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		viewHolder.ll_visible.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent visibleIntent = new Intent(mContext,
						ChannelBrowseAndCollectionActivity.class);
				visibleIntent.putExtra("topicid",
						SXStringUtils.toString(model.getTopicid()));
				mContext.startActivity(visibleIntent);
			}
		});

		viewHolder.ll_collection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent collectionIntent = new Intent(mContext,
						ChannelBrowseAndCollectionActivity.class);
				collectionIntent.putExtra("topicid",
						SXStringUtils.toString(model.getTopicid()));
				mContext.startActivity(collectionIntent);
			}
		});

		viewHolder.ll_session.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loginMember != null && loginMember.memberid > 0) {
					// The same login and owner test that chose the icon above: someone else's
					// topic opens a one-to-one chat with its author, and your own asks for
					// confirmation before deleting.
					if (loginMember.getMemberid() != model.getMemberid()) {
						
						
						Intent intent = new Intent(mContext,
								OneToOneActivity.class);
						intent.putExtra("memberid", model.getMemberid());
						mContext.startActivity(intent);

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle("删除话题")
								.setCancelable(false)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												RemoveTopicRequest request = new RemoveTopicRequest();
												// The topic is removed from the list only when this
												// request reports success.
												request.setupWithListener(
														MemberReleaseChannelAdapter.this,
														model, map).execute();
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				} else {
					mContext.startActivity(new Intent(mContext,
							LoginActivity.class));
				}
			}
		});

		// The avatar is drawn here, after the handlers are set, using the display options for the
		// current type.
		if (type == 0) {
			viewHolder.iv_head.setScaleType(ScaleType.CENTER_CROP);
			imageLoader.displayImage(model.getAvatar(), viewHolder.iv_head,headOptions0);
		} else if (type == 1) {
			imageLoader.displayImage(model.getAvatar(),
					viewHolder.iv_head, headOptions1);
		}

		// The view count is sent once per model: hasview goes to 1 right away, before the request
		// answers, so scrolling back to the row does not send it again.
		if (model.getHasview() == 0) {
			AddBrowseTopicRequest request = new AddBrowseTopicRequest();
			request.setupWithListener(MemberReleaseChannelAdapter.this, model,
					map).execute();
		}
		model.setHasview(1);
		return convertView;
	}

	@Override
	public void requestDidStarted(SXBaseDataRequest dataRequest) {

	}

	@Override
	public void sendProgressChanged(SXBaseDataRequest dataRequest, double value) {

	}

	@Override
	public void downloadProgressChanged(SXBaseDataRequest dataRequest,
			double value) {

	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		// A failed request only shows its error; the model and list stay unchanged.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			// Each request got its row's TopicModel in setupWithListener and returns it in
			// userInfo; the request's class decides how that model is updated.
			final TopicModel model = (TopicModel) request.userInfo;
			if (request instanceof AddLikesTopicRequest) {
				model.setIsdig(1);
				model.setDigs(model.getDigs() + 1);
				this.notifyDataSetChanged();
			} else if (request instanceof RemoveLikesTopicRequest) {
				// With type 1, unliking also takes the topic out of the list.
				if (type == 1) {
					mBeans.remove(model);
				}
				model.setIsdig(0);
				model.setDigs(model.getDigs() - 1);
				this.notifyDataSetChanged();
			} else if (request instanceof AddBrowseTopicRequest) {
				// The view count is updated without notifyDataSetChanged, so the new number
				// appears the next time the row is drawn.
				model.setViews(model.getViews() + 1);
			} else if (request instanceof RemoveTopicRequest) {
				NameToast.show(mContext, "删除话题成功");
				// Removes the object by equality from the list shared with the caller, then
				// redraws so the row disappears.
				mBeans.remove(model);
				this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Call this before the list is drawn, or call notifyDataSetChanged after it, because the
	 * avatar style and the head click action are read during each getView.
	 */
	public void setHeadFaceType(int typeValue) {
		this.type = typeValue;
	}

	public void initImagerLoader() {
		// ImageLoader is one shared instance for the whole process; the options built below apply
		// only to displayImage calls made with them.
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.channel_topic_vover_default2x)
				.showImageOnFail(R.drawable.channel_topic_vover_default2x).cacheInMemory(true).cacheOnDisc(true)
				.displayer(new SimpleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// Same settings as options except for the placeholder, which is a channel cover drawable.
		headOptions0 = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.channelcovernomal)
				.showImageOnFail(R.drawable.channelcovernomal).cacheInMemory(true).cacheOnDisc(true)
				.displayer(new SimpleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// RoundedBitmapDisplayer(90) rounds the avatar corners with a radius of 90 pixels.
		headOptions1 = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.headface_default2x)
				.showImageOnFail(R.drawable.headface_default2x).cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(90))
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		// Three threads at priority NORM_PRIORITY − 2 = 3, a disk cache of 50 × 1024 × 1024 =
		// 52,428,800 bytes and LIFO order, so the images asked for last (the rows now on screen)
		// load first.
		config = new ImageLoaderConfiguration.Builder(mContext)
				.threadPriority(Thread.NORM_PRIORITY - 2).threadPoolSize(3)
				.memoryCache(new WeakMemoryCache()).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		imageLoader.init(config);
	}

	/**
	 * Views of one row, looked up once at inflation and reused while that view is recycled.
	 */
	private class ViewHolder {
		ImageButton bt_share;
		ImageView iv_head, iv_browse, iv_collection, iv_photo, iv_video, iv_like, iv_session, iv_channel_report;
		TextView tv_text, tv_nickname, tv_time, tv_browse, tv_collection;
		LinearLayout ll_collection, ll_visible, ll_like, ll_session;
	}
}
