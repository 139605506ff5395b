/*
 * Shows the logged-in member's profile header (nickname, avatar, channel and group counts) above a
 * pull-to-refresh list of topics. A two-page ViewPager inside the header switches between released
 * and liked topics, and both fill the same list and adapter. The toLoad methods send requests with
 * this fragment as listener, and requestDidFinished tells them apart by request type, appends
 * topics and works out the page count. currentPage and totalPages are shared by both tabs and
 * reset to 1 on a tab change, a pull-down or a reload broadcast. The broadcasts only post handler
 * messages, so reloads run in handlerHandleMessage, and the receivers registered in
 * initApplicationListenner are unregistered in onDestroy.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseFragment;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.net.SXResponsePageModel;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.member.MemberReleaseChannelAdapter;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupViewPagerAdapter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TopicModel;
import cn.gx189.esurfing.travel.requests.member.GetMemberChannelsRequest;
import cn.gx189.esurfing.travel.requests.member.GetMemberLikeTopicsRequest;
import cn.gx189.esurfing.travel.requests.member.GetMemberReleaseTopicsRequest;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人信息
 * 
 */
public class MemberCenterFragment extends SXBaseFragment implements View.OnClickListener {
	/**
	 * The current item (0 released, 1 liked) decides which request a pull-to-refresh sends.
	 */
	private ViewPager mPager;// 页卡内容
	private List<View> listViews; // Tab页面列表
	private ImageView cursor;// 动画图片
	private View header_view;
	private TextView text_release, text_like, tv_channel_number,
			tv_groups_number;
	private LinearLayout ll_channel;
	private RelativeLayout rl_groups;
	private PullToRefreshListView pullToRefreshListView;

	/**
	 * Inner ListView of pullToRefreshListView; header_view is added as its header, so the header
	 * sits at position 0 above the topics.
	 */
	private ListView releaselistview;
	private RelativeLayout include_title;
	private ImageButton ibt_top_nav_right, ibt_top_nav_left;
	private ImageView iv_headface;
	/**
	 * Used by both tabs and backed by mReleaseBeans, so liked topics also go into that list.
	 */
	private MemberReleaseChannelAdapter releaseAdapter;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private RelativeLayout ll_main;
	/**
	 * The one list both tabs fill; it is cleared whenever currentPage goes back to 1.
	 */
	private List<TopicModel> mReleaseBeans;
	private InputMethodManager imm;

	private int width;
	private Button bt_edit_data;
	private final String SHARED_MAIN = "login";
	private int bmpW;// 动画图片宽度
	/**
	 * Offset that centers the cursor drawable inside one half of the screen; see
	 * initApplicationView for a worked value.
	 */
	private int offset = 0; // 动画图片偏移量
	/**
	 * Last selected tab; besides moving the cursor, it picks the empty-state image in
	 * requestDidFinished.
	 */
	private int currIndex = 0;// 当前页卡编号
	/**
	 * Handler codes for the two broadcasts; code 0 is the "no more data" message.
	 */
	private final int MSG_WHAT_LOGIN_RELOAD = 0x111;
	private final int MSG_WHAT_GROUP_RELOAD = 0x112;
	private ImageView iv_publish;
	private MemberModel loginMember;
	/**
	 * Paging state taken from the last topic response; limit stays 0 until the first one arrives.
	 */
	private int totalSize = 0;
	private int currentPage = 1;
	private int totalPages = 0;
	private int limit = 0;

