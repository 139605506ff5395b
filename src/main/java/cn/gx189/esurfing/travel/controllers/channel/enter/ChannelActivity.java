/*
 * Shows one channel's topic posts in a pull-to-refresh list, fetched 30 per request for the
 * channelid in the launching Intent. Pull-down and the NOTIFICATION_CHANNEL_RELOAD broadcast,
 * which is routed through mHandler, both reset to page 1, clear mBeans and fetch again. Pull-up
 * fetches the next page only while totalPages exceeds currentPage. Every fetch goes through
 * toGetTopics, and requestDidFinished appends the page, recomputes totalPages from the server's
 * paging data and ends the refresh. The menu button opens a popup whose items start
 * ChannelReleaseTopicActivity with a post type, and the top-right button opens
 * ChannelInformationActivity.
 */
package cn.gx189.esurfing.travel.controllers.channel.enter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.net.SXResponsePageModel;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.Px2Dip;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.channel.ChannelTopicAdapter;
import cn.gx189.esurfing.travel.model.TopicModel;
import cn.gx189.esurfing.travel.requests.topic.GetTopicsListRequest;
import cn.gx189.esurfing.travel.view.ChannelMenuPopupwindow;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelActivity extends SXBaseActivity  {
	/**
	 * Holds the launching Intent object itself, since getIntent() returns that same instance;
	 * onClick changes its target class and itemsOnClick adds a type extra before starting it.
	 */
	private Intent intent;
	private ImageView iv_menu, iv_publish;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	/** 绘制框布局 */
	private RelativeLayout rl_channel_main;
	/** 频道重新加载的消息 */
	private final int MSG_WHAT_CHANNEL_RELOAD = 17;
	/** 软键区 */
	private ChannelMenuPopupwindow mppd;
	private TopicModel topickModel;
	private List<TopicModel> mBeans;
	private ChannelTopicAdapter adapter;
	private ImageButton ibt_top_nav_right;
	
	/**
	 * Paging state: currentPage is 1-based and is the page sent with the next request, while
	 * totalSize and limit come from the last response's SXResponsePageModel and together give
	 * totalPages.
	 */
	private int totalSize = 0;
	private int currentPage = 1;
	private int totalPages = 0;
	private int limit = 0;
	/**
	 * The scroll listener shows this when the list settles on its last row, and requestDidFinished
	 * hides it after any page beyond the first loads.
	 */
	private FrameLayout frame;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.fragment_channel_to_enter);

        super.initApplicationView();

        //设置页面跳转的堆栈信息
        pushActivityToStack(this);

        intent = getIntent();

        rl_channel_main = (RelativeLayout) findViewById(R.id.rl_channel_main);
        ibt_top_nav_right=(ImageButton) findViewById(R.id.ibt_top_nav_right);
        frame = (FrameLayout) findViewById(R.id.frame);
        iv_menu = (ImageView) findViewById(R.id.iv_menu);
        iv_publish = (ImageView) findViewById(R.id.iv_publish);
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);

        // BOTH enables pull-down and pull-up, which arrive as the two callbacks of the
        // OnRefreshListener2 set in initApplicationListenner.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        listView = pullToRefreshListView.getRefreshableView();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_menu.getLayoutParams();
        // Gives iv_menu 10 dp right and bottom margins and sets left and top to 0, replacing the
        // margins from the layout.
        params.setMargins(0, 0, Px2Dip.dip2px(mContext, 10), Px2Dip.dip2px(mContext, 10));
        iv_menu.setLayoutParams(params);
    }

    @Override
    protected void setupApplicationSkin() {
        Application application = (Application) Application.getSharedInstance();
        // Logged in here means loginMember exists and has a positive memberid; otherwise the menu
        // and the top-right button are hidden, although initApplicationData makes
        // ibt_top_nav_right visible again without this check.
        if (application.loginMember != null && application.loginMember.memberid > 0) {
            // 当前已登陆
            iv_menu.setVisibility(View.VISIBLE);
            ibt_top_nav_right.setVisibility(View.VISIBLE);
        }else {
            iv_menu.setVisibility(View.GONE);
            ibt_top_nav_right.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initApplicationData() {
        setTitle(getIntent().getStringExtra("name"));
        ibt_top_nav_right.setVisibility(View.VISIBLE);
        ibt_top_nav_right.setImageResource(R.drawable.top_right_icon2x);
        // Requests page currentPage, which is 1 at start; the list and adapter created below
        // receive the rows in requestDidFinished.
        toGetTopics();
        mBeans = new ArrayList<TopicModel>();
        adapter = new ChannelTopicAdapter(mContext, mBeans, rl_channel_main);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initApplicationListenner() {
        // Registered here and unregistered in onDestroy, so the two calls must stay paired;
        // unregistering a receiver that was never registered throws.
        registerReceiver(ReloadTopic, new IntentFilter("NOTIFICATION_CHANNEL_RELOAD"));
        ibt_top_nav_right.setOnClickListener(this);
        iv_menu.setOnClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲状态
                    // When scrolling stops, reaching the final row shows frame and stopping with
                    // the third row from the end as the last visible row hides it; any other
                    // position leaves it unchanged. Example: with 30 rows, last visible 29 shows
                    // it and 27 hides it.
                    if(listView.getLastVisiblePosition()==listView.getCount()-1){
                        frame.setVisibility(View.VISIBLE);
                    }else if(listView.getLastVisiblePosition()==listView.getCount()-3){
                        frame.setVisibility(View.GONE);
                    }
                    if(listView.getFirstVisiblePosition() == 0){

                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts paging at page 1 and clears the list, notifying the adapter
                // before the request so the old rows disappear at once.
                currentPage = 1;
                mBeans.clear();
                adapter.notifyDataSetChanged();
                toGetTopics();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with totalPages 3 and currentPage 2, page 3 is fetched; at currentPage
                // 3 nothing is requested, and message 0 is sent after 1000 ms to close the
                // indicator and show the no-more-data toast.
                if (totalPages > currentPage) {
                    currentPage = currentPage + 1;
                    toGetTopics();
                }else {
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        });
    }

	@Override
	protected void onDestroy() {
		unregisterReceiver(ReloadTopic);
		super.onDestroy();
	}

	/**
	 * 频道重新加载广播接收者
	 */
	private BroadcastReceiver ReloadTopic = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only posts to mHandler; the reload itself runs in handlerHandleMessage under
			// MSG_WHAT_CHANNEL_RELOAD.
			mHandler.sendEmptyMessage(MSG_WHAT_CHANNEL_RELOAD);
		}
	};

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
		switch (msg.what) {
		case 0:
			// Sent by onPullUpToRefresh when no page is left; this closes the pull-up indicator
			// that was started for it.
			pullToRefreshListView.onRefreshComplete();
			NameToast.show(mContext, "没有更多数据...");
			break;
		case MSG_WHAT_CHANNEL_RELOAD:
			currentPage = 1;
			mBeans.clear();
			adapter.notifyDataSetChanged();
			toGetTopics();
			break;

		default:
			break;
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// A failed request of any kind shows iv_publish and the error and closes the refresh
		// indicator so the list does not keep spinning; any successful request hides iv_publish.
		if (!requestResult.isResponseSuccess()) {
			iv_publish.setVisibility(View.VISIBLE);
			requestResult.showErrorMessage(mContext);
			pullToRefreshListView.onRefreshComplete();
		} else {
			iv_publish.setVisibility(View.GONE);
			// 获取频道的帖子列表
			if (request instanceof GetTopicsListRequest) {
				List<TopicModel> totalList = (List<TopicModel>) requestResult.responseData;
				SXResponsePageModel pageModel = (SXResponsePageModel) requestResult.responseAttachData;

				totalSize = pageModel.getTotal();
				limit = pageModel.getLimit();
				// Ceiling division: a total of 65 with limit 30 gives 65 % 30 = 5, so 2 + 1 = 3
				// pages; a total of 60 gives exactly 2.
				if (totalSize % limit == 0) {
					totalPages = totalSize / limit;
				} else {
					totalPages = totalSize / limit + 1;
				}

				// Rows are appended, not replaced, so every reset clears mBeans first; a page
				// fetched twice would add its rows twice.
				mBeans.addAll(totalList);
				adapter.notifyDataSetChanged();
				if (currentPage > 1) {
					frame.setVisibility(View.GONE);
				}
				// Scrolls to the first row of the page just added: page 3 with limit 30 goes to
				// position 60, and page 1 goes to 0.
				listView.smoothScrollToPosition(limit * (currentPage - 1));
				pullToRefreshListView.onRefreshComplete();
			}

		}
	}

	/**
	 * 分页获取频道下的主题帖子
	 */
	private void toGetTopics() {
		GetTopicsListRequest request = new GetTopicsListRequest();
		Map<String, String> params = new HashMap<String, String>();
		params.put("channelid", getIntent().getStringExtra("channelid"));
		params.put("page", SXStringUtils.toString(currentPage));
		// limit is always sent as 30, while totalPages is computed from the limit that the server
		// returns.
		params.put("limit", SXStringUtils.toString(30));
		request.setupWithListener(this, params).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_menu:
			// Each tap builds a new popup wired to itemsOnClick and sets intent up for
			// ChannelReleaseTopicActivity with the channelid; it is started only when a popup item
			// is chosen.
			mppd = new ChannelMenuPopupwindow(mContext, itemsOnClick);
			mppd.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			intent.setClass(mContext, ChannelReleaseTopicActivity.class);
			intent.putExtra("channelid", getIntent().getStringExtra("channelid"));
			break;
		case R.id.ibt_top_nav_right:
			// Retargets that same launching Intent, together with its extras such as name and
			// channelid, to ChannelInformationActivity.
			getIntent().setClass(mContext, ChannelInformationActivity.class);
			startActivity(getIntent());
			break;
		default:
			break;
		}
	}

	/**
	 * 自定义软键监听器
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Dismisses the popup, then maps each item to a type extra: picture 0, video 1, photo
			// 2 and text 3; any other id only dismisses.
			mppd.dismiss();
			switch (v.getId()) {
			case R.id.iv_picture:
				intent.putExtra("type", "0");
				startActivity(intent);
				break;
			case R.id.iv_photo:
				intent.putExtra("type", "2");
				startActivity(intent);
				break;
			case R.id.iv_video:
				intent.putExtra("type", "1");
				startActivity(intent);
				break;
			case R.id.iv_text:
				intent.putExtra("type", "3");
				startActivity(intent);
				break;
			}
		}
	};
}
