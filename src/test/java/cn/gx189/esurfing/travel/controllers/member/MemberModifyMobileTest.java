/*
 * Follows the mobile change across three screens: the number entry screen, the code screen it
 * starts, and the login screen the code screen starts after a correct code. Each screen is built
 * from the intent the previous one started, so the number shown on the code screen proves it was
 * passed along. The test ends by logging in with the new number and password 123456 and checks
 * that the same member id comes back.
 */
package cn.gx189.esurfing.travel.controllers.member;

import static cn.gx189.esurfing.travel.Screens.click;
import static cn.gx189.esurfing.travel.Screens.nextStarted;
import static cn.gx189.esurfing.travel.Screens.open;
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
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import stubserver.AccountApi;
import stubserver.ApiServer;

/** Changing my mobile: the code sent to the new one moves the account; I log in again with it. */
@RunWith(RobolectricTestRunner.class)
public class MemberModifyMobileTest {
    private final ApiServer server = TestServers.start();

    @Test
    public void codeSentToTheNewMobileMovesTheAccount() {
        AccountApi.Member me = Screens.loginNew("换号码");
        String newMobile = Screens.newMobile();
        MemberModifyMobileActivity first = open(MemberModifyMobileActivity.class, null);
        type(first, R.id.et_loginname, newMobile);
        click(first, R.id.bt_next);
        MemberMobileCodeActivity code = open(MemberMobileCodeActivity.class, nextStarted(first));
        assertEquals("+86-" + newMobile + "的验证码", Screens.text(code.getWindow().getDecorView(), R.id.tv_mobile));
        // The code comes from the stub's AccountApi.smsCode for the new number rather than from a
        // fixed value typed in.
        type(code, R.id.edit_code, AccountApi.smsCode(newMobile, "0"));
        click(code, R.id.bt_next);
        LoginActivity login = open(LoginActivity.class, nextStarted(code));
        Application app = (Application) RuntimeEnvironment.getApplication();
        // A null login member shows that the change logged the app out before the login screen
        // appeared.
        assertNull(app.loginMember);
        synchronized (server) {
            assertEquals(newMobile, me.mobile);
        }
        type(login, R.id.et_loginname, newMobile);
        type(login, R.id.et_password, "123456");
        click(login, R.id.btn_login);
        Screens.idleUntil(login::isFinishing);
        assertEquals(me.memberid, app.loginMember.memberid);
    }
}
