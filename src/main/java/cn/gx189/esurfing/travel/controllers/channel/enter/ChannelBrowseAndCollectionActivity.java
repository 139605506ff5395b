/*
 * Loads two member lists for the topicid in the Intent extras, the browsers and the likers, each
 * with its own request, adapter and ListView. Both requests are sent from initApplicationData and
 * answered in requestDidFinished, which tells them apart by request type and replaces the matching
 * list.
 */
package cn.gx189.esurfing.travel.controllers.channel.enter;

import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.channel.ChannelReleaseBrowseAdapter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.topic.GetTopicsBrowseRequest;
import cn.gx189.esurfing.travel.requests.topic.GetTopicsLikesRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows two member lists for one topic: recent browsers in listview and likers in
 * likeListView.
 */
public class ChannelBrowseAndCollectionActivity extends SXBaseActivity {
	private ListView listview;
	private ListView likeListView;
	private List<MemberModel> mBrowsBeans;
	private List<MemberModel> mLikeBeans;
	private ChannelReleaseBrowseAdapter likeAdapter;
	private ChannelReleaseBrowseAdapter browseAdapter;
	private TextView tv_like;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_channel_release_browse);
		super.initApplicationView();
        pushActivityToStack(this);
        tv_like = (TextView) findViewById(R.id.tv_like);
		// The likers go in the view with id scrollview_view, and the browsers go in listview.
		likeListView = (ListView) findViewById(R.id.scrollview_view);
		listview = (ListView) findViewById(R.id.listview);
	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
        setTitle("喜欢我的人");
		String topicid = getIntent().getExtras().getString("topicid");

		// One params map, holding only topicid, is shared by both requests.
		Map<String, String> params = new HashMap<String, String>();
		params.put("topicid", topicid);
		toLoadBrowse(params);// 最近浏览的人
		toLoadLikes(params);// 喜欢我人列表

		mBrowsBeans = new ArrayList<MemberModel>();
		mLikeBeans = new ArrayList<MemberModel>();
		browseAdapter = new ChannelReleaseBrowseAdapter(mContext, mBrowsBeans);
		likeAdapter = new ChannelReleaseBrowseAdapter(mContext, mLikeBeans);
		listview.setAdapter(browseAdapter);
		likeListView.setAdapter(likeAdapter);
	}

	@Override
	protected void initApplicationListenner() {
		// 返回
		bt_top_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	/**
	 * Empty and does not call super, so no message is handled here.
	 */
	@Override
	protected void handlerHandleMessage(Message msg) {
		
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// A failure of either request only shows the error; the failed list keeps its current rows
		// and the other list is unaffected.
		if (!requestResult.isResponseSuccess()) {

			requestResult.showErrorMessage(mContext);

		} else {
			if (request instanceof GetTopicsBrowseRequest) {
				List<MemberModel> listData = (List<MemberModel>) requestResult.responseData;
				// Clearing before addAll makes each response replace the list, so a repeated
				// response adds no duplicate rows.
				mBrowsBeans.clear();
				mBrowsBeans.addAll(listData);
				browseAdapter.notifyDataSetChanged();
	
			}else if (request instanceof GetTopicsLikesRequest) {
				List<MemberModel> listData = (List<MemberModel>) requestResult.responseData;
				// The likers heading tv_like is shown only when at least one liker comes back.
				if(listData.isEmpty()) {
					tv_like.setVisibility(View.GONE);
				}else {
					tv_like.setVisibility(View.VISIBLE);
				}
				mLikeBeans.clear();
				mLikeBeans.addAll(listData);
				likeAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 喜欢我的人
	 */
	public void toLoadLikes(Map<String, String> params){
		GetTopicsLikesRequest request = new GetTopicsLikesRequest();
		request.setupWithListener(this, params).execute();
		
	}
	/**
	 * 浏览我的人
	 */
	public void toLoadBrowse(Map<String, String> params){
		GetTopicsBrowseRequest request = new GetTopicsBrowseRequest();
		request.setupWithListener(this, params).execute();
		
	}
}
