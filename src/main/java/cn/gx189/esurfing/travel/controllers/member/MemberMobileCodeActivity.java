/*
 * Lets the member confirm a new mobile number with an SMS code. It shows the number passed in by
 * the previous screen, can ask for the code again, and sends the number and typed code to change
 * the login mobile. All replies arrive in requestDidFinished, which chooses by request type. A
 * successful change sends a server logout and logs out locally; once the logout answers, the
 * screen returns to the main screen and opens login. A resend success starts a countdown driven
 * through handlerHandleMessage.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import cn.gx189.esurfing.travel.requests.account.LogoutRequest;
import cn.gx189.esurfing.travel.requests.commons.SendSmsRequest;
import cn.gx189.esurfing.travel.requests.member.ModifyUserMobileRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 发送验证码，输入验证码
 */
public class MemberMobileCodeActivity extends SXBaseActivity {

    private Intent intent;
    private String mobile;
    private EditText edit_code;
    private Button bt_checkcode, bt_next;
    private TextView tv_mobile;
    /**
     * Seconds left before the resend button comes back. It is reset to 30 when the countdown ends,
     * so the next resend starts from the same length.
     */
    private int checkCodeRepeat = 30;
    /**
     * Message code for one countdown tick.
     */
    private final short FINISH_CHECK_CODE = 17;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_member_mobile_code);
        super.initApplicationView();
        pushActivityToStack(this);
        intent = getIntent();
        // The number must arrive as the mobile extra, as MemberModifyMobileActivity sends it.
        // Without any extras, getExtras returns null and this line throws.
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

        //检测验证码
        edit_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the button colour follows the field; the click handler still checks for an
                // empty code itself.
                if (TextUtils.isEmpty(s)) {
                    bt_next.setBackgroundResource(R.drawable.button_circle_gray);
                } else {
                    bt_next.setBackgroundResource(R.drawable.button_circle_blue);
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
        switch (msg.what) {
            case FINISH_CHECK_CODE:
                // Worked trace: from 30, the first tick makes 29, disables the button, shows 29
                // seconds and reposts in 1000 ms. The tick that reaches 0 restores the resend
                // label, resets the count to 30 and enables the button without reposting, which
                // ends the chain.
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
        }
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // A failed LogoutRequest is let through to the else branch so the user still reaches
        // login; any other failure only shows its message.
        if (!requestResult.isResponseSuccess() && !(request instanceof LogoutRequest)) {
            requestResult.showErrorMessage(mContext);
        } else {
            if (request instanceof ModifyUserMobileRequest) {
                NameToast.show(mContext, "更改手机号码成功，请重新登录");//请重新登录
                // The server logout is not awaited. Its later answer lands in the else branch
                // below, which returns to the main screen and opens login.
                LogoutRequest logoutRequest = new LogoutRequest();
                logoutRequest.setupWithListener(this).execute();

                Application appDelegate = (Application) SXBaseApplication.getSharedInstance();
                appDelegate.logoutApp();
            } else if (request instanceof SendSmsRequest) {
                NameToast.show(mContext, "重新发送验证码成功，请注意查收");
                // The first tick is posted 500 ms after the resend succeeds, and each later tick
                // comes a second apart.
                mHandler.sendEmptyMessageDelayed(FINISH_CHECK_CODE, 500);
            } else {
                // Reached by the LogoutRequest response, the only other request this screen sends,
                // whether or not the server logout succeeded: the local login is already cleared.
                popToTheActivity(MainFragmentActivity.class);
                startActivity(new Intent(mContext, LoginActivity.class));
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                // The code is trimmed, so a field of only spaces counts as empty and stops here.
                String checkcode = edit_code.getText().toString().trim();
                if (TextUtils.isEmpty(checkcode)) {
                    NameToast.show(mContext, "对不起，验证码不能为空");
                    break;
                }

                ModifyUserMobileRequest request = new ModifyUserMobileRequest();
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", mobile);
                params.put("checkcode", checkcode);
                request.setupWithListener(this, params).execute();
                break;

            //重新发送验证码
            case R.id.bt_checkcode:
                SendSmsRequest sendSmsRequest = new SendSmsRequest();
                Map<String, String> smsParams = new HashMap<String, String>();
                smsParams.put("mobile", mobile);
                // These are the same mobile and method parameters MemberModifyMobileActivity sends
                // for the first code.
                smsParams.put("method", "0");
                sendSmsRequest.setupWithListener(this, smsParams).execute();
                break;
        }
    }
}
