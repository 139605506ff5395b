/*
 * Runs the first step of password recovery: the user enters a phone number, the next button is
 * enabled only while the trimmed field is non-empty, and clicking it sends an SMS code request.
 * When the request succeeds it shows a toast and opens the second step with the number as the
 * loginname extra; when it fails the error message is shown.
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
import cn.gx189.esurfing.travel.requests.commons.SendSmsRequest;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordActivity extends SXBaseActivity {

    private Button bt_next;
    private EditText et_loginname;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_forget_password);
        super.initApplicationView();
        pushActivityToStack(this);

        bt_next = (Button) findViewById(R.id.bt_next);
        et_loginname = (EditText) findViewById(R.id.et_loginname);
    }

    @Override
    protected void setupApplicationSkin() {

    }

    @Override
    protected void initApplicationData() {
        this.setTitle("找回密码");
    }

    @Override
    protected void initApplicationListenner() {
        bt_next.setOnClickListener(this);

        // Whitespace-only input counts as empty, so the button stays gray and unclickable.
        et_loginname.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // Every request that finishes here is treated as the SMS request, the only one this screen
        // issues.
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
        } else {
            NameToast.show(mContext, "验证码发送成功，请注意查收");
            // The number is read from the field again when the reply arrives and travels on as the
            // loginname extra.
            String loginname = et_loginname.getText().toString().trim();
            Intent intent = new Intent(mContext, ForgetPasswordSecondActivity.class);
            intent.putExtra("loginname", loginname);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_next:
            String phone = et_loginname.getText().toString().trim();
            // Checked again here because the watcher runs only after the text changes, so until
            // then the button's state comes from the layout.
            if (TextUtils.isEmpty(phone)) {
                NameToast.show(mContext, "对不起，手机号不能为空!");
            } else {
                SendSmsRequest sendSmsRequest = new SendSmsRequest();
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", phone);
                // Uses the same method value as the resend request on the second step.
                params.put("method", "2");
                sendSmsRequest.setupWithListener(this, params).execute();
            }
            break;
        }
    }
}
