/*
 * Drives password recovery end to end under Robolectric against a stub API server. A member is
 * seeded with one password. The three recovery screens are then walked by opening each one from
 * the intent the previous screen started. The login screen that the reset screen starts is used to
 * show that the old password is now refused and the new one logs in.
 */
package cn.gx189.esurfing.travel.controllers.account;

import static cn.gx189.esurfing.travel.Screens.click;
import static cn.gx189.esurfing.travel.Screens.nextStarted;
import static cn.gx189.esurfing.travel.Screens.open;
import static cn.gx189.esurfing.travel.Screens.toastShown;
import static cn.gx189.esurfing.travel.Screens.type;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import stubserver.AccountApi;
import stubserver.ApiServer;

/** Recovering a forgotten password from the login screen: mobile, SMS code, new password. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {
    private final ApiServer server = TestServers.start();

    @Test
    public void newPasswordLogsInAndTheOldOneNoLonger() {
        AccountApi.Member m;
        synchronized (server) {
            // The member is created directly in the server's account area, inside a block
            // synchronized on the server, before any screen is opened.
            m = server.area(AccountApi.class).createMember(Screens.newMobile(), "old123", "阿忘", "");
        }
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.bt_forget_password);
        ForgetPasswordActivity first = open(ForgetPasswordActivity.class, nextStarted(login));
        type(first, R.id.et_loginname, m.mobile);
        click(first, R.id.bt_next);
        ForgetPasswordSecondActivity second = open(ForgetPasswordSecondActivity.class, nextStarted(first));
        // The code typed is whatever AccountApi.smsCode gives for this mobile with "2"; the
        // registration flow passes "0" instead.
        type(second, R.id.et_checkcode, AccountApi.smsCode(m.mobile, "2"));
        click(second, R.id.bt_next);
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, nextStarted(second));
        type(reset, R.id.et_password, "new456");
        type(reset, R.id.et_checkcode, "new456");
        click(reset, R.id.bt_next);
        // Finishing the reset must start the login screen: its intent is checked by class name and
        // then reused to open that screen.
        Intent again = nextStarted(reset);
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());

        LoginActivity relogin = open(LoginActivity.class, again);
        type(relogin, R.id.et_loginname, m.mobile);
        type(relogin, R.id.et_password, "old123");
        click(relogin, R.id.btn_login);
        // The old password now gets the server's refusal toast instead of a login.
        toastShown("用户名或密码错误");
        type(relogin, R.id.et_password, "new456");
        click(relogin, R.id.btn_login);
        // Login counts as done once the login screen is finishing; only then is the application's
        // loginMember compared with the seeded member.
        Screens.idleUntil(relogin::isFinishing);
        assertEquals(m.memberid, ((Application) RuntimeEnvironment.getApplication()).loginMember.memberid);
    }
}
