/*
 * Checks logging in under Robolectric against a stub API server, in three cases. A correct
 * password from the main screen ends logged in. A wrong one is refused with the server's message.
 * An empty one is stopped on the screen. member() seeds an account and enter() types mobile and
 * password and presses login; the application's loginMember field shows whether anyone is logged
 * in afterwards.
 */
package cn.gx189.esurfing.travel.controllers.account;

import static cn.gx189.esurfing.travel.Screens.click;
import static cn.gx189.esurfing.travel.Screens.nextStarted;
import static cn.gx189.esurfing.travel.Screens.open;
import static cn.gx189.esurfing.travel.Screens.toastShown;
import static cn.gx189.esurfing.travel.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import stubserver.AccountApi;
import stubserver.ApiServer;

/** Logging in with a registered mobile and its password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final ApiServer server = TestServers.start();
    /**
     * The running Robolectric application, read after each attempt to see who is logged in.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    /**
     * Seeds a member with a fresh mobile and the given password, synchronized on the server, and
     * returns it so the test can use its mobile and memberid.
     */
    private AccountApi.Member member(String password) {
        synchronized (server) {
            return server.area(AccountApi.class).createMember(Screens.newMobile(), password, "阿强", "");
        }
    }

    /**
     * Types both fields before pressing login; an empty string is typed as is, which the
     * empty-password case relies on.
     */
    private static void enter(LoginActivity login, String mobile, String password) {
        type(login, R.id.et_loginname, mobile);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
    }

    @Test
    public void logInFromTheMainScreen() {
        AccountApi.Member m = member("secret");
        MainFragmentActivity main = open(MainFragmentActivity.class, null);
        click(main, R.id.login);
        LoginActivity login = open(LoginActivity.class, nextStarted(main));
        enter(login, m.mobile, "secret");
        // Success needs both the login screen finishing and the main screen hiding its login bar,
        // so both are polled together.
        Screens.idleUntil(() -> login.isFinishing() && main.findViewById(R.id.ll_login).getVisibility() == View.GONE);
        assertEquals(m.memberid, app.loginMember.memberid);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        AccountApi.Member m = member("secret");
        LoginActivity login = open(LoginActivity.class, null);
        enter(login, m.mobile, "guess");
        toastShown("用户名或密码错误");
        // A refused login keeps the screen open and leaves no member in the application.
        assertFalse(login.isFinishing());
        assertNull(app.loginMember);
    }

    @Test
    public void emptyPasswordIsStoppedBeforeAnyRequest() {
        AccountApi.Member m = member("secret");
        LoginActivity login = open(LoginActivity.class, null);
        enter(login, m.mobile, "");
        toastShown("对不起，密码不能为空!");
        // Every outstanding request is answered before counting, so a toast from a late server
        // reply would also be counted; a count of one means only the empty-password check spoke.
        Screens.requestsAnswered();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
