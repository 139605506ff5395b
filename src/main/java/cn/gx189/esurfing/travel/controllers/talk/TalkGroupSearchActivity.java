/*
 * Searches talk groups as the user types. Each text change that leaves non-blank trimmed text
 * sends a SearchGroupRequest with that text under "key", and so does the keyboard's search action.
 * requestDidFinished refills mBeans, the list given to the adapter, and then notifies the adapter.
 * The text watcher clears mBeans and notifies the adapter, so initApplicationData must have set
 * both before any text change arrives. A reply is used only while its key still equals the field,
 * so a late answer for older text cannot replace newer results.
 */
package cn.gx189.esurfing.travel.controllers.talk;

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
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupSearchGroupAdapter;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.requests.talk.SearchGroupRequest;
import cn.gx189.esurfing.travel.view.ChannelListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索群组
 */
public class TalkGroupSearchActivity extends SXBaseActivity {
	private final int TO_SEARCH_GROUP = 17;
	private EditText edit_search;
	private ImageView image_delete;
	private Button button_cancel;
	private ChannelListView mlistview;
	private List<TalkGroupModel> mBeans;
	private TextView tv_prompt;
	private long groupid;
	private Map<String, String> param;
	private TalkGroupSearchGroupAdapter adapter;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_session_search);
		this.pushActivityToStack(this);
		edit_search = (EditText) findViewById(R.id.edit_search);
		image_delete = (ImageView) findViewById(R.id.image_delete);
		button_cancel = (Button) findViewById(R.id.button_cancel);
		mlistview = (ChannelListView) findViewById(R.id.mlistview);
		tv_prompt = (TextView) findViewById(R.id.tv_prompt);
	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		mBeans = new ArrayList<TalkGroupModel>();
		adapter = new TalkGroupSearchGroupAdapter(mContext, mBeans);
		param = new HashMap<String, String>();

		mlistview.setAdapter(adapter);
	}

	@Override
	protected void initApplicationListenner() {
		button_cancel.setOnClickListener(this);
		image_delete.setOnClickListener(this);
		edit_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The field is read and trimmed rather than using s, so text of only spaces counts
				// as empty and sends no request.
				String key = edit_search.getText().toString().trim();
				if (!TextUtils.isEmpty(key)) {
					image_delete.setVisibility(View.VISIBLE);
					toSearchGroup();
				} else {
					image_delete.setVisibility(View.GONE);
					tv_prompt.setVisibility(View.GONE);
				}
				// The list is emptied on every change, blank or not, so old results vanish at
				// once. New rows appear only when a reply arrives and passes the key check in
				// requestDidFinished.
				mBeans.clear();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed. Other actions return false and keep the
				// field's default handling.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The keyboard is hidden first. The request repeats the one typing already
					// sent for the same text, and either reply may fill the list.
					SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(TalkGroupSearchActivity.this);
					toSearchGroup();
					handled = true;
				}
				return handled;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_delete:
			// Clearing the text fires the watcher with an empty key, which hides this button and
			// the prompt and empties the list.
			edit_search.setText("");
			break;
		case R.id.button_cancel:
			SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Runs however the screen closes, not only through the cancel button.
		SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
		super.onDestroy();
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// An answer for a key no longer in the field is dropped.
		if (!edit_search.getText().toString().trim().equals(request.requestParameters.get("key"))) {
			// For example, typing "a" then "ab" sends two requests. If the "a" reply comes last,
			// it fails this test and the "ab" results stay.
			return;
		}
		if (!requestResult.isResponseSuccess()) {
			// A 404 result code means no group was found. Only the prompt is shown, and the list
			// stays as the text change left it, already cleared.
			if (requestResult.responseResult == 404) {
				tv_prompt.setVisibility(View.VISIBLE);
			} else {
				requestResult.showErrorMessage(mContext);
			}
		} else {
			if (request instanceof SearchGroupRequest) {
				tv_prompt.setVisibility(View.GONE);
				// If responseData is null or not a list, the exception is caught and logged, and
				// mBeans stays empty because it was cleared first.
				try {
					@SuppressWarnings("unchecked")
					List<TalkGroupModel> listData = (List<TalkGroupModel>) requestResult.responseData;
					mBeans.clear();
					mBeans.addAll(listData);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 搜索群
	 */
	public void toSearchGroup() {
		// A fresh map per call fixes the key at send time. requestDidFinished reads it back from
		// the request's parameters to compare with the field. From the search action, the key can
		// be empty; that reply then matches only while the field stays blank.
		String key = edit_search.getText().toString().trim();
		SearchGroupRequest searchGroupRequest = new SearchGroupRequest();
		Map<String, String> params = new HashMap<String, String>();
		params.put("key", key);
		searchGroupRequest.setupWithListener(this, params).execute();
	}

}
