/*
 * Runs three settings actions in order on one settings screen opened over a main screen: the
 * notification switch, cache clearing and logout. Each is checked where its effect lands. The
 * switch is checked in the cached login member and the server record, the cache in a file on
 * /sdcard, and logout in the main screen's login bar and Application.loginMember.
 */
package cn.gx189.esurfing.travel.controllers.member;

import static cn.gx189.esurfing.travel.Screens.click;
import static cn.gx189.esurfing.travel.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.model.MemberModel;
import stubserver.AccountApi;
import stubserver.ApiServer;

/** Settings: the notification switch is saved on the server, clear cache asks first, log out returns to the guest main screen. */
@RunWith(RobolectricTestRunner.class)
public class MemberSettingTest {
    private final ApiServer server = TestServers.start();

    @Test
    public void notificationsClearCacheAndLogOut() throws IOException {
        AccountApi.Member me = Screens.loginNew("设置");
        MainFragmentActivity main = open(MainFragmentActivity.class, null);
        // The main screen is opened first and kept, so the logout check can look at its login bar.
        MemberSettingActivity settings = open(MemberSettingActivity.class, null);

        settings.findViewById(R.id.slipbutton).performClick();
        Screens.idleUntil(() -> BaseDataCacheManager.getSharedInstance().getCachedObject("KEY_LOGIN_USER", MemberModel.class).getNotify() == 0);
        synchronized (server) {
            assertEquals(0, me.notify);
        }

        // The file is created where the clear step must delete it; the wait below passes only once
        // it is gone.
        File cached = new File("/sdcard/temp.jpg");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        click(settings, R.id.rl_clear_cache);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing runs only after the positive button of the confirmation dialog is clicked, so
        // the click goes to the latest dialog shown.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> !cached.exists());

        click(settings, R.id.bt_logout);
        Screens.idleUntil(() -> settings.isFinishing() && main.findViewById(R.id.ll_login).getVisibility() == View.VISIBLE);
        assertNull(((Application) RuntimeEnvironment.getApplication()).loginMember);
    }
}
