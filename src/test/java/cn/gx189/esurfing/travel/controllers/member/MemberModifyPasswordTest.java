/*
 * Checks the password change twice on one screen. A wrong old password must show an error toast
 * and leave the screen open. The right one must start the login screen with the app logged out. On
 * that login screen the old password is refused and the new one accepted, which shows the change
 * reached the server.
 */
package cn.gx189.esurfing.travel.controllers.member;

import static cn.gx189.esurfing.travel.Screens.click;
import static cn.gx189.esurfing.travel.Screens.nextStarted;
import static cn.gx189.esurfing.travel.Screens.open;
import static cn.gx189.esurfing.travel.Screens.toastShown;
import static cn.gx189.esurfing.travel.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import stubserver.AccountApi;

/** Changing my password: the old one is checked, then I am logged out and only the new one logs in. */
@RunWith(RobolectricTestRunner.class)
public class MemberModifyPasswordTest {

    @Test
    public void wrongOldPasswordIsRefusedThenTheNewOneLogsIn() {
        AccountApi.Member me = Screens.loginNew("改密码");
        Application app = (Application) RuntimeEnvironment.getApplication();
        MemberModifyPasswordActivity change = open(MemberModifyPasswordActivity.class, null);
        type(change, R.id.edit_oldpassword, "wrong");
        type(change, R.id.edit_newpassword, "new456");
        type(change, R.id.edit_repeat_password, "new456");
        click(change, R.id.bt_next);
        toastShown("原密码错误");

        // Only the old password is retyped; the new and repeat fields still hold new456 from the
        // first attempt.
        type(change, R.id.edit_oldpassword, "123456");
        click(change, R.id.bt_next);
        LoginActivity login = open(LoginActivity.class, nextStarted(change));
        assertNull(app.loginMember);
        type(login, R.id.et_loginname, me.mobile);
        // 123456 is the old password, the one accepted above as correct, so this attempt must now
        // fail.
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        toastShown("用户名或密码错误");
        type(login, R.id.et_password, "new456");
        click(login, R.id.btn_login);
        // Waits until the login screen is finishing before reading loginMember.
        Screens.idleUntil(login::isFinishing);
        assertEquals(me.memberid, app.loginMember.memberid);
    }
}
