/*
 * Shows the user's collected channels in a pull-to-refresh list and lets the user filter them by
 * keyword. initApplicationView binds the views, initApplicationData creates mBeans and the adapter
 * and sends the collection request, and initApplicationListenner wires the list, the pull, the
 * text box and the clear icon. The collection request and the keyword search both answer in
 * requestDidFinished, which empties mBeans and refills it with whichever answer arrives, so the
 * list shows one source at a time. Pulling down and tapping the clear icon both empty the box and
 * reload the full collection.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.com.altalix.android.utils.SXStringUtils;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.channel.ChannelCollectorAdapter;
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

public class ChannelCollectorActivity extends SXBaseActivity{

	private ListView mlistView;
	/**
	 * Backs the adapter. It is cleared and refilled in place rather than replaced, because the
	 * adapter was built on this same list instance.
	 */
	private ArrayList<ChannelModel> mBeans;
	private ChannelCollectorAdapter adapter;
	
	private EditText edit_search;
	private ImageView image_delete;
	private TextView tv_prompt;
	private ImageView iv_publish;
	private PullToRefreshListView pullToRefreshListView;

	@Override
	protected void initApplicationView() {
		// The content view is set first so that the findViewById calls below can resolve.
		setContentView(R.layout.fragment_channel_collector);
		super.initApplicationView();

		pushActivityToStack(this);
		edit_search=(EditText)findViewById(R.id.edit_search);
		image_delete=(ImageView)findViewById(R.id.image_delete);
		iv_publish = (ImageView)findViewById(R.id.iv_publish);
		tv_prompt=(TextView)findViewById(R.id.tv_prompt);
		pullToRefreshListView=(PullToRefreshListView)findViewById(R.id.mlistView);
		// Item clicks and the adapter go on the inner ListView, while refresh events come from its
		// wrapper.
		mlistView=pullToRefreshListView.getRefreshableView();
	}

	@Override
	protected void setupApplicationSkin() {
		
	}

	@Override
	protected void initApplicationData() {
		setTitle("收藏");
		mBeans = new ArrayList<ChannelModel>();
		// mBeans must already exist here, because the response handler clears and fills it.
		toGetChannelCollect();
		adapter = new ChannelCollectorAdapter(mContext, mBeans);
		mlistView.setAdapter(adapter);
	}

	@Override
	protected void initApplicationListenner() {
		image_delete.setOnClickListener(this);
		
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(mContext,ChannelActivity.class);
				ChannelModel model=(ChannelModel)parent.getItemAtPosition(position);
				// The channel id is converted to a string with SXStringUtils.toString and sent
				// under "channelid", with the name under "name", for ChannelActivity to read.
				intent.putExtra("channelid", SXStringUtils.toString(model.getChannelid()));
				intent.putExtra("name", model.getName());
				mContext.startActivity(intent);
				
			}
			
		});
		
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing the box fires the text watcher's empty branch, which hides the clear
				// icon and the prompt. The full collection is then reloaded.
				edit_search.setText("");
				toGetChannelCollect();
			}
		});
		
		edit_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke that leaves non-blank text sends a new search. For example,
				// typing "ab" sends one search for "a" and one for "ab", and whichever answer is
				// handled last fills the list.
				if (!TextUtils.isEmpty(edit_search.getText().toString().trim())) {
					image_delete.setVisibility(View.VISIBLE);
					toSearchChannel();
					
				}else {
					image_delete.setVisibility(View.GONE);
					tv_prompt.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed. Other actions return false so
				// their default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(ChannelCollectorActivity.this);
					toSearchChannel();
					 
					return true;
				}
				return false;
			}
		});

	}

	@Override
	protected void handlerHandleMessage(Message message) {
		super.handlerHandleMessage(message);
	}

	@Override
	public void requestDidStarted(SXBaseDataRequest request) {
		
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		
		// A failure with result 404 is shown as an empty result: the prompt appears and the list
		// is emptied. Any other failure leaves the list as it was, shows iv_publish and displays
		// the error message.
		if(!requestResult.isResponseSuccess()){
			if (requestResult.responseResult==404) {
				tv_prompt.setVisibility(View.VISIBLE);
				mBeans.clear();
				adapter.notifyDataSetChanged();
			}else {
				iv_publish.setVisibility(View.VISIBLE);
				requestResult.showErrorMessage(mContext);
			}

		}else {
			// On success both placeholders are hidden, and the list is then replaced by the new
			// data.
			iv_publish.setVisibility(View.GONE);
			tv_prompt.setVisibility(View.GONE);
			
			mBeans.clear();
			// The two branches do the same work. A success from any other request type leaves
			// mBeans empty, because it was cleared above, and the adapter is not notified.
			if (request instanceof GetCollectChannelsRequest) {
				List<ChannelModel> listData=(List<ChannelModel>)requestResult.responseData;
				mBeans.addAll(listData);
				adapter.notifyDataSetChanged();
			}else if (request instanceof SearchChannelRequest) {
				List<ChannelModel> listData=(List<ChannelModel>)requestResult.responseData;
				mBeans.addAll(listData);
				adapter.notifyDataSetChanged();
			}
		}
		// The refresh indicator is ended on every response, failed or not.
		pullToRefreshListView.onRefreshComplete();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_delete:
			// This is the same reset as pull-to-refresh: empty the box, then reload the whole
			// collection.
			edit_search.setText("");
			toGetChannelCollect();
			break;
		default:
			break;
		}
		
	}
	private void toGetChannelCollect() {
		// Sends no parameters and fetches the full collection. The result arrives in
		// requestDidFinished.
		GetCollectChannelsRequest request = new GetCollectChannelsRequest();
		request.setupWithListener(this).execute();
	}
	private void toSearchChannel() {

		// The trimmed text is sent as the "key" parameter. The text watcher calls this only for
		// non-blank input; the keyboard search action calls it whatever the box holds.
		String key=edit_search.getText().toString().trim();
		SearchChannelRequest searchChannelRequest=new SearchChannelRequest();
		// A new map is built for each call, and "key" is its only entry.
		Map<String, String> params=new HashMap<String, String>();
		params.put("key", key);
		
		searchChannelRequest.setupWithListener(this, params).execute();
	}
	
}
