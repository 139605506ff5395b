/*
 * Asks for the new mobile number and requests an SMS code for it, then hands the number to
 * MemberMobileCodeActivity, where the code is entered. It reuses the forget-password layout and
 * only changes the title and description text. The button checks for an empty number before
 * sending. The SMS request is the only request this screen sends, so any successful reply opens
 * the code screen.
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

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.requests.commons.SendSmsRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改手机号
 */
public class MemberModifyMobileActivity extends SXBaseActivity {

    private Button bt_next;
    private EditText et_loginname;
    private TextView tv_dec;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_forget_password);
        super.initApplicationView();
        pushActivityToStack(this);
        tv_dec = (TextView) findViewById(R.id.tv_dec);
        et_loginname = (EditText) findViewById(R.id.et_loginname);
        bt_next = (Button) findViewById(R.id.bt_next);
    }

    @Override
    protected void setupApplicationSkin() {
    }

    @Override
    protected void initApplicationData() {
        setTitle("更改号码");
        tv_dec.setText("您将收到验证身份的短信来更新手机号码");
    }

    @Override
    protected void initApplicationListenner() {
        bt_next.setOnClickListener(this);

        //检测手机号
        et_loginname.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Colour only; onClick still rejects an empty number.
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
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // On failure the user stays on this screen to correct the number and send again.
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
        } else {
            NameToast.show(mContext, "验证发送成功，请注意查收");
            // The number is read from the field again when the reply arrives rather than kept from
            // the click, so it is whatever the field holds at that moment.
            String mobile = et_loginname.getText().toString().trim();
            Intent intent = new Intent(mContext, MemberMobileCodeActivity.class);
            intent.putExtra("mobile", mobile);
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
                    break;
                }
                SendSmsRequest sendSmsRequest = new SendSmsRequest();
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", phone);
                // Mobile plus method 0 is the same pair MemberMobileCodeActivity sends for a
                // resend.
                params.put("method", "0");
                sendSmsRequest.setupWithListener(this, params).execute();
                break;
        }
    }
}
