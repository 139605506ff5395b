/*
 * Offers two ways to add: a search box that hands off to TalkGroupSearchActivity, and a row that
 * opens the CaptureActivity scanner. Nothing is typed into the box here; gaining focus opens the
 * search screen, so the box starts unfocusable, becomes focusable on click and is reset when that
 * screen returns.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.google.zxing.client.android.CaptureActivity;
import cn.gx189.esurfing.travel.R;

/**
 * 搜索控制层
 * 
 */
public class AddSearchActivity extends SXBaseActivity {

	/**
	 * Request code that ties the search screen's result back to onActivityResult.
	 */
	private final int TO_SEARCH_GROUP = 17;

	private EditText edit_search;
	private ImageView image_code;
	private RelativeLayout rl_sweep;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_session_to_add_search);
		super.initApplicationView();
		pushActivityToStack(this);
		edit_search = (EditText) findViewById(R.id.edit_search);
		rl_sweep = (RelativeLayout) findViewById(R.id.rl_sweep);

	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		setTitle("添加");
	}

	@Override
	protected void initApplicationListenner() {
		// Kept unfocusable until clicked, so focus given when the screen starts does not open the
		// search screen.
		edit_search.setFocusable(false);
		edit_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				edit_search.setFocusable(true);
				edit_search.setFocusableInTouchMode(true);
				edit_search.requestFocus();
			}
		});
		rl_sweep.setOnClickListener(this);
		edit_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus opens the search; losing it does nothing.
				if (hasFocus) {
					Intent intent = new Intent(mContext,
							TalkGroupSearchActivity.class);
					startActivityForResult(intent, TO_SEARCH_GROUP);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clears the box and makes it unfocusable again, so the next click goes through the click
		// listener and opens the search once more.
		if (requestCode == TO_SEARCH_GROUP) {
			edit_search.setText("");
			edit_search.setFocusable(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 启动二维码扫描
		case R.id.rl_sweep:
			// Starts the scanner without waiting for a result.
			Intent intent = new Intent(mContext, CaptureActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void handlerHandleMessage(Message msg) {

	}

}
