/*
 * First registration step: takes a mobile number, asks the server to send an SMS code to it and,
 * on success, opens the code-entry step with that number. It reuses the forget-password layout and
 * overwrites the layout's title and texts in initApplicationData. onClick starts a SendSmsRequest,
 * and requestDidFinished receives its result.
 */
package cn.gx189.esurfing.travel.controllers.account;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.requests.commons.SendSmsRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 输入手机号码 获取验证码
 */
public class RegisterActivity extends SXBaseActivity {

	private TextView tv_dec;
	private TextView tv_introduce;
	private Button bt_next;
	private EditText et_loginname;

	@Override
	protected void initApplicationView() {
		// This step shares the forget-password layout, so every id bound below must exist in that
		// layout.
		setContentView(R.layout.activity_forget_password);
		super.initApplicationView();
		pushActivityToStack(this);

		tv_dec = (TextView) findViewById(R.id.tv_dec);
		tv_introduce = (TextView) findViewById(R.id.tv_introduce);
		bt_next = (Button) findViewById(R.id.bt_next);
		et_loginname = (EditText) findViewById(R.id.et_loginname);
	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
		setTitle("注册");
		tv_dec.setText("你将免费收到验证短信。手机注册能有效的让你的朋友找到你,我们会对你的手机号码严格保密");
		tv_introduce.setText("输入您的手机号码");
	}

	@Override
	protected void initApplicationListenner() {
		bt_next.setOnClickListener(this);
		// An empty or all-space number makes the next button unclickable and grey, and any other
		// text re-enables it.
		et_loginname.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				String userName = et_loginname.getText().toString().trim();
				if (TextUtils.isEmpty(userName)) {
					bt_next.setClickable(false);
					bt_next.setBackgroundResource(R.drawable.button_circle_gray);
				} else {
					bt_next.setClickable(true);
					bt_next.setBackgroundResource(R.drawable.button_circle_blue);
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
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		}
	}

	/**
	 * The SMS request is the only request sent from here, so a success goes straight to the next
	 * step.
	 */
	@Override
	public void requestDidFinished(SXBaseDataRequest request,
								   SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			NameToast.show(mContext, "验证发送成功，请注意查收");
			// The number is read from the field again, so the next step receives any edits made
			// while the request was running.
			String phone = et_loginname.getText().toString().trim();
			Intent intent = new Intent(mContext, RegisterSecondActivity.class);
			// RegisterSecondActivity reads this extra under the key mobile.
			intent.putExtra("mobile", phone);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_next:
			String phone = et_loginname.getText().toString().trim();

			if (TextUtils.isEmpty(phone)) {
				NameToast.show(mContext, "手机号码不能为空");
			} else {
				SendSmsRequest sendSmsRequest = new SendSmsRequest();
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", phone);
				// Sends method 0 along with the number, and the second step sends the same value
				// when it resends the code.
				params.put("method", "0");
				sendSmsRequest.setupWithListener(this, params).execute();
			}

			break;
		default:
			break;
		}

	}

}
