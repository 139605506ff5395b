/*
 * Binds a list of TopicModel items to the rows of a channel feed: avatar, nickname, relative time,
 * text, an optional cover image or video thumbnail, and the browse and like counts. getView reuses
 * rows through ViewHolder and re-attaches click handlers tied to the current row's model. Those
 * handlers and the row binding start requests for liking, unliking, deleting and recording a view.
 * Each request reports back to this adapter as its listener, and requestDidFinished then updates
 * the same TopicModel in place, or removes it from the shared list, and refreshes the list. The
 * logged-in member is read from the cache once, in the constructor, and decides which actions each
 * row offers.
 */
package cn.gx189.esurfing.travel.adapters.channel;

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
 * 频道话题适配器
 */
public class ChannelTopicAdapter extends BaseAdapter implements SXBaseDataRequest.SXBaseDataRequestListener {
	/**
	 * Compared against model.getType() in getView and in the photo click handler to choose between
	 * plain text, first-image cover and video thumbnail layouts.
	 */
	public final byte TOPIC_TYPE_TEXT = 0;// 文本
	public final byte TOPIC_TYPE_PICTURE = 1;// 图片
	public final byte TOPIC_TYPE_VIDEO = 2;// 视频

	
	private Context mContext;
	/**
	 * The caller's list itself, not a copy made here; a successful delete removes items from it
	 * directly.
	 */
	private List<TopicModel> mBeans;
	private MemberModel loginMember;
	
	//popupwindow
	private ChannelSharePopupwindow popupwindow;
	/**
	 * Parent view that the share and report popups anchor to at the bottom centre of the screen.
	 */
	private RelativeLayout rl_channel_main;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private DisplayImageOptions headOptions;
	private ImageLoaderConfiguration config;
	/**
	 * Screen width in pixels, used as both sides of the square photo area in each row.
	 */
	private int width;
	
