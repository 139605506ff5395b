/*
 * Searches channels by keyword as the user types or presses the keyboard's search key, and shows
 * matches in a list, with a prompt when nothing is found. Both input paths go through
 * toSearchChannel, which sends the key to the server. requestDidFinished replaces mBeans with each
 * successful answer. The clear icon empties the box, which through the text watcher hides the icon
 * and the prompt but leaves the last results listed. The cancel button hides the keyboard and
 * closes the screen.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.channel.ChannelSearchAdapter;
import cn.gx189.esurfing.travel.model.ChannelModel;
import cn.gx189.esurfing.travel.requests.channel.SearchChannelRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelSearchActivity extends SXBaseActivity {

	private EditText edit_search;
	private ImageView image_delete;
	private Button button_cancel;
	private TextView tv_prompt;
	private ListView listView;
	private final int TO_SEARCH_GROUP = 0x11;
	private List<ChannelModel> mBeans;
	/**
	 * Built on mBeans, which is refilled in place so the adapter keeps seeing the same list.
	 */
	private ChannelSearchAdapter adapter;
	private Map<String, String> param;
	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_channel_search);
		pushActivityToStack(this);

		edit_search=(EditText)findViewById(R.id.edit_search);
		image_delete=(ImageView)findViewById(R.id.image_delete);
		button_cancel = (Button) findViewById(R.id.button_cancel);
		listView=(ListView)findViewById(R.id.listView);
		tv_prompt=(TextView)findViewById(R.id.tv_prompt);
	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
		mBeans=new ArrayList<ChannelModel>();
		adapter=new ChannelSearchAdapter(mContext, mBeans);
		param=new HashMap<String, String>();
		listView.setAdapter(adapter);
		
	}

	@Override
	protected void initApplicationListenner() {
		button_cancel.setOnClickListener(this);
		image_delete.setOnClickListener(this);
		edit_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Unlike the search key, this path sends the text untrimmed. For example, typing "
				// a" searches for " a", and a lone space sends a search for " ".
				if (!TextUtils.isEmpty(s.toString())) {
					
					image_delete.setVisibility(View.VISIBLE);
					toSearchChannel(s.toString());
					
					
				}else {
					image_delete.setVisibility(View.GONE);
					tv_prompt.setVisibility(View.GONE);
				}
			}
		});
		
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					// The trimmed text is sent even when it is empty, so pressing search on a
					// blank box still sends a request.
					String key = edit_search.getText().toString().trim();
					
					SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(ChannelSearchActivity.this);
					toSearchChannel(key);
					return true;
				}
				return false;
			}
		});

	
	}

	@Override
	protected void handlerHandleMessage(Message msg) {

	}

	@Override
	public void requestDidStarted(SXBaseDataRequest request) {
		
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);

		// Result 404 is shown as no matches: the prompt appears and the list empties. Other
		// failures keep the list and show the error.
		if (!requestResult.isResponseSuccess()) {
			if (requestResult.responseResult==404) {
				tv_prompt.setVisibility(View.VISIBLE);
				mBeans.clear();
				adapter.notifyDataSetChanged();
			}else {
				requestResult.showErrorMessage(mContext);
			}
			
		} else {
			if (request instanceof SearchChannelRequest) {
				tv_prompt.setVisibility(View.GONE);
				// Exceptions raised while copying the result are printed and not rethrown.
				try {
					List<ChannelModel> listData = (List<ChannelModel>) requestResult.responseData;
					mBeans.clear();
					mBeans.addAll(listData);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_delete:
			edit_search.setText("");
			break;
		// Falls through to default, which does nothing more.
		case R.id.button_cancel:
			SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(ChannelSearchActivity.this);
			finish();
		default:
			break;
		}
	}
	
	private void toSearchChannel(String key) {

		// Each call sends its own request, so fast typing can have several in flight, and each
		// success replaces the list.
		SearchChannelRequest searchChannelRequest=new SearchChannelRequest();
		Map<String, String> params=new HashMap<String, String>();
		params.put("key", key);
		searchChannelRequest.setupWithListener(this, params).execute();
	}
}
