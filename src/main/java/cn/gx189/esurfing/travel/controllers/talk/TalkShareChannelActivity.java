/*
 * Lets the user pick one channel to share from the talk screen and returns it to the caller. It
 * first loads the user's collected channels, then runs a key search whenever the search field has
 * non-blank text. Both request types end in requestDidFinished, which replaces the contents of
 * mBeans, the list shown by TalkShareChannelAdapter, and stops the pull-to-refresh spinner.
 * Pulling down repeats the query that matches the field. The top-right button returns the
 * adapter's first selected channel under the "ChannelModel" extra with RESULT_OK.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.talk.TalkShareChannelAdapter;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.requests.channel.GetCollectChannelsRequest;
import cn.gx189.esurfing.travel.requests.channel.SearchChannelRequest;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对讲界面分享（频道）界面
 */
public class TalkShareChannelActivity extends SXBaseActivity {
	private EditText edit_search;
	private ImageView image_delete;
	private PullToRefreshListView pullToRefreshListView;
	private ListView mlistView;
	private ArrayList<ChannelModel> mBeans;
	private TextView tv_prompt;
	private TalkShareChannelAdapter adapter;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.fragment_channel_collector);
		super.initApplicationView();
		this.pushActivityToStack(this);
		edit_search = (EditText) this.findViewById(R.id.edit_search);
		image_delete = (ImageView) this.findViewById(R.id.image_delete);
		tv_prompt = (TextView) this.findViewById(R.id.tv_prompt);
		pullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.mlistView);
		// The adapter and row clicks go on this inner ListView; the refresh listener stays on the
		// pull-to-refresh wrapper.
		mlistView = pullToRefreshListView.getRefreshableView();
	}

	@Override
	protected void setupApplicationSkin() {
		// The inherited top-right button is shown here and labelled in initApplicationData. It
		// serves as the confirm button.
		bt_top_right.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initApplicationData() {
		setTitle("收藏");
		bt_top_right.setText("确定");
		mBeans = new ArrayList<ChannelModel>();
		// The request is sent before the adapter exists. requestDidFinished uses the adapter, so
		// this relies on the reply arriving after the adapter is assigned below.
		toGetChannelCollect();
		adapter = new TalkShareChannelAdapter(mContext, mBeans);
		mlistView.setAdapter(adapter);
	}

	@Override
	protected void initApplicationListenner() {
		image_delete.setOnClickListener(this);
		bt_top_right.setOnClickListener(this);
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, ChannelActivity.class);
				ChannelModel channelModel = (ChannelModel) parent.getItemAtPosition(position);
				// The channel id is passed as a string, made from the boxed Long by SXStringUtils.
				intent.putExtra("channelid", SXStringUtils.toString(Long.valueOf(channelModel.getChannelid())));
				intent.putExtra("name", channelModel.getName());
				mContext.startActivity(intent);
			}
		});
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Unlike the watcher, this test does not trim. A field holding only spaces calls
				// toSearchChannel, which then sends an empty key.
				if (!edit_search.getText().toString().isEmpty()) {
					toSearchChannel();
				} else {
					toGetChannelCollect();
				}
			}
		});
		edit_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String key = edit_search.getText().toString().trim();
				// Blank text sends no request and leaves the current rows in place. The collected
				// list returns only through the delete button or a pull refresh.
				if (!TextUtils.isEmpty(key)) {
					image_delete.setVisibility(View.VISIBLE);
					toSearchChannel();
				} else {
					image_delete.setVisibility(View.GONE);
					tv_prompt.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
	}

	@Override
	public void requestDidStarted(SXBaseDataRequest request) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		if (!requestResult.isResponseSuccess()) {
			// A failure whose message is exactly "没有任何频道" is treated as an empty result: the
			// prompt shows and the list is emptied. Any other failure shows its error message
			// instead.
			if (requestResult.responseMessage.equals("没有任何频道")) {
				tv_prompt.setVisibility(View.VISIBLE);
				mBeans.clear();
				adapter.notifyDataSetChanged();
			} else {
				requestResult.showErrorMessage(mContext);
			}
		} else {
			if (request instanceof GetCollectChannelsRequest) {
				// Replies are not checked against the current text, so whichever answer arrives
				// last, search or collected, decides the list.
				List<ChannelModel> listData = (List<ChannelModel>) requestResult.responseData;
				mBeans.clear();
				mBeans.addAll(listData);
				adapter.notifyDataSetChanged();
			} else if (request instanceof SearchChannelRequest) {
				List<ChannelModel> listData = (List<ChannelModel>) requestResult.responseData;
				mBeans.clear();
				mBeans.addAll(listData);
				adapter.notifyDataSetChanged();
			}
		}
		// The pull-to-refresh spinner is stopped after every answer, success or failure.
		pullToRefreshListView.onRefreshComplete();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_top_nav_right:
			// Only the first selected channel is returned. With nothing selected, a toast is shown
			// and the screen stays open.
			if (adapter.getSelectList().isEmpty()) {
				NameToast.show(mContext, "对不起，您未选取频道...");
			} else {
				Intent intent = new Intent();
				intent.putExtra("ChannelModel", adapter.getSelectList().get(0));
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.image_delete:
			// Clearing the field fires the watcher, which hides the delete button and prompt but
			// sends nothing for blank text. The collected list is therefore requested explicitly.
			edit_search.setText("");
			toGetChannelCollect();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取收藏的频道
	 */
	private void toGetChannelCollect() {
		GetCollectChannelsRequest getCollectChannelsRequest = new GetCollectChannelsRequest();
		// No parameters are sent; registering this activity as listener routes the reply to
		// requestDidFinished.
		getCollectChannelsRequest.setupWithListener(this).execute();
	}

	/**
	 * 搜索频道
	 */
	private void toSearchChannel() {
		// The key is trimmed, so leading or trailing spaces never reach the search.
		String key = edit_search.getText().toString().trim();
		SearchChannelRequest searchChannelRequest = new SearchChannelRequest();
		Map<String, String> params = new HashMap<String, String>();
		params.put("key", key);
		searchChannelRequest.setupWithListener(this, params).execute();
	}
}