	public ChannelTopicAdapter(Context context,List<TopicModel> topicBeans,RelativeLayout rl_channel_main) {
		this.mContext = context;
		this.mBeans = topicBeans;
		this.rl_channel_main = rl_channel_main;
		
		// Read only here, so a login or logout after the adapter is built is not seen by its rows.
		// A null member, or one whose memberid is 0 or less, is treated as a guest by every check
		// below.
		loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER",MemberModel.class);
		
		initImagerLoader();
		width = SXUtil.getScreenWidth();
		// Sets up the sharing library so the share popup opened from a row can work.
		ShareSDK.initSDK(context);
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
		// The position doubles as the id, so ids shift whenever a deleted topic is removed from
		// the list.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TopicModel model = getItem(position);
		// Built fresh for each bind and shared by every request this row starts, each sending the
		// topic id as a string.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("topicid", SXStringUtils.toString(model.getTopicid()));
		
		final ViewHolder holder;
		// Only a newly inflated row looks up its views and sizes its photo; a recycled row takes
		// the holder stored in its tag and keeps that sizing.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_channel_release, null);
			holder = new ViewHolder();
			holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.iv_browse = (ImageView) convertView.findViewById(R.id.iv_browse);
			holder.iv_collection = (ImageView) convertView.findViewById(R.id.iv_collection);
			holder.bt_share = (ImageButton) convertView.findViewById(R.id.bt_share);
			holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.iv_video = (ImageView) convertView.findViewById(R.id.iv_video);
			holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
			holder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_browse = (TextView) convertView.findViewById(R.id.tv_browse);
			holder.tv_collection = (TextView) convertView.findViewById(R.id.tv_collection);
			holder.ll_collection = (LinearLayout) convertView.findViewById(R.id.ll_collection);
			holder.ll_visible = (LinearLayout) convertView.findViewById(R.id.ll_visible);
			holder.ll_like = (LinearLayout) convertView.findViewById(R.id.ll_like);
			holder.ll_session = (LinearLayout) convertView.findViewById(R.id.ll_session);
			holder.iv_like = (ImageView) convertView.findViewById(R.id.iv_like);
			holder.iv_session = (ImageView) convertView.findViewById(R.id.iv_session);
			holder.iv_channel_report = (ImageView) convertView.findViewById(R.id.iv_channel_report);
		    // Forces the photo to a width-by-width square, e.g. 1080 × 1080 on a screen 1080
		    // pixels wide.
		    ViewGroup.LayoutParams photoParams = holder.iv_photo.getLayoutParams();
			 photoParams.width = width;
			 photoParams.height = width;
			 holder.iv_photo.setLayoutParams(photoParams);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// createtime is multiplied by 1000 to match currentTimeMillis, e.g. 1500 becomes 1500000
		// ms before the difference is formatted.
		holder.tv_time.setText(DateUtil.getFriendlyTimeDiff(model.getCreatetime()*1000L, System.currentTimeMillis()));
		if (model.getIsdig() == 1) {//已点赞
			holder.iv_like.setImageResource(R.drawable.red_heart2x);
		}else{//未点赞
			holder.iv_like.setImageResource(R.drawable.like_normal2x);
		}
		
		// 说话有两个按钮，一个是说话按钮，一个是叉按钮。判断：未登陆的时候是话按钮 ；登陆---其他人的话题是话按钮，自己的话题是叉按钮
		if (loginMember != null && loginMember.memberid > 0) { // 已登录
			// Only a logged-in author sees the delete icon on their own topic; the ll_session
			// handler below makes the same split between chat and delete.
			if (loginMember.getMemberid() == model.getMemberid()) {// 是自己的话题
				holder.iv_session.setImageResource(R.drawable.delete_button2x);// 显示叉按钮
			} else {
				holder.iv_session.setImageResource(R.drawable.blue_talk2x);// 显示说话按钮
			}
		} else {
			holder.iv_session.setImageResource(R.drawable.blue_talk2x);// 说话按钮
		}
		
		// 加载图片
		imageLoader.displayImage("", holder.iv_photo, options);
		if (model.getType() == TOPIC_TYPE_TEXT) {
			holder.iv_photo.setVisibility(View.GONE);
			holder.iv_video.setVisibility(View.GONE);
			holder.tv_text.setText(model.getBody());
		} else if (model.getType() == TOPIC_TYPE_PICTURE) {
			Gson gson = new Gson();
			// The body is JSON here, and only the first entry of images is shown, so the list must
			// hold at least one item.
			final TopicImagesBeans beans = gson.fromJson(model.getBody(), TopicImagesBeans.class);
			holder.iv_photo.setVisibility(View.VISIBLE);
			holder.iv_video.setVisibility(View.GONE);
			imageLoader.displayImage(beans.images.get(0).getCover(), holder.iv_photo, options);
			holder.tv_text.setText(beans.getText());
		} else if (model.getType() == TOPIC_TYPE_VIDEO) {
			Gson gson = new Gson();
			final TopicVideosBeans beans = gson.fromJson(model.getBody(), TopicVideosBeans.class);
			holder.iv_photo.setVisibility(View.VISIBLE);
			holder.iv_video.setVisibility(View.VISIBLE);
			imageLoader.displayImage(beans.videos.get(0).getImg_url(), holder.iv_photo, options);
			holder.tv_text.setText(beans.getText());
			// Attached only on video rows; on other rows iv_video is GONE, so a listener left from
			// a recycled video row cannot be tapped.
			holder.iv_video.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,TopicVideoActivity.class);
					intent.putExtra("url", beans.videos.get(0).getUrl());
					intent.putExtra("title", "视频播放");
					mContext.startActivity(intent);
					
				}
			});
		}
		
		//查看会员资料
		holder.iv_head.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping your own avatar does nothing; guests and other members' avatars open the
				// profile screen.
				if (loginMember!=null&&loginMember.memberid>0) {
					if (loginMember.memberid!=model.getMemberid()) {
						// 查看他人会员资料
						Intent otherMember = new Intent(mContext,OthersMemberInfoActivity.class);
						otherMember.putExtra("memberid", SXStringUtils.toString(model.getMemberid()));
						otherMember.putExtra("nickname", SXStringUtils.toString(model.getNickname()));
						mContext.startActivity(otherMember);
					}
				}else{//游客
					// 查看他人会员资料
					Intent otherMember = new Intent(mContext,OthersMemberInfoActivity.class);
					otherMember.putExtra("memberid", SXStringUtils.toString(model.getMemberid()));
					otherMember.putExtra("nickname", SXStringUtils.toString(model.getNickname()));
					mContext.startActivity(otherMember);
				}
			}
		});
		
		holder.tv_nickname.setText(model.getNickname());
		holder.tv_browse.setText(SXStringUtils.toString(model.getViews()));
		holder.tv_collection.setText(SXStringUtils.toString(model.getDigs()));
		
		//点赞（赞）
		holder.ll_like.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The icon and count are not changed here; they flip only when requestDidFinished
				// sees a successful response and the list is redrawn.
				if (loginMember!= null && loginMember.memberid > 0) {
					if (model.getIsdig() == 1) {// 取消点赞
						final RemoveLikesTopicRequest request = new RemoveLikesTopicRequest();
						request.setupWithListener(ChannelTopicAdapter.this, model, params).execute();
					} else {// 未点赞
						final AddLikesTopicRequest request = new AddLikesTopicRequest();
						request.setupWithListener(ChannelTopicAdapter.this, model, params).execute();
					}
				} else {
					mContext.startActivity(new Intent(mContext,LoginActivity.class));
				}
			}
		});
		//点击图片全屏显示
		holder.iv_photo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ImageScaleActivity.class);
				Gson gson = new Gson();
				// Text rows hide the photo, so they never reach here.
				if (model.getType() == TOPIC_TYPE_PICTURE) {
					TopicImagesBeans imagesBeans = gson.fromJson(model.getBody(), TopicImagesBeans.class);
					intent.putExtra("url", imagesBeans.images.get(0).getUrl());
				} else if (model.getType() == TOPIC_TYPE_VIDEO) {// 视频
					TopicVideosBeans videosBeans = gson.fromJson(model.getBody(), TopicVideosBeans.class);
					intent.putExtra("url", videosBeans.videos.get(0).getImg_url());
				}
				
				// The channel id is sent whichever branch set the url.
				intent.putExtra("channelid",SXStringUtils.toString(model.getChannelid()));
				mContext.startActivity(intent);
			}
		});
		//点击分享
		holder.bt_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guests get no response from the share button.
				if (loginMember!=null&&loginMember.memberid>0) {
					popupwindow = new ChannelSharePopupwindow(mContext, model);
					popupwindow.showAtLocation(rl_channel_main, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		});
		//点击举报
		holder.iv_channel_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reporting has no login check, and each tap builds a new popup.
				ChannelReportPopupwindow reportpopupwindow = new ChannelReportPopupwindow(mContext, model);
				reportpopupwindow.showAtLocation(rl_channel_main, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		//点击去查看浏览列表
		holder.ll_visible.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both the browse and the collection areas open the same screen with the same
				// topic id.
				Intent intent = new Intent(mContext,ChannelBrowseAndCollectionActivity.class);
				intent.putExtra("topicid", SXStringUtils.toString(model.getTopicid()));
				mContext.startActivity(intent);
			}
		});
		//点击去查看收藏列表
		holder.ll_collection.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ChannelBrowseAndCollectionActivity.class);
				intent.putExtra("topicid", SXStringUtils.toString(model.getTopicid()));
				mContext.startActivity(intent);
			}
		});
		//点击说话
		holder.ll_session.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (loginMember != null && loginMember.memberid > 0) {
					if (loginMember.getMemberid() != model.getMemberid()) {// 不是自己的话题，直接进去聊天
						Intent session = new Intent(mContext, OneToOneActivity.class);
				    	// memberid is passed in its numeric type rather than as a string like the
				    	// other extras, so the chat screen must read it with the matching getter.
				    	session.putExtra("memberid", model.getMemberid());
						mContext.startActivity(session);
					} else {// 是自己的话题，提示要不要删除
						// The dialog cannot be cancelled by back or an outside tap, so one of its
						// two buttons must close it.
						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
						AlertDialog alertDialog = dialog.setTitle("删除话题").setCancelable(false).
							setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
										//删除话题
										RemoveTopicRequest removeTopicRequest = new RemoveTopicRequest();
										removeTopicRequest.setupWithListener(ChannelTopicAdapter.this, model, params).execute();
									}
							}).
							setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
						}).create();
						alertDialog.show();
					}
				}else {
					mContext.startActivity(new Intent(mContext,LoginActivity.class));
				}
			}
		});
		// Avatars use headOptions: rounded corners and a default face when the url is empty or
		// fails.
		imageLoader.displayImage(model.getAvatar(), holder.iv_head, headOptions);
		// 是否浏览过
		if (model.getHasview() == 0) {
			// Sent only while hasview is 0; the next line sets it to 1 whether or not this request
			// succeeds, so rebinding the same model never resends it.
			final AddBrowseTopicRequest request = new AddBrowseTopicRequest();
			request.setupWithListener(this, model, params).execute();
		}
		model.setHasview(1);
		return convertView;
	}
	/**
	 * Start and progress callbacks need no action; only requestDidFinished updates state.
	 */
	@Override
	public void requestDidStarted(final SXBaseDataRequest request) {
		
	}
	@Override
	public void sendProgressChanged(final SXBaseDataRequest request, final double progress) {
		
	}

	@Override
	public void downloadProgressChanged(final SXBaseDataRequest request, final double progress) {
		
	}

	@Override
	public void requestDidFinished(final SXBaseDataRequest request, final SXRequestResult requestResult) {
		// On failure the error is shown and the model is left untouched, so the like icon and
		// counts keep their old values.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
			return;
		}
		// The cast relies on each request here being set up with its row's TopicModel, as every
		// setupWithListener call in getView does.
		final TopicModel topicModel = (TopicModel) request.userInfo;
		
		if (request instanceof AddLikesTopicRequest) {
			topicModel.setIsdig(1);//点赞
			// E.g. digs 4 becomes 5 and isdig 1, and notifyDataSetChanged rebinds the row with the
			// red heart.
			topicModel.setDigs(topicModel.getDigs() + 1);
			notifyDataSetChanged();
		} else if (request instanceof RemoveLikesTopicRequest) {
			topicModel.setIsdig(0);//取消点赞
			topicModel.setDigs(topicModel.getDigs() - 1);
			notifyDataSetChanged();
		} else if (request instanceof AddBrowseTopicRequest) {
			// The list is not refreshed here, so the new view count appears the next time this row
			// is bound.
			topicModel.setViews(topicModel.getViews() + 1);
		} else if (request instanceof RemoveTopicRequest) {
			NameToast.show(mContext, "删除话题成功");
			// Removes by object from the caller's own list, and the refresh drops the row.
			mBeans.remove(topicModel);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * imagerloader初始化
	 */
	public void initImagerLoader() {

		// The loader is a process-wide singleton, so the configuration given to it below is shared
		// with every other user of it.
		imageLoader = ImageLoader.getInstance();
		// Cover images fall back to a default picture for an empty or failing url, are cached in
		// memory, and are decoded as RGB_565 to halve memory use compared with ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.channel_topic_vover_default2x)
				.showImageOnFail(R.drawable.channel_topic_vover_default2x)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new SimpleBitmapDisplayer()).build();
		
		// Avatars turn off disk caching, keeping them in memory only, and draw with rounded
		// corners of radius 90.
		headOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.headface_default2x)
		.showImageOnFail(R.drawable.headface_default2x)
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.displayer(new RoundedBitmapDisplayer(90))
		.build();
		// Three loader threads, weakly held memory cache, one size per image in memory, MD5-named
		// disk files, a disk cap of 52428800 bytes (50 × 1024 × 1024), and newest requests first
		// so rows just scrolled into view load before older ones.
		config = new ImageLoaderConfiguration.Builder(mContext).threadPriority(3)
						.threadPoolSize(3)
						.memoryCache(
								new WeakMemoryCache())
						.denyCacheImageMultipleSizesInMemory()
						.diskCacheFileNameGenerator(new Md5FileNameGenerator())
						.diskCacheSize(52428800)
						.tasksProcessingOrder(QueueProcessingType.LIFO)
						.build();
		imageLoader.init(config);
	}
	
	/**
	 * Holds a row's child views so recycled rows skip findViewById; one is created per inflated
	 * row and stored in its tag.
	 */
	private class ViewHolder {
		ImageView iv_head;			//头像
		ImageView iv_photo;			//图片上线图
		ImageView iv_video;			//视频按钮
		ImageView iv_browse;		//浏览眼睛
		ImageView iv_collection;	//收藏
		ImageView iv_like;			//点赞
		ImageView iv_session;		//说话
		ImageButton bt_share;			//分享
		ImageView iv_channel_report;	//举报
		
		TextView tv_text;			//文字说明
		TextView tv_nickname;		//网名
		TextView tv_time;			//时间
		TextView tv_browse;			//浏览数
		TextView tv_collection;		//收藏数
		
		LinearLayout ll_visible;	//点击去看浏览列表
		LinearLayout ll_collection;	//点击去看收藏列表
		LinearLayout ll_session;	//点击说话
		LinearLayout ll_like;		//点击点赞
	}
}
