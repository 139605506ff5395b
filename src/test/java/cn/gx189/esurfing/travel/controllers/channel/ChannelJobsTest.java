/*
 * Exercises the channel screens under Robolectric against a stub API server. Before each test, the
 * server's base URL is put in the travel.api system property. Members and channels are seeded
 * straight into the server through AccountApi and ChannelApi, synchronized on the server, and
 * members are logged in with TestServers.login. Each check polls with ChannelScreens.waitFor,
 * which runs the main looper until the view tree shows the expected text or state. The cases cover
 * the home lists and their refresh, searches, creating a channel and reading back its drawn QR
 * image with ZXing, editing and collecting, and sharing.
 */
package cn.gx189.esurfing.travel.controllers.channel;

import static cn.gx189.esurfing.travel.controllers.channel.ChannelScreens.shown;
import static cn.gx189.esurfing.travel.controllers.channel.ChannelScreens.shows;
import static cn.gx189.esurfing.travel.controllers.channel.ChannelScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.gx189.esurfing.travel.ChatPeer;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelActivity;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelCodeActivity;
import cn.gx189.esurfing.travel.controllers.channel.enter.ChannelInformationActivity;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.ChannelApi;
import stubserver.ChatRelay;

/** The channel home, searches, creating a channel, its information, collection and invitation. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
	/**
	 * Replaced in setUp before every test.
	 */
	private ApiServer server;

	@Before
	public void setUp() {
		server = TestServers.start();
		// Points travel.api at this server before any activity of the test is built.
		System.setProperty("travel.api", server.baseUrl());
	}

	/**
	 * Creates an owner with password "123456" and one channel of theirs in a single synchronized
	 * block, and returns the new channel id.
	 */
	private long channelOf(String mobile, String nickname, String name, String introduce) {
		synchronized (server) {
			AccountApi.Member m = server.area(AccountApi.class).createMember(mobile, "123456", nickname, "");
			return ChannelApi.createChannel(server, m.memberid, name, introduce);
		}
	}

	/**
	 * Builds the intent the channel screens expect: the app's package, the screen's class, the
	 * channel id as a string extra (e.g. 42 becomes "42") and the channel name.
	 */
	private static Intent channelIntent(Class<? extends Activity> screen, long channelid, String name) {
		Intent intent = new Intent();
		intent.setClassName("cn.gx189.esurfing.travel", screen.getName());
		intent.putExtra("channelid", String.valueOf(channelid));
		intent.putExtra("name", name);
		return intent;
	}

	@Test
	public void homeShowsRecommendedChannelsSlidesAndSpecialsAndRefreshes() {
		channelOf("13801010001", "阿凡", "桂林山水频道", "山水甲天下");
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		View root = main.getWindow().getDecorView();
		// The first load must show both the seeded channel and the text "一起去旅行" before the test
		// goes on.
		waitFor(() -> shows(root, "桂林山水频道") && shows(root, "一起去旅行"));

		channelOf("13801010002", "阿平", "刚刚建的频道", "新");
		// A channel created after the first load shows up only once the recommended list is pulled
		// to refresh.
		shown(root, R.id.listview, PullToRefreshListView.class).setRefreshing();
		waitFor(() -> shows(root, "刚刚建的频道"));

		// The specials button switches the home to its specials, which must show the two named
		// entries.
		main.findViewById(R.id.bt_special).performClick();
		waitFor(() -> shows(root, "漓江山水") && shows(root, "龙脊梯田"));
	}

	@Test
	public void aFailedRefreshEndsTheSpinnerOfEachList() {
		TestServers.login("13801010003", "阿断");
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		View root = main.getWindow().getDecorView();
		waitFor(() -> shows(root, "一起去旅行"));
		// All first-load requests are answered first, so each refresh below starts from an idle
		// list.
		Screens.requestsAnswered();
		PullToRefreshListView recommended = shown(root, R.id.listview, PullToRefreshListView.class);
		// Screens.offline runs the refresh so that its request fails; the spinners are checked at
		// the end.
		Screens.offline(recommended::setRefreshing);
		main.findViewById(R.id.bt_special).performClick();
		waitFor(() -> shows(root, "漓江山水"));
		PullToRefreshListView specials = shown(root, R.id.mlistview, PullToRefreshListView.class);
		Screens.offline(specials::setRefreshing);
		ChannelCollectorActivity mine = Robolectric.buildActivity(ChannelCollectorActivity.class).setup().get();
		PullToRefreshListView collected = mine.findViewById(R.id.mlistView);
		Screens.requestsAnswered();
		Screens.offline(collected::setRefreshing);
		// Answering every request lets each failure reach its list before the three isRefreshing()
		// checks.
		Screens.requestsAnswered();
		assertFalse(recommended.isRefreshing());
		assertFalse(specials.isRefreshing());
		assertFalse(collected.isRefreshing());
	}

	@Test
	public void theChannelTabKeepsTwoListsWhenItsScreenIsRecreated() {
		// The activity is set up and then recreated; afterwards there must be exactly one channel
		// tab, and it must hold exactly two child fragments.
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().recreate().get();
		Screens.requestsAnswered();
		int tabs = 0;
		for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
			if (tab instanceof ChannelMainFragment) {
				assertEquals(2, tab.getChildFragmentManager().getFragments().size());
				tabs++;
			}
		}
		assertEquals(1, tabs);
	}

	@Test
	public void createChannelShowsItsCodeOpensItAndIsFoundEverywhere() throws Exception {
		MemberModel me = TestServers.login("13801010011", "建道");
		CreateChannelActivity create = Robolectric.buildActivity(CreateChannelActivity.class).setup().get();
		create.findViewById(R.id.button_enter).performClick();
		// Pressing create with no name gives the empty-name toast.
		waitFor(() -> "频道名字不能为空".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) create.findViewById(R.id.edit_channel_name)).setText("阳朔骑行");
		((EditText) create.findViewById(R.id.edit_channel_desc)).setText("一起骑车看山");
		create.findViewById(R.id.button_enter).performClick();
		// peekNextStartedActivity only looks, so the same intent is then taken by
		// getNextStartedActivity.
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		Intent confirmIntent = shadowOf(create).getNextStartedActivity();
		// The confirm screen gets the new channel's id as a string extra.
		long channelid = Long.parseLong(confirmIntent.getStringExtra("channelid"));
		// The server's first listed channel for the creator carries the name typed.
		assertEquals("阳朔骑行", ChannelApi.channelsByCreator(server, me.memberid, me.memberid).get(0).get("name").getAsString());

		CreateChannelConfirmActivity confirm = Robolectric.buildActivity(CreateChannelConfirmActivity.class, confirmIntent).setup().get();
		assertEquals("阳朔骑行", ((TextView) confirm.findViewById(R.id.tv_name)).getText().toString());
		Bitmap code = ((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.image_code)).getDrawable()).getBitmap();
		// The drawn QR holds Constants.QR_CHANNLE_URL followed by the id, e.g. id 42 gives that
		// prefix plus "42".
		assertEquals(Constants.QR_CHANNLE_URL + channelid, readQr(code));
		// The confirm screen's top-right button enters the new channel with the same id.
		confirm.findViewById(R.id.bt_top_nav_right).performClick();
		Intent enter = shadowOf(confirm).getNextStartedActivity();
		assertEquals(ChannelActivity.class.getName(), enter.getComponent().getClassName());
		assertEquals(String.valueOf(channelid), enter.getStringExtra("channelid"));

		ChannelSearchActivity search = Robolectric.buildActivity(ChannelSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.edit_search)).setText("骑行");
		// No search button is pressed: setting the field's text alone leads to the result.
		waitFor(() -> shows(search.findViewById(R.id.listView), "阳朔骑行"));
	}

	@Test
	public void searchFindsChannelsAndSpecialsAndSaysWhenNothingIsFound() {
		channelOf("13801010021", "阿海", "北海银滩频道", "海");
		ChannelSearchActivity channels = Robolectric.buildActivity(ChannelSearchActivity.class).setup().get();
		EditText key = channels.findViewById(R.id.edit_search);
		key.setText("银滩");
		waitFor(() -> shows(channels.findViewById(R.id.listView), "北海银滩频道"));
		key.setText("没有这个频道");
		// A search with no match shows the prompt and an empty list.
		waitFor(() -> channels.findViewById(R.id.tv_prompt).isShown() && channels.<ListView>findViewById(R.id.listView).getCount() == 0);

		// four results: a full row of three, then one alone; a recycled full row shows that one only
		for (int i = 2; i <= 4; i++) {
			// The three extra owners get mobiles ending 22, 23 and 24, so they stay distinct from
			// the one used above.
			channelOf("1380101002" + i, "阿海" + i, "北海银滩" + i, "海");
		}
		key.setText("银滩");
		ListView found = channels.findViewById(R.id.listView);
		waitFor(() -> found.getCount() == 2);
		// Row 1 is bound into the view first made for row 0, which is how the test reaches the
		// recycled-row case the comment above describes.
		View row = found.getAdapter().getView(1, found.getAdapter().getView(0, null, found), found);
		assertEquals(View.GONE, row.findViewById(R.id.tv_name1).getVisibility());
		assertNull(((ImageView) row.findViewById(R.id.image2)).getDrawable());
		row.findViewById(R.id.image1).performClick();
		// Tapping image1 in that recycled row starts no screen.
		assertNull(shadowOf(channels).getNextStartedActivity());

		SpecialSearchActivity specials = Robolectric.buildActivity(SpecialSearchActivity.class).setup().get();
		EditText word = specials.findViewById(R.id.edit_search);
		word.setText("梯田");
		waitFor(() -> shows(specials.findViewById(R.id.listView), "龙脊梯田"));
		// The specials search finds exactly one entry for this word, and an unmatched word shows
		// the prompt.
		assertEquals(1, specials.<ListView>findViewById(R.id.listView).getCount());
		word.setText("沙漠");
		waitFor(() -> specials.findViewById(R.id.tv_prompt).isShown());
	}

	@Test
	public void creatorEditsTheChannelAndAnotherMemberCollectsIt() throws Exception {
		MemberModel creator = TestServers.login("13801010031", "阿凡");
		long channelid;
		synchronized (server) {
			channelid = ChannelApi.createChannel(server, creator.memberid, "龙胜梯田", "旧简介");
		}
		// the creator's chat connection makes them an online member
		ChatPeer phone = new ChatPeer(server, creator.memberid, 0);
		// The info screen is opened only after the relay sees the creator connected.
		waitFor(() -> ChatRelay.isConnected(server, creator.memberid));
		ChannelInformationActivity info = Robolectric.buildActivity(ChannelInformationActivity.class,
				channelIntent(ChannelInformationActivity.class, channelid, "龙胜梯田")).setup().get();
		Button right = info.findViewById(R.id.bt_top_nav_right);
		// The creator sees the edit label, the creator's nickname, and a members grid that has
		// reached two entries.
		waitFor(() -> "编辑".equals(right.getText().toString())
				&& "阿凡".equals(((TextView) info.findViewById(R.id.tv_channeler_build_name)).getText().toString())
				&& info.<ListView>findViewById(R.id.gridview).getCount() == 2);
		// The chat connection is closed once the grid has been read; it is not needed for editing.
		phone.close();
		// The first press turns the button into save; the second press sends the new introduction.
		right.performClick();
		assertEquals("保存", right.getText().toString());
		((EditText) info.findViewById(R.id.edit_channel_introduce)).setText("新的简介");
		right.performClick();
		waitFor(() -> "修改内容成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server now holds the new introduction.
		assertEquals("新的简介", ChannelApi.channel(server, channelid, 0).get("introduce").getAsString());

		// Logging in as another member makes the same screen offer collecting instead of editing.
		MemberModel other = TestServers.login("13801010032", "阿平");
		ChannelInformationActivity visit = Robolectric.buildActivity(ChannelInformationActivity.class,
				channelIntent(ChannelInformationActivity.class, channelid, "龙胜梯田")).setup().get();
		Button collect = visit.findViewById(R.id.bt_top_nav_right);
		waitFor(() -> "收藏频道".equals(collect.getText().toString()));
		collect.performClick();
		waitFor(() -> visit.findViewById(R.id.tv_collection).getVisibility() == View.VISIBLE);
		// The server now marks the channel as collected for this member, with iscollect set to 1.
		assertEquals(1, ChannelApi.channel(server, channelid, other.memberid).get("iscollect").getAsInt());

		ChannelCollectorActivity mine = Robolectric.buildActivity(ChannelCollectorActivity.class).setup().get();
		waitFor(() -> shows(mine.getWindow().getDecorView(), "龙胜梯田"));
		((EditText) mine.findViewById(R.id.edit_search)).setText("不存在的频道");
		// Filtering the collection by a name it lacks shows the prompt and hides the channel; a
		// matching word brings it back.
		waitFor(() -> mine.findViewById(R.id.tv_prompt).isShown() && !shows(mine.getWindow().getDecorView(), "龙胜梯田"));
		((EditText) mine.findViewById(R.id.edit_search)).setText("龙胜");
		waitFor(() -> !mine.findViewById(R.id.tv_prompt).isShown() && shows(mine.getWindow().getDecorView(), "龙胜梯田"));
	}

	@Test
	public void sharingAChannelThatDidNotComeAndAGuestsTopButtonDoNothing() {
		// An id for which no channel was created in this test.
		ChannelCodeActivity gone = Robolectric.buildActivity(ChannelCodeActivity.class,
				channelIntent(ChannelCodeActivity.class, 987654321L, "不在了")).setup().get();
		Screens.requestsAnswered();
		// LAST_SHARES is cleared so that only shares made after this point are seen.
		ShareSDK.LAST_SHARES.clear();
		gone.findViewById(R.id.bt_weibo).performClick();
		// With no channel loaded, the weibo button shares nothing.
		assertNull(ShareSDK.getLastShare(SinaWeibo.NAME));

		long channelid = channelOf("13801010051", "阿主", "黄姚古镇", "古镇");
		ChannelInformationActivity info = Robolectric.buildActivity(ChannelInformationActivity.class,
				channelIntent(ChannelInformationActivity.class, channelid, "黄姚古镇")).setup().get();
		waitFor(() -> "黄姚古镇".equals(((TextView) info.findViewById(R.id.tv_channel_name)).getText().toString()));
		// No member is logged in by this test, and the info screen's top-right button starts no
		// screen.
		info.findViewById(R.id.bt_top_nav_right).performClick();
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void invitationShowsTheCodeAndSharesThroughEachPlatform() throws Exception {
		TestServers.login("13801010041", "阿邀");
		long channelid = channelOf("13801010042", "阿主", "三江侗寨", "风雨桥");
		ChannelCodeActivity code = Robolectric.buildActivity(ChannelCodeActivity.class,
				channelIntent(ChannelCodeActivity.class, channelid, "三江侗寨")).setup().get();
		Bitmap qr = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.image_code)).getDrawable()).getBitmap();
		// The invitation screen draws the same QR text as the confirm screen.
		assertEquals(Constants.QR_CHANNLE_URL + channelid, readQr(qr));
		// nothing on the screen changes when the channel has come
		Screens.requestsAnswered();

		ShareSDK.LAST_SHARES.clear();
		int[] buttons = {R.id.bt_weibo, R.id.bt_weixin, R.id.bt_friends, R.id.bt_yixin};
		String[] platforms = {SinaWeibo.NAME, Wechat.NAME, WechatMoments.NAME, Yixin.NAME};
		// Button i shares through platforms[i], each time with the channel URL and with the
		// channel name as title.
		for (int i = 0; i < buttons.length; i++) {
			code.findViewById(buttons[i]).performClick();
			assertEquals(Constants.QR_CHANNLE_URL + channelid, ShareSDK.getLastShare(platforms[i]).getUrl());
			assertEquals("三江侗寨", ShareSDK.getLastShare(platforms[i]).getTitle());
		}
	}

	/** Reads the QR code the screen drew (its light modules are transparent, as on a white page). */
	static String readQr(Bitmap bitmap) throws Exception {
		// getPixels fills the array row by row with stride w, so pixel (x, y) sits at index y * w
		// + x.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Pixels with alpha 0 become opaque white; the luminance source ignores alpha, so a
		// transparent pixel with zero colour bits would otherwise read as black, e.g. 0x00000000
		// turns into 0xffffffff.
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] >>> 24) == 0) {
				pixels[i] = 0xffffffff;
			}
		}
		// HybridBinarizer splits luminance into dark and light; decode throws when no QR is found,
		// which fails the calling test.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
	}
}
