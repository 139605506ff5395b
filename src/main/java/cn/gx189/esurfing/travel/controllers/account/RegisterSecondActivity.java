/*
 * Second registration step, where the user enters the SMS code sent to the mobile number passed in
 * by the previous step. A successful resend starts a countdown, driven by handler messages, that
 * keeps the resend button disabled until the count reaches zero. Pressing next checks the code's
 * length and forwards this activity's own intent, now carrying both mobile and checkcode, to
 * RegisterThirdActivity.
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
 * 输入短信验证码
 */
public class RegisterSecondActivity extends SXBaseActivity {
	private EditText edit_code;
	private Button bt_checkcode;
	private Button bt_next;
	private Intent intent;
	private String mobile;
	private TextView tv_mobile;
	/**
	 * Seconds left in the resend countdown, reset to 30 each time it reaches zero.
	 */
	private int checkCodeRepeat = 30;
	/**
	 * Message code for one countdown tick, sent through mHandler.
	 */
	private final short FINISH_CHECK_CODE = 0x11;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_member_mobile_code);
		super.initApplicationView();
		pushActivityToStack(this);
		intent = getIntent();
		// Requires the launching intent to carry extras with the mobile key. Without extras,
		// getExtras returns null and this line throws.
		mobile = intent.getExtras().getString("mobile");
		edit_code = (EditText) findViewById(R.id.edit_code);
		bt_checkcode = (Button) findViewById(R.id.bt_checkcode);
		bt_next = (Button) findViewById(R.id.bt_next);
		tv_mobile = (TextView) findViewById(R.id.tv_mobile);
	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
		setTitle("输入验证码");
		tv_mobile.setText("+86-" + mobile + "的验证码");

	}

	@Override
	protected void initApplicationListenner() {

		bt_checkcode.setOnClickListener(this);
		bt_next.setOnClickListener(this);
		edit_code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only the button colour follows the input and the button stays clickable, so
				// onClick must check the code.
				if (TextUtils.isEmpty(s)) {
					bt_next.setBackgroundResource(R.drawable.button_circle_gray);
				} else {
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
		// The first tick arrives 500 ms after a successful resend and takes the count from 30 to
		// 29, showing 29秒后重发. Each later tick follows one second after the previous one. The tick
		// that reaches 0 restores the text, resets the count to 30 and re-enables the button, so
		// the button stays disabled for about 29 seconds.
		case FINISH_CHECK_CODE:
			// 重发倒计时，每秒刷新一次
			checkCodeRepeat--;
			if (checkCodeRepeat == 0) {
				bt_checkcode.setText("重新发送验证码");
				checkCodeRepeat = 30;
				bt_checkcode.setEnabled(true);
			} else {
				bt_checkcode.setEnabled(false);
				bt_checkcode.setText(String.format("%d秒后重发", checkCodeRepeat));
				mHandler.sendEmptyMessageDelayed(FINISH_CHECK_CODE, 1000);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else if (request instanceof SendSmsRequest) {
			NameToast.show(mContext, "重新发送验证码成功，请注意查收");
			mHandler.sendEmptyMessageDelayed(FINISH_CHECK_CODE, 500);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_next:
			String checkcode = edit_code.getText().toString().trim();
			if (TextUtils.isEmpty(checkcode)) {
				NameToast.show(mContext, "对不起，验证码不能为空");
			} else if (checkcode.length() < 4 || checkcode.length() > 6) {
				NameToast.show(mContext, "输入验证码格式错误");
			} else {
				// 跳转
				getIntent().putExtra("checkcode", checkcode);
				// Retargeting the existing intent keeps the mobile extra from the first step
				// alongside the new checkcode.
				getIntent().setClass(mContext, RegisterThirdActivity.class);
				startActivity(getIntent());
			}
			break;
		case R.id.bt_checkcode:
			// Resends to the same number with the same method value as the first step, and the
			// countdown starts only once this request succeeds.
			SendSmsRequest sendSmsRequest = new SendSmsRequest();
			Map<String, String> smsParams = new HashMap<String, String>();
			smsParams.put("mobile", mobile);
			smsParams.put("method", "0");
			sendSmsRequest.setupWithListener(this, smsParams).execute();
			break;
		default:
			break;
		}
	}

}
