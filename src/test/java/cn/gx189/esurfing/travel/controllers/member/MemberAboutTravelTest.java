/*
 * Drives the about screen under Robolectric. It checks the prefix of the version label, then
 * clicks three rows in turn and inspects the intent each click started. For the guide row, only
 * the target class is checked. The help and rating intents are opened as real WebActivity
 * instances by assertWebPage, which checks both the top bar title and the URL the WebView was last
 * told to load.
 */
package cn.gx189.esurfing.travel.controllers.member;

import static cn.gx189.esurfing.travel.Screens.click;
import static cn.gx189.esurfing.travel.Screens.nextStarted;
import static cn.gx189.esurfing.travel.Screens.open;
import static cn.gx189.esurfing.travel.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.controllers.common.UseHelpTipActivity;
import cn.gx189.esurfing.travel.controllers.common.WebActivity;

/** About: the version, the guide, and help and rating in WebActivity with their titles. */
@RunWith(RobolectricTestRunner.class)
public class MemberAboutTravelTest {

    /**
     * Builds the web screen from the captured intent, so the title and URL checked here come from
     * what the about screen put into that intent, not from values this test passes in.
     */
    private static void assertWebPage(Intent intent, String title, String url) {
        WebActivity web = open(WebActivity.class, intent);
        assertEquals(title, text(web.getWindow().getDecorView(), R.id.tv_top_nav_title));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void versionGuideHelpAndRating() {
        MemberAboutTravelActivity about = open(MemberAboutTravelActivity.class, null);
        assertTrue(text(about.getWindow().getDecorView(), R.id.tv_version).startsWith("当前版本：V "));
        click(about, R.id.rl_user_guide);
        assertEquals(UseHelpTipActivity.class.getName(), nextStarted(about).getComponent().getClassName());
        click(about, R.id.rl_user_help);
        assertWebPage(nextStarted(about), "使用帮助", Constants.APP_USE_HELP);
        click(about, R.id.rl_score);
        assertWebPage(nextStarted(about), "给我评分", Constants.URL_GRADE_APP_STORE);
    }
}
