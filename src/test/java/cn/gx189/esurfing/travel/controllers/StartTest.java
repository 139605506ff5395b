/*
 * Drives the app's start-up against the server replacement in Robolectric. The cover routes to the
 * help pages on a first start and straight to the main screen afterwards. The main screen stores
 * the launch config and offers an upgrade dialog only once its six-hour version interval has
 * passed. The tab bar switches between the page fragments. Each test picks its case by editing the
 * server's operator JSON and the app's shared cache, and the version test restores the server
 * version afterwards.
 */
package cn.gx189.esurfing.travel.controllers;

import static cn.gx189.esurfing.travel.controllers.channel.ChannelScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.channel.ChannelMainFragment;
import cn.gx189.esurfing.travel.controllers.common.BootCoverActivity;
import cn.gx189.esurfing.travel.controllers.common.UseHelpTipActivity;
import cn.gx189.esurfing.travel.controllers.dynamic.DynamicFragment;
import cn.gx189.esurfing.travel.controllers.member.MemberCenterFragment;
import cn.gx189.esurfing.travel.controllers.talk.TalkGroupListFragment;
import stubserver.ApiServer;

/** The start: cover, help pages, main screen, config, version check and tab bar. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ApiServer server;

	@Before
	public void setUp() {
		// Also points travel.api back at this sandbox's servers, since that property is one
		// setting for the whole JVM.
		server = TestServers.start();
	}

	private static Intent startedFrom(android.app.Activity activity) throws InterruptedException {
		// Starts are recorded from main-looper work, so waitFor polls until one appears;
		// getNextStartedActivity then consumes it, and a later call sees only newer starts.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static long alertDialogsShown() {
		// Counts only alert dialogs among all dialogs shown so far, so it rises by one for each
		// upgrade offer.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
	}

	@Test
	public void firstStartShowsHelpThenMainAndNextStartGoesStraightToMain() throws Exception {
		BootCoverActivity cover = Robolectric.buildActivity(BootCoverActivity.class).setup().get();
		assertTrue(((TextView) cover.findViewById(R.id.tv_view_version)).getText().toString().startsWith("V1.0"));
		Intent help = startedFrom(cover);
		assertEquals(UseHelpTipActivity.class.getName(), help.getComponent().getClassName());

		UseHelpTipActivity tips = Robolectric.buildActivity(UseHelpTipActivity.class, help).setup().get();
		ViewPager pager = tips.findViewById(R.id.view_vp_use_help_tip);
		assertEquals(4, pager.getAdapter().getCount());
		// Tapping the first help page is enough to leave the help pages for the main screen.
		pager.getChildAt(0).performClick();
		Intent main = shadowOf(tips).getNextStartedActivity();
		assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());

		// The second cover runs in the same test and sees what the first start left behind, so it
		// skips the help pages.
		BootCoverActivity second = Robolectric.buildActivity(BootCoverActivity.class).setup().get();
		assertEquals(MainFragmentActivity.class.getName(), startedFrom(second).getComponent().getClassName());
	}

	@Test
	public void mainStoresConfigAndOffersOnlyANewerVersionOncePerInterval() throws Exception {
		BaseDataCacheManager cache = BaseDataCacheManager.getSharedInstance();
		server.operator().getAsJsonObject("config").getAsJsonObject("launch").addProperty("launchcoverdisplaytime", "2500");
		server.operator().getAsJsonObject("config").addProperty("checkgradeappinterval", "60");
		// A last check at time 0 is far outside any interval, so this start does run the version
		// check.
		cache.addString("SX_VERSION_LAST_CHECK_TIME", "0");
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Screens.requestsAnswered();
		// The launch cover time from the server config is cached under the app's own key.
		assertEquals("2500", cache.getCachedString("KEY_LAUNCH_COVER_DISPLAY_TIME"));
		// the version check keeps its own interval, whatever the grade interval is
		assertEquals(21600, main.checkVersionInterval);
		// The server still reports no newer version here, so no dialog appears.
		assertEquals(0, alertDialogsShown());

		// a newer version: a start within the interval (six hours) since the last check offers
		// nothing, one after it does
		server.operator().getAsJsonObject("version").addProperty("version", "9.0.0");
		// 60 seconds ago is well within the 21600-second interval, so this start shows nothing.
		cache.addString("SX_VERSION_LAST_CHECK_TIME", String.valueOf(System.currentTimeMillis() - 60 * 1000L));
		Robolectric.buildActivity(MainFragmentActivity.class).setup();
		Screens.requestsAnswered();
		assertEquals(0, alertDialogsShown());
		// 7 hours is 25200 seconds, past the 21600-second interval, so this start offers the
		// upgrade.
		cache.addString("SX_VERSION_LAST_CHECK_TIME", String.valueOf(System.currentTimeMillis() - 7 * 3600 * 1000L));
		Robolectric.buildActivity(MainFragmentActivity.class).setup();
		Screens.requestsAnswered();
		assertEquals(1, alertDialogsShown());
		// The dialog's title is the one the server sent with the version.
		assertEquals(server.operator().getAsJsonObject("version").get("title").getAsString(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Restored so that later tests in the same sandbox see no newer version.
		server.operator().getAsJsonObject("version").addProperty("version", "1.0.0");
	}

	@Test
	public void aGuestSeesTheLoginBarAndEachTabShowsItsPageTheMiddleOneTheMenu() throws Exception {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_login).getVisibility());
		// The login happens while the main screen is open; the login bar hides only after the app
		// has reacted to it.
		TestServers.login("13900000001", "Tabs");
		waitFor(() -> main.findViewById(R.id.ll_login).getVisibility() == View.GONE);
		ViewGroup bar = main.findViewById(R.id.btbv_tab_bottom_bar);
		// The middle slot is null because that tab opens a menu, not a page.
		Class<?>[] pages = { ChannelMainFragment.class, DynamicFragment.class, null, TalkGroupListFragment.class,
				MemberCenterFragment.class };
		// The order skips the middle tab and ends on the first, so every click changes the shown
		// page.
		for (int tab : new int[] { 1, 3, 4, 0 }) {
			((ViewGroup) bar.getChildAt(tab)).getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			android.support.v4.app.Fragment shown = null;
			for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
				// If more than one fragment is visible, the last one found is taken.
				if (f.isVisible()) {
					shown = f;
				}
			}
			assertEquals(pages[tab], shown.getClass());
		}
		((ViewGroup) bar.getChildAt(2)).getChildAt(0).performClick();
		// The middle tab shows the app's popup menu instead of switching pages.
		assertTrue(shadowOf(main.getApplication()).getLatestPopupWindow().isShowing());
	}
}