	@Override
	protected View onCreateRootView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_friend_info,
				null);
	}

	@Override
	protected void initApplicationView() {
		super.initApplicationView();
		header_view = LayoutInflater.from(mContext).inflate(
				R.layout.view_member_center_header, null);
		include_title = (RelativeLayout) rootView
				.findViewById(R.id.include_title);
		rl_groups = (RelativeLayout) header_view
				.findViewById(R.id.rl_groups);
		ll_channel = (LinearLayout) header_view
				.findViewById(R.id.ll_channel);
		ll_main = (RelativeLayout) rootView.findViewById(R.id.ll_main);
		pullToRefreshListView = (PullToRefreshListView) rootView
				.findViewById(R.id.pulltorefreshscroll);
		// BOTH lets a pull-down reload from page 1 and a pull-up fetch the next page.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		ibt_top_nav_right = (ImageButton) rootView
				.findViewById(R.id.ibt_top_nav_right);
		ibt_top_nav_left = (ImageButton) rootView
				.findViewById(R.id.ibt_top_nav_left);
		bt_edit_data = (Button) header_view
				.findViewById(R.id.bt_edit_data);
		iv_headface = (ImageView) header_view
				.findViewById(R.id.iv_headface);
		iv_publish = (ImageView) rootView.findViewById(R.id.iv_publish);
		text_release = (TextView) header_view
				.findViewById(R.id.text_release);
		text_like = (TextView) header_view.findViewById(R.id.text_like);
		tv_channel_number = (TextView) header_view
				.findViewById(R.id.tv_channel_number);
		tv_groups_number = (TextView) header_view
				.findViewById(R.id.tv_groups_number);
		mPager = (ViewPager) header_view.findViewById(R.id.mviewpager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getActivity().getLayoutInflater();
		// Page order matters: index 0 is the released list and index 1 the liked list, matching
		// the labels and onPageSelected.
		listViews.add(mInflater.inflate(
				R.layout.fragment_membercenter_release, null));
		listViews.add(mInflater.inflate(
				R.layout.fragment_membercenter_like, null));
		mPager.setAdapter(new TalkGroupViewPagerAdapter(listViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		cursor = (ImageView) header_view.findViewById(R.id.cursor);
		int screenW = SXUtil.getScreenWidth();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The cursor underline is 2 dp tall and half the screen wide, one half per tab.
		lp.height = Px2Dip.dip2px(mContext, 2);
		lp.width = screenW / 2;
		cursor.setLayoutParams(lp);
		releaselistview = pullToRefreshListView
				.getRefreshableView();
		// The header goes in before initApplicationData sets the adapter; older ListView versions
		// accept header views only before setAdapter.
		releaselistview.addHeaderView(header_view);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.nav_bar).getWidth();
		// Example: screen 720 px and drawable 120 px gives (360 - 120) / 2 = 120, so the matrix
		// shifts the image 120 px to center it in the left half.
		offset = (screenW / 2 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
		// Read from the cache under "KEY_LOGIN_USER"; initApplicationData and onClick call its
		// methods directly, so a cached user must exist.
		loginMember = BaseDataCacheManager.getSharedInstance()
				.getCachedObject("KEY_LOGIN_USER", MemberModel.class);
		imageLoader = ImageLoader.getInstance();
		// Avatars fall back to the default head image on an empty URI or a failed load and are
		// drawn rounded with a 90 dp radius.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.headface_default2x)
				.showImageOnFail(R.drawable.headface_default2x)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 90)))
				.build();
	}

	@Override
	protected void setTopNavLeftButton() {
	}

	@Override
	protected void setupApplicationSkin() {
		ibt_top_nav_right.setVisibility(View.VISIBLE);
		// The left button is hidden, though it still gets a click listener later.
		ibt_top_nav_left.setVisibility(View.GONE);
		ibt_top_nav_right.setImageResource(R.drawable.set_button2x);
		ibt_top_nav_left.setImageResource(R.drawable.flow_faction2x);
		// Tab 0 starts selected, so its label starts blue.
		text_release.setTextColor(getResources().getColor(R.color.blue));
	}

	@Override
	protected void initApplicationData() {
		// Needs loginMember and imageLoader from initApplicationView, so this must run after it.
		setTitle(loginMember.getNickname());
		imageLoader.displayImage(loginMember.getAvatar(), iv_headface,
				options);
		width = SXUtil.getScreenWidth();
		// The adapter wraps this same list, so topics added in requestDidFinished show up after
		// notifyDataSetChanged.
		mReleaseBeans = new ArrayList<TopicModel>();
		toLoadReleaseTopic();
		toLoadGroup();
		releaseAdapter = new MemberReleaseChannelAdapter(mContext,
				mReleaseBeans, ll_main);
		releaselistview.setAdapter(releaseAdapter);
	}

	@Override
	protected void initApplicationListenner() {
		// Tapping a label only changes the page; the page-change listener does the recoloring and
		// loading.
		text_release.setOnClickListener(new MyOnClickListener(0));
		text_like.setOnClickListener(new MyOnClickListener(1));
		bt_edit_data.setOnClickListener(this);
		ibt_top_nav_right.setOnClickListener(this);
		rl_groups.setOnClickListener(this);
		ll_channel.setOnClickListener(this);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Clears the list and resets to page 1 before reloading the counts and the
						// topics of the visible tab.
						mReleaseBeans.clear();
						releaseAdapter.notifyDataSetChanged();
						currentPage = 1;
						toLoadGroup();
						if(mPager.getCurrentItem() == 0){
							toLoadReleaseTopic();
						}else{
							toLoadLikeTopic();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Example: totalPages 3 and currentPage 2 requests page 3; at the last
						// page it only posts message 0, which after 1 s shows a toast and ends the
						// refresh.
						if (totalPages > currentPage) {
							currentPage = currentPage + 1;
							if(mPager.getCurrentItem() == 0){
								toLoadReleaseTopic();
							}else{
								toLoadLikeTopic();
							}
						} else {
							mHandler.sendEmptyMessageDelayed(0, 1000);
						}
					}
				});
		ibt_top_nav_left.setOnClickListener(this);
		// Registered on mContext here and unregistered in onDestroy; the pairs must stay matched,
		// as unregistering a receiver that was never registered throws IllegalArgumentException.
		mContext.registerReceiver(ReloadUserInfo, new IntentFilter(
				"NOTIFICATION_LOGIN_RELOAD"));// 登陆重新加载广播
		mContext.registerReceiver(ReloadGroup, new IntentFilter(
				"NOTIFICATION_TALKGROUP_RELOAD"));
	}

	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(ReloadUserInfo);
		mContext.unregisterReceiver(ReloadGroup);
		super.onDestroy();
	}

	/**
	 * Only posts a message, so the reload work runs in handlerHandleMessage.
	 */
	private BroadcastReceiver ReloadUserInfo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_WHAT_LOGIN_RELOAD);
		}
	};

	private BroadcastReceiver ReloadGroup = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_WHAT_GROUP_RELOAD);
		}
	};

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
		switch (msg.what) {
		// Posted by a pull-up at the last page; it ends the refresh indicator.
		case 0:
			NameToast.show(mContext, "没有更多数据...");
			pullToRefreshListView.onRefreshComplete();
			break;
		case MSG_WHAT_LOGIN_RELOAD:
		// Both broadcasts run the same full reload.
		case MSG_WHAT_GROUP_RELOAD:
			// From the like tab, the page change itself loads the release topics.
			boolean onReleaseTab = mPager.getCurrentItem() == 0;
			// On the like tab, switching here fires onPageSelected, which clears the list and
			// loads page 1; loading here as well would add that page twice.
			mPager.setCurrentItem(0);
			currentPage = 1;
			mReleaseBeans.clear();
			releaseAdapter.notifyDataSetChanged();

			// The user is read from the cache again so the title and avatar show the latest login.
			loginMember = BaseDataCacheManager.getSharedInstance()
					.getCachedObject("KEY_LOGIN_USER", MemberModel.class);
			setTitle(loginMember.getNickname());
			imageLoader.displayImage(loginMember.getAvatar(), iv_headface,
					options);
			toLoadGroup();
			if (onReleaseTab) {
				toLoadReleaseTopic();
			}
			break;
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// Any failed request, including the count request, shows the empty-state image; the error
		// text is shown only when responseResult is not 0.
		if (!requestResult.isResponseSuccess()) {
			if (requestResult.responseResult != 0) {
				requestResult.showErrorMessage(mContext);
			}
			// currIndex 0 shows the nothing-published image and 1 the nothing-liked image.
			if (currIndex == 0) {
				iv_publish.setImageResource(R.drawable.no_publish2x);
			} else if (currIndex == 1) {
				iv_publish.setImageResource(R.drawable.no_like2x);
			}
			iv_publish.setVisibility(View.VISIBLE);
			pullToRefreshListView.onRefreshComplete();
		} else {
			// A successful response hides the empty-state image.
			iv_publish.setVisibility(View.GONE);
			if (request instanceof GetMemberChannelsRequest) {
				JsonObject jsonObject = (JsonObject) requestResult.responseData;
				try {
					// Each field becomes 0 when missing or JSON null; only channels and
					// talk_groups reach the screen, and a parse exception leaves the old text.
					long memberid = jsonObject.get("memberid") != null
							&& !jsonObject.get("memberid").isJsonNull() ? jsonObject
							.get("memberid").getAsLong() : 0L;
					long tgroup = jsonObject.get("talk_groups") != null
							&& !jsonObject.get("talk_groups")
									.isJsonNull() ? jsonObject.get(
							"talk_groups").getAsLong() : 0L;
					long channels = jsonObject.get("channels") != null
							&& !jsonObject.get("channels")
									.isJsonNull() ? jsonObject.get(
							"channels").getAsLong() : 0L;
					long topics = jsonObject.get("topics") != null
							&& !jsonObject.get("topics").isJsonNull() ? jsonObject
							.get("topics").getAsLong() : 0L;
					tv_channel_number.setText(SXStringUtils.toString(channels));
					tv_groups_number.setText(SXStringUtils.toString(tgroup));
				} catch (Exception e) {
				}
			} else if (request instanceof GetMemberReleaseTopicsRequest) {
				@SuppressWarnings("unchecked")
				List<TopicModel> totalList = (List<TopicModel>) requestResult.responseData;
				SXResponsePageModel pageModel = (SXResponsePageModel) requestResult.responseAttachData;
				totalSize = pageModel.getTotal();
				limit = pageModel.getLimit();
				// Rounds the page count up: total 65 and limit 30 gives 2 + 1 = 3 pages, total 60
				// gives 2; a limit of 0 would throw ArithmeticException.
				if (totalSize % limit == 0) {
					totalPages = totalSize / limit;
				} else {
					totalPages = (totalSize / limit) + 1;
				}
				mReleaseBeans.addAll(totalList);
				releaseAdapter.notifyDataSetChanged();
			} else if (request instanceof GetMemberLikeTopicsRequest) {
				@SuppressWarnings("unchecked")
				List<TopicModel> list = (List<TopicModel>) requestResult.responseData;
				SXResponsePageModel pageModel = (SXResponsePageModel) requestResult.responseAttachData;
				totalSize = pageModel.getTotal();
				limit = pageModel.getLimit();
				if (totalSize % limit == 0) {
					totalPages = totalSize / limit;
				} else {
					totalPages = (totalSize / limit) + 1;
				}
				// Liked topics go into the same list as released ones.
				mReleaseBeans.addAll(list);
				releaseAdapter.notifyDataSetChanged();
			}
			// Scrolls to the first item of the page just loaded: page 2 with limit 30 goes to
			// position 30. This also runs after the count request, with the last stored values.
			releaselistview.smoothScrollToPosition((limit) * (currentPage - 1));
			pullToRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * 页卡栏切换监听器
	 * 
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Width of one tab slot, 2 * offset + bmpW; with the numbers above, 120 * 2 + 120 =
			// 360, so the cursor slides from 360 * currIndex to 360 * position.
			int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
			Animation animation = new TranslateAnimation(one * currIndex, one
					* position, 0, 0);
			// currIndex changes only after the start point uses the old value.
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
			// A tab switch resets paging and empties the list before the new tab loads.
			currentPage = 1;
			mReleaseBeans.clear();
			releaseAdapter.notifyDataSetChanged();
			// Tells the adapter which tab its rows belong to.
			releaseAdapter.setHeadFaceType(position);
			switch (position) {
			case 0:
				text_release.setTextColor(getResources().getColor(R.color.blue));
				text_like.setTextColor(getResources().getColor(R.color.black));
				toLoadReleaseTopic();
				break;
			case 1:
				text_release.setTextColor(getResources().getColor(R.color.black));
				text_like.setTextColor(getResources().getColor(R.color.blue));
				toLoadLikeTopic();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibt_top_nav_left:
			Intent stationIntent = new Intent(mContext,
					MemberStationActivity.class);
			startActivity(stationIntent);
			break;
		case R.id.ibt_top_nav_right:
			Intent rightIntent = new Intent(mContext,
					MemberSettingActivity.class);
			startActivity(rightIntent);
			break;
		case R.id.ll_channel:
			Intent channelIntent = new Intent(mContext,
					MemberChannelActivity.class);
			// The member id is passed as a string extra.
			channelIntent.putExtra("memberid", loginMember.getMemberid() + "");
			startActivity(channelIntent);
			break;
		case R.id.rl_groups:
			Intent groupIntent = new Intent(mContext,
					MemberGroupListActivity.class);
			startActivity(groupIntent);
			break;
		case R.id.bt_edit_data:
			Intent editIntent = new Intent(mContext,
					MemberEditorDataActivity.class);
			startActivity(editIntent);
			break;
		}
	}

	/**
	 * 查询频道与群组数量
	 */
	public void toLoadGroup() {
		// Takes no parameters; the reply fills the counts in the GetMemberChannelsRequest branch
		// of requestDidFinished.
		GetMemberChannelsRequest request = new GetMemberChannelsRequest();
		request.setupWithListener(this).execute();
	}

	public void toLoadReleaseTopic() {
		GetMemberReleaseTopicsRequest request = new GetMemberReleaseTopicsRequest();
		Map<String, String> params = new HashMap<String, String>();
		params.put("displaytype", "1");
		// Asks for currentPage with a fixed page size of 30; totalPages is worked out from the
		// limit the server returns.
		params.put("page", SXStringUtils.toString(currentPage));
		params.put("limit", SXStringUtils.toString(30));
		request.setupWithListener(this, params).execute();
	}

	public void toLoadLikeTopic() {
		// Same parameters as the released request; only the request type lets requestDidFinished
		// tell the replies apart.
		GetMemberLikeTopicsRequest request = new GetMemberLikeTopicsRequest();
		Map<String, String> params = new HashMap<String, String>();
		params.put("displaytype", "1");
		params.put("page", SXStringUtils.toString(currentPage));
		params.put("limit", SXStringUtils.toString(30));
		request.setupWithListener(this, params).execute();
	}

	/**
	 * 头标点击监听
	 * 
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page this label selects: 0 released, 1 liked.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};
}
