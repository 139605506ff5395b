/*
 * Runs the second step of password recovery: the user enters the SMS code, and next forwards it,
 * together with the extras received from the first step, to the reset screen. Resend requests a
 * new SMS for the stored loginname; on success a handler loop counts down from 30, re-enabling the
 * button when it finishes.
 */
package cn.gx189.esurfing.travel.controllers.account;

import android.content.Intent;
import android.graphics.Color;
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

public class ForgetPasswordSecondActivity extends SXBaseActivity {

    private Button bt_next;

    private Button bt_resend;
    private EditText et_checkcode;
    private final short FINISH_CODE = 3;
    /**
     * The incoming intent, holding loginname; it is reused for the next screen so that extra
     * carries forward.
     */
    private Intent intent;
    private static final short START_DJS = 1;

    private static final short STOP_DJS = 2;

    /**
     * Seconds left in the resend countdown; reset to 30 when the countdown ends.
     */
    private int num = 30;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_forget_password2);
        super.initApplicationView();
        pushActivityToStack(this);
        bt_next = (Button) findViewById(R.id.bt_next);
        bt_resend = (Button) findViewById(R.id.bt_resend);
        et_checkcode = (EditText) findViewById(R.id.et_checkcode);
        intent = this.getIntent();
    }

    @Override
    protected void setupApplicationSkin() {

    }

    @Override
    protected void initApplicationData() {
        this.setTitle("输入验证码");
    }

    @Override
    protected void initApplicationListenner() {
        bt_next.setOnClickListener(this);
        bt_resend.setOnClickListener(this);
        et_checkcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String checkcode = et_checkcode.getText().toString().trim();
                if (TextUtils.isEmpty(checkcode)) {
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
        switch (msg.what) {
        case START_DJS:
            // Each tick shows num and then decrements it, so a round shows 30 down to 1; the red
            // color is set on the tick that shows 10.
            bt_resend.setText(String.format("%d秒后重发", num));
            num--;
            if (num > 0) {
                if (num < 10) {
                    bt_resend.setTextColor(Color.RED);
                }
                mHandler.sendEmptyMessageDelayed(START_DJS, 1000);
            } else {
                // When the tick showing 1 brings num to 0, the stop message runs one second later,
                // about 30 seconds after the first tick.
                mHandler.sendEmptyMessageDelayed(STOP_DJS, 1000);
            }

            break;
        case STOP_DJS:
            num = 30;
            // Clicks come back only here or on a failed request; during the countdown resend stays
            // disabled.
            bt_resend.setClickable(true);
            bt_resend.setText("重新发送验证码");
            break;
        case FINISH_CODE:
            finish();
            break;

        default:
            break;

        }
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
            // Re-enabled on failure because the click disabled it and no countdown will run.
            bt_resend.setClickable(true);
        } else {
            NameToast.show(mContext, "重新发送验证码成功，请注意查收");
            // The countdown starts only after a successful send.
            mHandler.sendEmptyMessage(START_DJS);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_next:
            String checkcode = et_checkcode.getText().toString().trim();
            // Retargets the received intent, so loginname from the first step and the new
            // checkcode both reach the reset screen.
            intent.setClass(mContext, ResetPasswordActivity.class);
            intent.putExtra("checkcode", checkcode);
            startActivity(intent);
            break;
        case R.id.bt_resend:
            SendSmsRequest sendSmsRequest = new SendSmsRequest();
            // Disabled before sending so repeated taps cannot start further requests until the
            // reply or the countdown ends.
            bt_resend.setClickable(false);
            Map<String, String> params = new HashMap<String, String>();
            // The number comes from the extra set by the first step.
            params.put("mobile", intent.getExtras().getString("loginname"));
            params.put("method", "2");
            sendSmsRequest.setupWithListener(this, params).execute();

            break;
        }
    }
}
