/*
 * Walks registration under Robolectric against a stub API server. accountStep() goes from the main
 * screen's register button through the mobile and SMS-code screens to the account screen, and
 * fill() enters nickname and both passwords. Results are checked on screen and in the member the
 * server stored. accountStep() sets the field main and assertLoggedInOnMain() reads it, so that
 * assertion needs accountStep() to have run earlier in the same test. Other cases cover a mobile
 * already taken, mismatched passwords and a wrong code.
 */
package cn.gx189.esurfing.travel.controllers.account;

import static cn.gx189.esurfing.travel.Screens.click;
import static cn.gx189.esurfing.travel.Screens.nextStarted;
import static cn.gx189.esurfing.travel.Screens.open;
import static cn.gx189.esurfing.travel.Screens.toastShown;
import static cn.gx189.esurfing.travel.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import stubserver.AccountApi;
import stubserver.ApiServer;

/** Registering from the main screen: mobile, SMS code, nickname and password, with or without an avatar. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private final ApiServer server = TestServers.start();
    /**
     * Set by accountStep(); it stays null in tests that open RegisterActivity directly.
     */
    private MainFragmentActivity main;

    /** From the main screen's register button: sends the SMS to mobile and enters code (null: the code sent); answers the account step. */
    private RegisterThirdActivity accountStep(String mobile, String code) {
        main = open(MainFragmentActivity.class, null);
        click(main, R.id.register);
        RegisterActivity first = open(RegisterActivity.class, nextStarted(main));
        type(first, R.id.et_loginname, mobile);
        click(first, R.id.bt_next);
        RegisterSecondActivity second = open(RegisterSecondActivity.class, nextStarted(first));
        // A wrong code such as "000000" still gets past this screen:
        // differentPasswordsThenWrongCodeAreRefused shows it refused only when the account screen
        // is submitted.
        type(second, R.id.edit_code, code == null ? AccountApi.smsCode(mobile, "0") : code);
        click(second, R.id.bt_next);
        // The returned screen is open but unfilled; callers fill it and press bt_next themselves.
        return open(RegisterThirdActivity.class, nextStarted(second));
    }

    private static void fill(RegisterThirdActivity third, String nickname, String password, String repeat) {
        type(third, R.id.et_nickname, nickname);
        type(third, R.id.et_password, password);
        type(third, R.id.et_passwordcode, repeat);
    }

    /**
     * Reads the server's stored member for the mobile, synchronized on the server; null when no
     * registration went through, which the refusal tests assert.
     */
    private AccountApi.Member registered(String mobile) {
        synchronized (server) {
            return server.area(AccountApi.class).memberByMobile(mobile);
        }
    }

    /** The member is logged in and the register screens are gone, back to the main screen without its login bar. */
    private void assertLoggedInOnMain(RegisterThirdActivity third, String mobile) {
        // Waits until the account screen is finishing and the main screen's login bar is gone
        // before comparing members.
        Screens.idleUntil(() -> third.isFinishing() && main.findViewById(R.id.ll_login).getVisibility() == View.GONE);
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertEquals(registered(mobile).memberid, app.loginMember.memberid);
        // The main screen itself must stay open behind the finished register screens.
        assertTrue(!main.isFinishing());
    }

    @Test
    public void registerWithoutAvatar() {
        String mobile = Screens.newMobile();
        RegisterThirdActivity third = accountStep(mobile, null);
        fill(third, "小明", "pw123", "pw123");
        click(third, R.id.bt_next);
        assertLoggedInOnMain(third, mobile);
        assertEquals("小明", registered(mobile).nickname);
        // Without an avatar the server stores an empty string, not null.
        assertEquals("", registered(mobile).avatar);
    }

    @Test
    public void registerWithAvatar() {
        String mobile = Screens.newMobile();
        RegisterThirdActivity third = accountStep(mobile, null);
        click(third, R.id.image_headface);
        // Screens.pickAlbumPhoto answers the picker that tapping the head image opened; once a
        // photo is set the camera icon is hidden.
        Screens.pickAlbumPhoto(third);
        assertEquals(View.GONE, third.findViewById(R.id.image_camera).getVisibility());
        fill(third, "小红", "pw123", "pw123");
        click(third, R.id.bt_next);
        assertLoggedInOnMain(third, mobile);
        // With an avatar, the stored URL lies under the server's base URL plus /files/, and the
        // server holds a file for exactly that URL.
        assertTrue(registered(mobile).avatar.startsWith(server.baseUrl() + "/files/"));
        assertNotNull(server.storedFile(registered(mobile).avatar));
    }

    @Test
    public void mobileAlreadyRegisteredIsRefused() {
        String mobile = Screens.newMobile();
        synchronized (server) {
            server.area(AccountApi.class).createMember(mobile, "pw", "先来的", "");
        }
        RegisterActivity first = open(RegisterActivity.class, null);
        type(first, R.id.et_loginname, mobile);
        click(first, R.id.bt_next);
        toastShown("该手机号已注册");
        // A taken mobile gets the server's toast and the first screen starts nothing.
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void differentPasswordsThenWrongCodeAreRefused() {
        String mobile = Screens.newMobile();
        RegisterThirdActivity third = accountStep(mobile, "000000");
        fill(third, "小刚", "pw123", "pw456");
        click(third, R.id.bt_next);
        // Password mismatch is caught first. After the repeat is corrected, the same submission is
        // refused for the wrong code, and no member exists afterwards.
        toastShown("两次输入的密码不一致");
        type(third, R.id.et_passwordcode, "pw123");
        click(third, R.id.bt_next);
        toastShown("验证码错误");
        assertNull(registered(mobile));
    }
}
