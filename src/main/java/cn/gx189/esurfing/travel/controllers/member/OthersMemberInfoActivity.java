/*
 * Shows another member's profile, identified by the "memberid" string extra of the launching
 * Intent. A pull-to-refresh list carries a header with the avatar, a message button and a two-tab
 * pager, and below it the topics that member released (tab 0) or liked (tab 1). The load methods
 * send requests with this activity as listener, and requestDidFinished sorts each reply by its
 * request type, appending topic pages to mBeans, the list the adapter shows. currentPage, limit
 * and totalPages are shared by the refresh listener, the page listener and the reply handler to
 * drive paging; changing tab or pulling down clears the list and restarts at page 1.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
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
import cn.com.altalix.android.controller.SXBaseActivity;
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
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import cn.gx189.esurfing.travel.controllers.talk.OneToOneActivity;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TopicModel;
import cn.gx189.esurfing.travel.requests.member.GetMemberLikeTopicsRequest;
import cn.gx189.esurfing.travel.requests.member.GetMemberReleaseTopicsRequest;
import cn.gx189.esurfing.travel.requests.member.GetUserInfoRequest;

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

public class OthersMemberInfoActivity extends SXBaseActivity {
	private ImageButton ibt_top_nav_left, ibt_top_nav_right;
	private RelativeLayout ll_main;
	private ImageLoader imageLoader;

	private LinearLayout ll_channel;
	private TextView tv_channel_number, tv_groups_number;
	private Button bt_edit_data;
	private ImageView iv_headface;
	private TextView text_release, text_like;
	private ListView releaselistview;
	private RelativeLayout rl_groups;
	private RelativeLayout include_title;
	private DisplayImageOptions options;

	/**
	 * The adapter holds this very list, so it is cleared and filled in place and never reassigned
	 * once the adapter exists.
	 */
	private List<TopicModel> mBeans;
	private MemberReleaseChannelAdapter releaseAdapter;

	private InputMethodManager imm;
	private int width;
	private PullToRefreshListView pullToRefreshListView;

	private ViewPager mPager;
	private List<View> listViews;
	private ImageView cursor;
	private int bmpW;
	private final String SHARED_MAIN = "login";
	/**
	 * offset is the gap that centres the cursor bitmap in its half of the screen, and currIndex is
	 * the tab the cursor sits under. totalSize, limit and totalPages come from the last topic page
	 * reply, and currentPage is the 1-based page to request next.
	 */
	private int offset = 0, currIndex = 0, totalSize = 0, currentPage = 1, totalPages = 0, limit = 0;
	private MemberModel loginMember;
	private View header_view;

	public OthersMemberInfoActivity() {
		// The login user is read at construction and again in onClick, after a login from here.
		loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class);
	}

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_friend_info);
		super.initApplicationView();
		pushActivityToStack(this);
		header_view = LayoutInflater.from(mContext).inflate(R.layout.view_other_member_center_header, null);
		include_title = (RelativeLayout) findViewById(R.id.include_title);
		rl_groups = (RelativeLayout) header_view.findViewById(R.id.rl_groups);
		ll_channel = (LinearLayout) header_view.findViewById(R.id.ll_channel);
		ll_main = (RelativeLayout) findViewById(R.id.ll_main);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pulltorefreshscroll);
		ibt_top_nav_right = (ImageButton) findViewById(R.id.ibt_top_nav_right);
		bt_edit_data = (Button) header_view.findViewById(R.id.bt_edit_data);
		iv_headface = (ImageView) header_view.findViewById(R.id.iv_headface);
		text_release = (TextView) header_view.findViewById(R.id.text_release);
		text_like = (TextView) header_view.findViewById(R.id.text_like);
		mPager = (ViewPager) header_view.findViewById(R.id.mviewpager);
		// Page order sets the tab indexes: 0 is released topics and 1 is liked topics, the values
		// the refresh listener and onPageSelected branch on.
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		listViews.add(mInflater.inflate(R.layout.fragment_membercenter_release, null));
		listViews.add(mInflater.inflate(R.layout.fragment_membercenter_like, null));
		mPager.setAdapter(new TalkGroupViewPagerAdapter(listViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		cursor = (ImageView) header_view.findViewById(R.id.cursor);

		int screenW = SXUtil.getScreenWidth();
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The cursor strip is 2dp high and half the screen wide, one tab's width.
		rparams.height = Px2Dip.dip2px(mContext, 2);
		rparams.width = screenW / 2;
		cursor.setLayoutParams(rparams);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
		pullToRefreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
		releaselistview = pullToRefreshListView.getRefreshableView();
		releaselistview.addHeaderView(header_view);
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.nav_bar).getWidth();
		// Centres the bitmap in half the screen, for example (1080 / 2 - 300) / 2 = 120 pixels for
		// a 1080-pixel screen and a 300-pixel bitmap.
		offset = (screenW / 2 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);

		imageLoader = ImageLoader.getInstance();
		// Empty or failed avatar URIs fall back to the default head image, and loaded avatars are
		// drawn with a 90dp corner radius.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.headface_default2x)
				.showImageOnFail(R.drawable.headface_default2x).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(Px2Dip.dip2px(mContext, 90))).build();
	}

	@Override
	protected void setupApplicationSkin() {
		text_release.setTextColor(getResources().getColor(R.color.blue));
	}

	@Override
	protected void initApplicationData() {
		width = SXUtil.getScreenWidth();
		mBeans = new ArrayList<TopicModel>();

		// 获取用户个人信息
		toLoadMemerInfo();
		// The first topic load is the release tab at page 1, matching pager item 0 set above.
		toLoadReleaseTopic();

		// The adapter receives mBeans itself, so later addAll and clear calls followed by
		// notifyDataSetChanged update the list on screen.
		releaseAdapter = new MemberReleaseChannelAdapter(mContext, mBeans, ll_main);
		releaselistview.setAdapter(releaseAdapter);
	}

	@Override
	protected void initApplicationListenner() {
		text_release.setOnClickListener(new MyOnClickListener(0));
		text_like.setOnClickListener(new MyOnClickListener(1));
		bt_edit_data.setOnClickListener(this);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down empties the list and restarts at page 1 for whichever tab the pager
				// shows.
				mBeans.clear();
				currentPage = 1;
				int current_page = mPager.getCurrentItem();
				if (current_page == 0) {
					toLoadReleaseTopic();
				} else {
					toLoadLikeTopic();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for another page only while pages remain. With totalPages 3 and
				// currentPage 3 nothing is requested, and message 0 fires one second later to show
				// the toast and stop the spinner.
				if (totalPages > currentPage) {
					currentPage = currentPage + 1;
					int current_page = mPager.getCurrentItem();
					if (current_page == 0) {
						toLoadReleaseTopic();
					} else {
						toLoadLikeTopic();
					}
				} else {
					mHandler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		});
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
		switch (msg.what) {
		// Message 0 comes only from a pull-up past the last page.
		case 0:
			NameToast.show(mContext, "没有更多数据...");
			pullToRefreshListView.onRefreshComplete();
			break;

		default:
			break;
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// A failed request shows its error and stops the refresh indicator, leaving the list as it
		// was.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
			pullToRefreshListView.onRefreshComplete();
			return;
		}
		if (request instanceof GetUserInfoRequest) {
			MemberModel model = (MemberModel) requestResult.responseData;
			imageLoader.displayImage(model.getAvatar(), iv_headface, options);
			setTitle(model.getNickname());
		} else if (request instanceof GetMemberReleaseTopicsRequest) {
			List<TopicModel> list_topic = (List<TopicModel>) requestResult.responseData;
			SXResponsePageModel page = (SXResponsePageModel) requestResult.responseAttachData;
			totalSize = page.getTotal();
			limit = page.getLimit();
			// Rounds up to whole pages: total 65 with limit 30 gives 2 + 1 = 3 pages, while total
			// 60 gives exactly 2.
			if (totalSize % limit == 0) {
				totalPages = totalSize / limit;
			} else {
				totalPages = totalSize / limit + 1;
			}
			// New topics are appended, not replaced; callers clear mBeans first whenever they
			// start over at page 1.
			mBeans.addAll(list_topic);
			releaseAdapter.notifyDataSetChanged();
		} else if (request instanceof GetMemberLikeTopicsRequest) {
			List<TopicModel> list_topic = (List<TopicModel>) requestResult.responseData;
			SXResponsePageModel page = (SXResponsePageModel) requestResult.responseAttachData;
			totalSize = page.getTotal();
			limit = page.getLimit();
			if (totalSize % limit == 0) {
				totalPages = totalSize / limit;
			} else {
				totalPages = totalSize / limit + 1;
			}
			mBeans.addAll(list_topic);
			releaseAdapter.notifyDataSetChanged();
		}
		// Runs after every successful reply, including the user-info one, and scrolls to the first
		// row of the current page. For example, limit 30 at page 3 gives position 60.
		releaselistview.smoothScrollToPosition(limit * (currentPage - 1));
		pullToRefreshListView.onRefreshComplete();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_edit_data:// 发送用户消息
			// The cache is read again here so a login finished through LoginActivity takes effect
			// without recreating this screen.
			loginMember = BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class);
			// A member counts as logged in only if one is cached and its memberid is positive;
			// otherwise the login screen opens instead of the chat.
			if (loginMember != null && loginMember.getMemberid() > 0) {
				Intent intent = new Intent(mContext, OneToOneActivity.class);
				// The chat screen receives the viewed member's id converted from the Intent string
				// to a long.
				intent.putExtra("memberid", SXStringUtils.toLong(getIntent().getStringExtra("memberid")));
				startActivity(intent);
			} else {
				startActivity(new Intent(mContext, LoginActivity.class));
			}
			break;
		default:
			break;
		}
	}

	/*
	 * 获取用户信息
	 */
	public void toLoadMemerInfo() {
		GetUserInfoRequest request = new GetUserInfoRequest();
		Map<String, String> params = new HashMap<String, String>();
		// The member id is passed on as the raw Intent string, as in both topic requests.
		params.put("memberid", getIntent().getStringExtra("memberid"));
		request.setupWithListener(OthersMemberInfoActivity.this, params).execute();
	}

	/*
	 * 获得发布的频道列表
	 */
	public void toLoadReleaseTopic() {
		GetMemberReleaseTopicsRequest request = new GetMemberReleaseTopicsRequest();
		Map<String, String> releaseParams = new HashMap<String, String>();
		releaseParams.put("memberid", getIntent().getStringExtra("memberid"));
		releaseParams.put("displaytype", "1");
		// The page parameter is read from currentPage at call time, so callers set currentPage
		// before calling this method.
		releaseParams.put("page", SXStringUtils.toString(currentPage));
		// Asks for 30 per page, but the paging maths uses the limit the server reports back.
		releaseParams.put("limit", SXStringUtils.toString(30));
		request.setupWithListener(OthersMemberInfoActivity.this, releaseParams).execute();
	}

	/**
	 * 获取喜欢的频道列表
	 */
	public void toLoadLikeTopic() {
		GetMemberLikeTopicsRequest likeRequest = new GetMemberLikeTopicsRequest();
		Map<String, String> likeParams = new HashMap<String, String>();
		likeParams.put("memberid", getIntent().getStringExtra("memberid"));
		likeParams.put("displaytype", "1");
		// Same paging parameters as the release request, so both tabs share currentPage and
		// totalPages.
		likeParams.put("page", SXStringUtils.toString(currentPage));
		likeParams.put("limit", SXStringUtils.toString(30));
		likeRequest.setupWithListener(OthersMemberInfoActivity.this, likeParams).execute();
	}

	/**
	 * Tab label click handler: it only moves the pager, and the resulting onPageSelected does the
	 * reload.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// The distance between the two cursor positions, offset * 2 + bmpW, equals half the
			// screen width: 120 * 2 + 300 = 540 in the example above.
			int one = offset * 2 + bmpW;
			// The animation runs from the old tab's position to the new one, and currIndex is
			// updated only after the start point is computed. fillAfter keeps the cursor at its
			// end position.
			Animation animation = new TranslateAnimation(one * currIndex, one * position, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
			// Paging restarts and the emptied list is shown before the new tab's first page is
			// requested, so topics from the two tabs never mix.
			currentPage = 1;
			mBeans.clear();
			releaseAdapter.notifyDataSetChanged();
			// The adapter is told which tab is active before the new tab's rows arrive.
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
			default:
				break;
			}
		}
	}

}
