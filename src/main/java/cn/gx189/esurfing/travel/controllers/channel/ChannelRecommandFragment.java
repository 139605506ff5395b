/*
 * Shows recommended channels in a pull-down list, with a slide show as the list header.
 * initApplicationData builds the list and adapter, attaches the header, and then sends the
 * recommendation and slide requests. Both requests answer in requestDidFinished, which routes each
 * result by request type. A pull from the top reloads only the recommendations, not the slides.
 * The header is removed from the list when the view is destroyed.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.com.altalix.android.controller.SXBaseFragment;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.channel.ChannelRecommandAdapter;
import cn.gx189.esurfing.travel.model.SlideModel;
import cn.gx189.esurfing.travel.requests.channel.GetRecommandChannelsRequest;
import cn.gx189.esurfing.travel.requests.channel.SlideShowRequest;
import cn.gx189.esurfing.travel.view.SlideShowView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelRecommandFragment extends SXBaseFragment {

	private PullToRefreshListView pullToRefreshListView;
	private SlideShowView mSlideShow;
	private ListView mListView; 
	private ChannelRecommandAdapter channelRecommandAapter;
	private List<Map<String, Object>> listData;

	@Override
	protected View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_channel_recommand, null);
	}

	@Override
	protected void initApplicationView() {
		pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.listview);
		// Only pulling from the top is enabled, so onPullUpToRefresh is not expected to fire.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START );
		mListView=pullToRefreshListView.getRefreshableView();
		View slideItem = LayoutInflater.from(mContext).inflate(R.layout.view_slide_list, null);
		// mSlideShow is looked up in a separately inflated layout, not in rootView.
		mSlideShow = (SlideShowView) slideItem.findViewById(R.id.slideshow);

	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
		// listData is shared with the adapter and refilled in place on each load.
		listData = new ArrayList<Map<String,Object>>();
		channelRecommandAapter = new ChannelRecommandAdapter(mContext, listData);
		// The header is added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(mSlideShow);
		mListView.setAdapter(channelRecommandAapter);
		toLoadRecommand();
		toLoadSlideShow();
	}

	@Override
	protected void initApplicationListenner() {
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				toLoadRecommand();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			
			}
		});
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs after super.onDestroyView. mListView still refers to the old list, and the header
		// is detached from it.
		mListView.removeHeaderView(mSlideShow);
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// A failure of either request shows the error and changes no data.
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			if (request instanceof SlideShowRequest) {
				// Slide results go only to the slide show, never into the channel list.
				List<SlideModel> slides = (List<SlideModel>) requestResult.responseData;
				mSlideShow.setSlideList(slides);
			} else if (request instanceof GetRecommandChannelsRequest) {
				// Recommendations replace the previous contents rather than being appended.
				listData.clear();
				List<Map<String, Object>> list=(List<Map<String, Object>>)requestResult.responseData;
				listData.addAll(list);
				channelRecommandAapter.notifyDataSetChanged();
			}
		}
		// The indicator is stopped after any response, including a slide result.
		pullToRefreshListView.onRefreshComplete();
		
	}

	@Override
	public void onClick(View v) {
		
	}
	/**
	 * Each call starts a new request. Calls that overlap each clear and refill listData when they
	 * answer.
	 */
	public void toLoadRecommand() {
		GetRecommandChannelsRequest recommandrequest = new GetRecommandChannelsRequest();
		recommandrequest.setupWithListener(this).execute();
	}

	public void toLoadSlideShow() {
			SlideShowRequest request = new SlideShowRequest();
			request.setupWithListener(this).execute();
	}
}
