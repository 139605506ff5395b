/*
 * Login screen that restores cached credentials into the form, checks that both fields are filled
 * and sends them in a LoginRequest. The base activity drives setup in the order view, skin, data,
 * listeners, and the widget fields are only usable after initApplicationView binds them. Text
 * watchers keep the login button and the clear icons in step with the fields, and onClick routes
 * every button. The result comes back through requestDidFinished: a failure only shows the error,
 * while a success caches the name, password and returned member, marks the application as logged
 * in and closes this screen.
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
import android.widget.ImageView;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.account.LoginRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录响应类
 */

public class LoginActivity extends SXBaseActivity {
	private EditText et_loginname;
	private EditText et_password;
	private Button btn_login;
	private Button bt_forget_password;// 忘记密码
	private ImageView image_pwd_delete;// 清空
	private ImageView image_name_delete;

	@Override
	protected void initApplicationView() {
		// The layout has to be set before the findViewById calls below, or they would find no
		// views.
		setContentView(R.layout.activity_login);
		super.initApplicationView();
		pushActivityToStack(this);
		et_loginname = (EditText) findViewById(R.id.et_loginname);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		bt_forget_password = (Button) findViewById(R.id.bt_forget_password);
		image_pwd_delete = (ImageView) findViewById(R.id.image_pwd_delete);// 清空输入的密码
		image_name_delete = (ImageView) findViewById(R.id.image_name_delete);
	}

	@Override
	protected void setupApplicationSkin() {
		// 显示头部导航
		bt_top_right.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initApplicationData() {

		bt_top_right.setText("注册");
		setTitle("登录");
		// Each cached value has its first and last character removed before display, so a
		// 7-character cached value shows as its middle 5. A value shorter than 2 characters would
		// make substring throw.
		if (BaseDataCacheManager.getSharedInstance().hasObject(
				"KEY_LOGIN_USER_NAME")) {
			String loginName = BaseDataCacheManager.getSharedInstance()
					.getCachedString("KEY_LOGIN_USER_NAME");
			loginName = loginName.substring(1, loginName.length() - 1);
			et_loginname.setText(loginName);
			// Puts the cursor after the restored name so typing continues at its end.
			int index = et_loginname.getSelectionStart();
			if (index <= loginName.length()) {
				et_loginname.setSelection(loginName.length());
			}
		}
		if (BaseDataCacheManager.getSharedInstance().hasObject(
				"KEY_LOGIN_USER_PASSWORD")) {
			String loginPassword = BaseDataCacheManager.getSharedInstance()
					.getCachedString("KEY_LOGIN_USER_PASSWORD");
			// The password is stripped the same way as the name.
			loginPassword = loginPassword.substring(1, loginPassword.length() - 1);
			et_password.setText(loginPassword);
		}

	}

	@Override
	protected void initApplicationListenner() {
		btn_login.setOnClickListener(this);
		bt_forget_password.setOnClickListener(this);
		image_name_delete.setOnClickListener(this);
		image_pwd_delete.setOnClickListener(this);

		// Only the name field decides whether the login button is clickable and blue. An empty or
		// all-space name greys the button out and hides the name clear icon.
		et_loginname.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String userName = et_loginname.getText().toString().trim();
				if (TextUtils.isEmpty(userName)) {
					btn_login.setClickable(false);
					btn_login
							.setBackgroundResource(R.drawable.button_circle_gray);
					image_name_delete.setVisibility(View.GONE);
				} else {
					btn_login.setClickable(true);
					btn_login
							.setBackgroundResource(R.drawable.button_circle_blue);
					image_name_delete.setVisibility(View.VISIBLE);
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

		// This watcher only toggles the password clear icon and never touches the login button, so
		// onClick still has to check for an empty password.
		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String userPassWord = et_password.getText().toString().trim();
				if (TextUtils.isEmpty(userPassWord)) {
					image_pwd_delete.setVisibility(View.GONE);
				} else {
					image_pwd_delete.setVisibility(View.VISIBLE);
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
	public void onClick(View v) {

		switch (v.getId()) {
		// Opens registration from the top-right navigation button, which setupApplicationSkin
		// makes visible.
		case R.id.bt_top_nav_right:
			Intent registIntent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			startActivity(registIntent);
			break;
		case R.id.image_name_delete:
			// Clearing the name also clears the password.
			et_loginname.setText("");
			et_password.setText("");

			break;
		case R.id.image_pwd_delete:
			et_password.setText("");
			break;
		case R.id.btn_login:
			String userName = et_loginname.getText().toString().trim();
			String userPwd = et_password.getText().toString().trim();
			// The fields are checked in order, so when both are empty only the name message
			// appears.
			if (TextUtils.isEmpty(userName)) {
				NameToast.show(LoginActivity.this, "对不起，用户名不能为空!");
			} else if (TextUtils.isEmpty(userPwd)) {
				NameToast.show(LoginActivity.this, "对不起，密码不能为空!");
			} else {
				LoginRequest loginRequest = new LoginRequest();

				Map<String, String> params = new HashMap<String, String>();
				params.put("loginname", userName);
				params.put("password", userPwd);
				// The activity is passed as the listener, so the outcome arrives in
				// requestDidFinished.
				loginRequest.setupWithListener(this, params).execute();
			}
			break;
		case R.id.bt_forget_password:
			Intent mIntent = new Intent(LoginActivity.this,
					ForgetPasswordActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;

		}
	}

	@Override
	protected void handlerHandleMessage(Message msg) {

	}

	/**
	 * The only request started from this screen is the LoginRequest, so the success branch treats
	 * the response as a login result.
	 */
	@Override
	public void requestDidFinished(SXBaseDataRequest request,
								   SXRequestResult requestResult) {
		super.requestDidFinished(request, requestResult);
		if (!requestResult.isResponseSuccess()) {
			requestResult.showErrorMessage(mContext);
		} else {
			// The name and password are read from the fields again at completion time rather than
			// taken from the request parameters. The cache therefore holds whatever the fields
			// show at that moment.
			BaseDataCacheManager.getSharedInstance().addObject(
					"KEY_LOGIN_USER_NAME",
					et_loginname.getText().toString().trim());
			BaseDataCacheManager.getSharedInstance().addObject(
					"KEY_LOGIN_USER_PASSWORD",
					et_password.getText().toString().trim());

			// The cast assumes that a successful login returns a MemberModel as its response data.
			MemberModel memberModel = (MemberModel) requestResult.responseData;
			BaseDataCacheManager.getSharedInstance().addObject(
					"KEY_LOGIN_USER", memberModel);
			// 设置Application的登录状态
			Application application = (Application) SXBaseApplication
					.getSharedInstance();
			application.loginApp();
			SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(
					LoginActivity.this);
			// popToTheActivity is called with this class, and then finish closes the login screen
			// itself.
			popToTheActivity(LoginActivity.class);
			LoginActivity.this.finish();

		}
	}
}
