/*
 * Lets the user set a new password after a reset check: the new password is typed twice and sent
 * as a ForgetPasswordRequest together with the login name and check code from the launching
 * intent's extras. On success it shows a toast, pops back to MainFragmentActivity and starts
 * LoginActivity; on failure it shows a busy toast followed by the server's message.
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

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.requests.account.ForgetPasswordRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码
 */
public class ResetPasswordActivity extends SXBaseActivity {

	private EditText et_password,et_checkcode;
	private Button bt_next;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_reset_password);
		super.initApplicationView();
		pushActivityToStack(this);
		bt_next = (Button) findViewById(R.id.bt_next);
		et_password = (EditText) findViewById(R.id.et_password);
		et_checkcode = (EditText) findViewById(R.id.et_checkcode);
	}

	@Override
	protected void setupApplicationSkin() {
	}

	@Override
	protected void initApplicationData() {
		setTitle("输入新密码");
	}

	@Override
	protected void initApplicationListenner() {
		bt_next.setOnClickListener(this);
		// bt_next is clickable and blue only while the trimmed first password field is non-empty.
		et_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String password = et_password.getText().toString().trim();
				if(TextUtils.isEmpty(password)){
					bt_next.setClickable(false);
					bt_next.setBackgroundResource(R.drawable.button_circle_gray);
				}else{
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

	}

	@Override
	public void requestDidFinished(SXBaseDataRequest request,
			SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		// Both toasts are shown on failure, first the generic busy message and then the server's
		// own error.
		if (requestResult.isResponseSuccess() == false) {
			NameToast.show(mContext, "对不起，服务器忙");
			requestResult.showErrorMessage(mContext);
		} else {
			NameToast.show(mContext, "修改密码成功");
			// The stack is popped first, and only then is the login screen started.
			popToTheActivity(MainFragmentActivity.class);
			startActivity(new Intent(mContext,LoginActivity.class));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_next:
			String password = et_password.getText().toString().trim();
			String repeatpassword = et_checkcode.getText().toString().trim();
			// The empty-password toast appears only when both fields are empty. If just one is
			// empty, the equality check below catches it: "abc" and "" give the mismatch toast.
			if (TextUtils.isEmpty(password)
					&& TextUtils.isEmpty(repeatpassword)) {
				NameToast.show(mContext, "对不起，输入密码不能为空");
				return;
			} else if (!repeatpassword.equals(password)) {
				NameToast.show(mContext, "对不起，两次输入的密码不相同");
				return;
			} else {
				// Login name and check code are taken from the extras bundle passed in by the
				// previous step.
				String loginname = getIntent().getExtras().getString(
						"loginname");
				String checkcode = getIntent().getExtras().getString(
						"checkcode");
				ForgetPasswordRequest forgetPasswordRequest = new ForgetPasswordRequest();
				Map<String, String> psswordParams = new HashMap<String, String>();
				psswordParams.put("loginname", loginname);
				// The confirmation value is sent; at this point it equals the first password.
				psswordParams.put("password", repeatpassword);
				psswordParams.put("checkcode", checkcode);
				forgetPasswordRequest.setupWithListener(this, psswordParams)
						.execute();
			}
			break;
		}
	}
}
