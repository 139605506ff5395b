/*
 * Changes the member's password. The button checks that the old, new and repeated passwords are
 * filled in and that the two new ones match, then sends the old and new passwords to the server.
 * On success it hides the keyboard, returns to the main screen, opens login, and then sends a
 * server logout and logs out locally. The logout reply comes back to the same requestDidFinished;
 * since it is not a ModifyPasswordRequest, a successful reply does nothing more and a failed one
 * shows its error message.
 */
package cn.gx189.esurfing.travel.controllers.member;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.altalix.android.SXBaseApplication;
import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.net.SXBaseDataRequest;
import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXSoftKeyBoardManager;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import cn.gx189.esurfing.travel.requests.account.LogoutRequest;
import cn.gx189.esurfing.travel.requests.account.ModifyPasswordRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改密码
 */
public class MemberModifyPasswordActivity extends SXBaseActivity {
    private EditText edit_oldpassword, edit_newpassword,edit_repeat_password;
    private Button bt_next;

    @Override
    protected void initApplicationView() {
        setContentView(R.layout.activity_member_modify_password);
        super.initApplicationView();
        pushActivityToStack(this);

        bt_next = (Button) findViewById(R.id.bt_next);
        edit_oldpassword = (EditText) findViewById(R.id.edit_oldpassword);
        edit_newpassword = (EditText) findViewById(R.id.edit_newpassword);
        edit_repeat_password=(EditText) findViewById(R.id.edit_repeat_password);

    }

    @Override
    protected void setupApplicationSkin() {
    }

    @Override
    protected void initApplicationData() {
        setTitle("修改密码");
    }

    @Override
    protected void initApplicationListenner() {
        bt_next.setOnClickListener(this);
    }


    @Override
    protected void handlerHandleMessage(Message msg) {
    }

    @Override
    public void requestDidFinished(SXBaseDataRequest request, SXRequestResult requestResult) {
        super.requestDidFinished(request, requestResult);
        // Failure leaves the fields as typed so the user can correct them.
        if (!requestResult.isResponseSuccess()) {
            requestResult.showErrorMessage(mContext);
        } else {
            if (request instanceof ModifyPasswordRequest) {
                // Navigation to login happens before the logout request is sent, and neither step
                // waits for the other's reply.
                SXSoftKeyBoardManager.getSharedInstance().hideInputMethodManager(this);
                popToTheActivity(MainFragmentActivity.class);
                startActivity(new Intent(mContext, LoginActivity.class));

                LogoutRequest logoutRequest = new LogoutRequest();
                logoutRequest.setupWithListener(this).execute();
                Application appDelegate = (Application) SXBaseApplication.getSharedInstance();
                appDelegate.logoutApp();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                // All three values are trimmed, so leading and trailing spaces are not part of the
                // password sent, and a field of only spaces counts as empty.
                String oldpassword = edit_oldpassword.getText().toString().trim();
                String password = edit_newpassword.getText().toString().trim();
                String repeatpassword=edit_repeat_password.getText().toString().trim();
                // Checks run in field order and stop at the first problem; for example, with both
                // the old and new fields empty, only the old one is reported.
                if (StringUtils.isEmpty(oldpassword)) {
                    NameToast.show(mContext, "旧密码不能为空");
                    break;
                }
                if (StringUtils.isEmpty(password)) {
                    NameToast.show(mContext, "密码不能为空");
                    break;
                }
                if (StringUtils.isEmpty(repeatpassword)) {
                    NameToast.show(mContext, "重复密码不能为空");
                    break;
                }
                // The comparison is exact and case-sensitive after trimming. The repeated password
                // is used only here and is not sent.
                if(!password.equals(repeatpassword)){
                    NameToast.show(mContext, "两次输入的新密码不一致，请重新输入");
                    break;
                }
                ModifyPasswordRequest request = new ModifyPasswordRequest();
                Map<String, String> params = new HashMap<String, String>();
                params.put("oldpassword", oldpassword);
                params.put("password", password);
                request.setupWithListener(this, params).execute();
                break;
        }
    }
}
