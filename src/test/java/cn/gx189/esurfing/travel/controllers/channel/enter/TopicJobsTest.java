/*
 * Exercises a channel's topic screens under Robolectric against a stub API server. It covers the
 * list and its paging, posting text, pictures and videos, likes and viewers, deleting, chatting
 * with an author, full-screen media, reporting and sharing. Members, channels and topics are
 * seeded through AccountApi, ChannelApi and TopicApi inside blocks synchronized on the server, and
 * results are checked on screen and by reading the server back. open() builds the channel screen
 * and polls until its adapter has a given count, and row() binds a row afresh from that adapter.
 * Picker, crop and recorder results are fed in with ShadowActivity.receiveResult.
 */
package cn.gx189.esurfing.travel.controllers.channel.enter;

import static cn.gx189.esurfing.travel.controllers.channel.ChannelScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.adapters.channel.ChannelTopicAdapter;
import cn.gx189.esurfing.travel.controllers.common.CropClipActivity;
import cn.gx189.esurfing.travel.controllers.common.ImageScaleActivity;
import cn.gx189.esurfing.travel.controllers.common.TopicVideoActivity;
import cn.gx189.esurfing.travel.controllers.talk.OneToOneActivity;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.requests.topic.AddBrowseTopicRequest;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.ChannelApi;
import stubserver.TopicApi;

/** Reading a channel's topics, posting, liking, deleting, media, reporting and sharing. */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {
	/**
	 * Gives each test its own folder for the pictures and clip it writes, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ApiServer server;

	@Before
	public void setUp() {
		server = TestServers.start();
		// Points travel.api at this server before any screen of the test is built.
		System.setProperty("travel.api", server.baseUrl());
	}

	/**
	 * Seeds a member with password "123456" and returns only the memberid.
	 */
	private long member(String mobile, String nickname) {
		synchronized (server) {
			return server.area(AccountApi.class).createMember(mobile, "123456", nickname, "").memberid;
		}
	}

	private long channel(long memberid, String name) {
		synchronized (server) {
			return ChannelApi.createChannel(server, memberid, name, "简介");
		}
	}

	/**
	 * type is passed unchanged; these tests seed 0 with plain text, 1 with a picture() body and 2
	 * with a video() body, and they read back 1 and 2 for posted pictures and videos.
	 */
	private long topic(long channelid, long memberid, int type, String body) {
		synchronized (server) {
			return TopicApi.createTopic(server, channelid, memberid, type, body);
		}
	}

	/**
	 * Same shape as the channel tests' intent: package, screen class, channel id as a string
	 * extra, and name.
	 */
	private static Intent intent(Class<? extends Activity> screen, long channelid, String name) {
		Intent intent = new Intent();
		intent.setClassName("cn.gx189.esurfing.travel", screen.getName());
		intent.putExtra("channelid", String.valueOf(channelid));
		intent.putExtra("name", name);
		return intent;
	}

	/**
	 * The adapter lives on the ListView inside the PullToRefreshListView, not on the wrapper.
	 */
	private static ListView list(ChannelActivity channel) {
		return ((PullToRefreshListView) channel.findViewById(R.id.listview)).getRefreshableView();
	}

	/**
	 * Waits until the adapter exists and holds exactly rows entries, so 0 waits for a loaded but
	 * empty list.
	 */
	private static ChannelActivity open(long channelid, int rows) {
		ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, intent(ChannelActivity.class, channelid, "频道")).setup().get();
		waitFor(() -> list(channel).getAdapter() != null && list(channel).getAdapter().getCount() == rows);
		return channel;
	}

	/** Row position of the channel's list, bound afresh as the list would. */
	private static View row(ChannelActivity channel, int position) {
		ListView list = list(channel);
		// Passing no convertView gives a new view each call, separate from the list's own
		// children, so clicks go straight to the adapter's listeners.
		return list.getAdapter().getView(position, null, list);
	}

	private static PopupWindow popup() {
		// The most recent popup in the application; menu, add, report and share popups are all
		// read through it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static ChannelTopicAdapter adapter(ChannelActivity channel) {
		return (ChannelTopicAdapter) list(channel).getAdapter();
	}

	/** A finger dragging the channel's list up past its end and letting go. */
	private static void pullUp(ChannelActivity channel) {
		PullToRefreshListView pull = channel.findViewById(R.id.listview);
		// The four events share one down time and step 10 ms apart: down near the bottom edge, a
		// 60 px move up, a move to y 10, then up. For a 500 px list that is 490, 430, 10, 10.
		long t = SystemClock.uptimeMillis();
		float x = pull.getWidth() / 2f;
		float y = pull.getHeight() - 10;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y - 60, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, 10, 0));
	}

	private File image(String name, int color) throws Exception {
		// A 40 by 40 bitmap of one colour saved as JPEG at quality 90; green and blue files
		// differ, so photo and crop can be told apart on the server.
		File file = tmp.newFile(name);
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static byte[] fetch(String url) throws Exception {
		// Reads the whole response body from the server's URL so uploads can be compared byte for
		// byte.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private JsonObject newestTopicOf(long memberid) {
		// Takes the first topic the server lists for the member and fails when it lists none.
		List<JsonObject> topics = TopicApi.memberTopics(server, memberid, memberid);
		assertTrue(topics.size() > 0);
		return topics.get(0);
	}

	private static String picture(String url, String text) {
		// One image whose url and cover are both the given URL, sized 300 by 300, plus the text;
		// values are pasted in unescaped, so they must hold no double quotes.
		return "{\"images\":[{\"url\":\"" + url + "\",\"cover\":\"" + url + "\",\"width\":\"300\",\"height\":\"300\"}],\"text\":\"" + text + "\"}";
	}

	private static String video(String url, String cover, String text) {
		// One video with the given URL and cover, duration "2", sized 320 by 640, plus the text,
		// pasted in unescaped like picture().
		return "{\"text\":\"" + text + "\",\"videos\":[{\"url\":\"" + url + "\",\"img_url\":\"" + cover + "\",\"duration\":\"2\",\"width\":\"320\",\"height\":\"640\"}]}";
	}

	@Test
	public void channelShowsItsTopicsNewestFirstThirtyAPage() {
		long author = member("13801020001", "阿写");
		long channelid = channel(author, "三十条以上");
		// Thirty-one text topics come first, then a picture and a video, 33 in all, so newest
		// first is video, picture, then "第31条".
		for (int i = 1; i <= 31; i++) {
			topic(channelid, author, 0, "第" + i + "条");
		}
		topic(channelid, author, 1, picture("http://127.0.0.1:1/p.jpg", "看图"));
		topic(channelid, author, 2, video("http://127.0.0.1:1/v.mp4", "http://127.0.0.1:1/c.jpg", "看视频"));
		MemberModel reader = TestServers.login("13801020002", "阿读");
		// A first page holds 30 of the 33 topics.
		ChannelActivity channel = open(channelid, 30);

		View videoRow = row(channel, 0);
		assertEquals("看视频", ((TextView) videoRow.findViewById(R.id.tv_text)).getText().toString());
		assertEquals(View.VISIBLE, videoRow.findViewById(R.id.iv_photo).getVisibility());
		assertEquals(View.VISIBLE, videoRow.findViewById(R.id.iv_video).getVisibility());
		View pictureRow = row(channel, 1);
		assertEquals(View.VISIBLE, pictureRow.findViewById(R.id.iv_photo).getVisibility());
		assertEquals(View.GONE, pictureRow.findViewById(R.id.iv_video).getVisibility());
		View textRow = row(channel, 2);
		assertEquals("第31条", ((TextView) textRow.findViewById(R.id.tv_text)).getText().toString());
		assertEquals(View.GONE, textRow.findViewById(R.id.iv_photo).getVisibility());

		// The list is scrolled to its last loaded row so that the drag starts at its end.
		list(channel).setSelection(29);
		waitFor(() -> list(channel).getLastVisiblePosition() == 29);
		pullUp(channel);
		// The second page adds the 3 remaining topics, 30 + 3 = 33, and the oldest, "第1条", is last
		// at index 32.
		waitFor(() -> list(channel).getAdapter().getCount() == 33);
		assertEquals("第1条", adapter(channel).getItem(32).getBody());
		list(channel).setSelection(32);
		waitFor(() -> list(channel).getLastVisiblePosition() == 32);
		pullUp(channel);
		// Pulling again at the end only gives the no-more-data toast.
		waitFor(() -> "没有更多数据...".equals(ShadowToast.getTextOfLatestToast()));
		// The server counts one view by the reader on the author's first listed topic.
		assertEquals(1, TopicApi.memberTopics(server, author, reader.memberid).get(0).get("views").getAsInt());
	}

	@Test
	public void postTextThroughTheMenuAndRefuseAnEmptyOne() {
		MemberModel me = TestServers.login("13801020011", "阿发");
		long channelid = channel(me.memberid, "发文字");
		ChannelActivity channel = open(channelid, 0);
		channel.findViewById(R.id.iv_menu).performClick();
		popup().getContentView().findViewById(R.id.iv_text).performClick();
		Intent release = shadowOf(channel).getNextStartedActivity();
		// The menu's text entry starts the post screen with type "3"; the picture and video tests
		// below start it with "0" and "1".
		assertEquals("3", release.getStringExtra("type"));

		ChannelReleaseTopicActivity post = Robolectric.buildActivity(ChannelReleaseTopicActivity.class, release).setup().get();
		post.findViewById(R.id.bt_top_nav_right).performClick();
		// An empty post is refused with a toast before anything is sent.
		waitFor(() -> "发布内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) post.findViewById(R.id.edit_channel_release)).setText("今天去了漓江");
		post.findViewById(R.id.bt_top_nav_right).performClick();
		waitFor(() -> post.isFinishing() && "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		// The channel screen, still open underneath, shows the new topic without a manual refresh.
		waitFor(() -> list(channel).getAdapter().getCount() == 1);
		assertEquals("今天去了漓江", adapter(channel).getItem(0).getBody());
	}

	@Test
	public void postPictureWithItsCrop() throws Exception {
		MemberModel me = TestServers.login("13801020021", "阿图");
		long channelid = channel(me.memberid, "发图片");
		Intent release = intent(ChannelReleaseTopicActivity.class, channelid, "发图片").putExtra("type", "0");
		ChannelReleaseTopicActivity post = Robolectric.buildActivity(ChannelReleaseTopicActivity.class, release).setup().get();
		File photo = image("photo.jpg", Color.GREEN);
		File cropped = image("cropped.jpg", Color.BLUE);
		ShadowActivity shadow = shadowOf(post);
		// The post screen has already started a picker; answering with the photo's URI makes it
		// start the crop screen with that file path as the url extra.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals(CropClipActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(photo.getPath(), crop.getStringExtra("url"));
		// The crop screen answers with the cropped file's path, after which the delete icon
		// appears.
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", cropped.getPath()));
		assertEquals(View.VISIBLE, post.findViewById(R.id.iv_delete).getVisibility());

		((EditText) post.findViewById(R.id.edit_channel_release)).setText("漓江的山");
		post.findViewById(R.id.bt_top_nav_right).performClick();
		waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject topic = newestTopicOf(me.memberid);
		assertEquals(1, topic.get("type").getAsInt());
		JsonObject image = JsonParser.parseString(topic.get("body").getAsString()).getAsJsonObject().getAsJsonArray("images").get(0).getAsJsonObject();
		// The uploaded image URL serves the original photo, and the cover URL serves the cropped
		// one.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(image.get("url").getAsString()));
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), fetch(image.get("cover").getAsString()));
	}

	/** The recorder the post screen started answers with a short clip (the app writes it to /sdcard). */
	private void recordVideo(ChannelReleaseTopicActivity post) throws Exception {
		File sdcard = new File("/sdcard");
		assertTrue("the app writes its video to /sdcard", sdcard.isDirectory() || sdcard.mkdirs());
		File clip = tmp.newFile("clip.mp4");
		// Arbitrary bytes are enough, since the test only checks that the uploaded video holds
		// these same bytes.
		Files.write(clip.toPath(), "not really a film".getBytes());
		Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.RED);
		// Width and height of 64, a duration of 2000 ms, and a red frame at 1000000 µs (one
		// second) are registered for /sdcard/temp.mp4, so a retriever reading that path gets them
		// back.
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/temp.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/temp.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/temp.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame("/sdcard/temp.mp4", 1000000L, frame);
		ShadowActivity shadow = shadowOf(post);
		// Answers the recorder the screen started with the clip's URI.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
	}

	@Test
	public void postVideoWithItsThumbnail() throws Exception {
		MemberModel me = TestServers.login("13801020031", "阿录");
		long channelid = channel(me.memberid, "发视频");
		Intent release = intent(ChannelReleaseTopicActivity.class, channelid, "发视频").putExtra("type", "1");
		ChannelReleaseTopicActivity post = Robolectric.buildActivity(ChannelReleaseTopicActivity.class, release).setup().get();
		recordVideo(post);
		assertEquals(View.VISIBLE, post.findViewById(R.id.iv_delete).getVisibility());

		post.findViewById(R.id.bt_top_nav_right).performClick();
		waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject topic = newestTopicOf(me.memberid);
		assertEquals(2, topic.get("type").getAsInt());
		JsonObject video = JsonParser.parseString(topic.get("body").getAsString()).getAsJsonObject().getAsJsonArray("videos").get(0).getAsJsonObject();
		assertArrayEquals("not really a film".getBytes(), fetch(video.get("url").getAsString()));
		// The thumbnail upload only needs to be non-empty.
		assertTrue(fetch(video.get("img_url").getAsString()).length > 0);
	}

	@Test
	public void aVideoRecordedAfterAPictureIsWhatIsPosted() throws Exception {
		MemberModel me = TestServers.login("13801020032", "阿换");
		long channelid = channel(me.memberid, "先图后视频");
		Intent release = intent(ChannelReleaseTopicActivity.class, channelid, "先图后视频").putExtra("type", "0");
		ChannelReleaseTopicActivity post = Robolectric.buildActivity(ChannelReleaseTopicActivity.class, release).setup().get();
		ShadowActivity shadow = shadowOf(post);
		// A picture is picked and cropped first, as in postPictureWithItsCrop.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(image("photo.jpg", Color.GREEN))));
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("path", image("cropped.jpg", Color.BLUE).getPath()));
		post.findViewById(R.id.image_add).performClick();
		// The add button's popup then records a video, and the posted type of 2 shows that the
		// video replaced the picture.
		popup().getContentView().findViewById(R.id.btn_take_video).performClick();
		recordVideo(post);
		post.findViewById(R.id.bt_top_nav_right).performClick();
		waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, newestTopicOf(me.memberid).get("type").getAsInt());
	}

	@Test
	public void likeAndUnlikeCountOncePerMemberAndListLikersAndViewers() {
		long author = member("13801020041", "阿作");
		long channelid = channel(author, "点赞");
		long topicid = topic(channelid, author, 0, "来点赞");
		MemberModel me = TestServers.login("13801020042", "阿赞");
		ChannelActivity channel = open(channelid, 1);
		row(channel, 0).findViewById(R.id.ll_like).performClick();
		// The adapter's item flips to liked with one dig once the server answers.
		waitFor(() -> adapter(channel).getItem(0).getIsdig() == 1 && adapter(channel).getItem(0).getDigs() == 1);
		assertEquals(1, TopicApi.likedTopics(server, me.memberid, me.memberid).size());
		// The newest dig event names the topic's author and the member who liked it.
		TopicApi.DigEvent dig = TopicApi.digEvents(server).get(TopicApi.digEvents(server).size() - 1);
		assertEquals(author, dig.authorid);
		assertEquals(me.memberid, dig.memberid);

		Intent people = new Intent().putExtra("topicid", String.valueOf(topicid));
		people.setClassName("cn.gx189.esurfing.travel", ChannelBrowseAndCollectionActivity.class.getName());
		ChannelBrowseAndCollectionActivity who = Robolectric.buildActivity(ChannelBrowseAndCollectionActivity.class, people).setup().get();
		// The people screen shows one entry in each list and the like label for the topic.
		waitFor(() -> who.<ListView>findViewById(R.id.scrollview_view).getCount() == 1
				&& who.<ListView>findViewById(R.id.listview).getCount() == 1 && who.findViewById(R.id.tv_like).getVisibility() == View.VISIBLE);

		row(channel, 0).findViewById(R.id.ll_like).performClick();
		// A second press undoes the like: the flag and the count both return to 0, and the server
		// lists no liked topic.
		waitFor(() -> adapter(channel).getItem(0).getIsdig() == 0 && adapter(channel).getItem(0).getDigs() == 0);
		assertEquals(0, TopicApi.likedTopics(server, me.memberid, me.memberid).size());
	}

	@Test
	public void aRecycledRowOfViewersShowsNoOneInItsEmptySlots() {
		long author = member("13801020043", "阿多");
		long topicid = topic(channel(author, "七人看过"), author, 0, "看看");
		Map<String, String> params = new HashMap<String, String>();
		params.put("topicid", String.valueOf(topicid));
		// Seven members each log in and send a browse request for the topic, which gives seven
		// viewers.
		for (int i = 0; i < 7; i++) {
			TestServers.login("1380102044" + i, "看客" + i);
			Screens.send(new AddBrowseTopicRequest(), params);
		}
		Intent people = new Intent().putExtra("topicid", String.valueOf(topicid));
		people.setClassName("cn.gx189.esurfing.travel", ChannelBrowseAndCollectionActivity.class.getName());
		ChannelBrowseAndCollectionActivity who = Robolectric.buildActivity(ChannelBrowseAndCollectionActivity.class, people).setup().get();
		ListView viewers = who.findViewById(R.id.listview);
		// The seven viewers take two rows of the list.
		waitFor(() -> viewers.getCount() == 2);
		// Row 1 is bound into the view made for row 0; its image1 slot must end up with no
		// picture.
		View row = viewers.getAdapter().getView(1, viewers.getAdapter().getView(0, null, viewers), viewers);
		assertNull(((ImageView) row.findViewById(R.id.image1)).getDrawable());
	}

	@Test
	public void aFailedPullDownEmptiesTheListItShows() {
		long author = member("13801020053", "阿拉");
		long channelid = channel(author, "下拉失败");
		topic(channelid, author, 0, "在这里");
		ChannelActivity channel = open(channelid, 1);
		// The refresh runs offline so its request fails; once all requests are answered, the list
		// is left empty.
		Screens.offline(((PullToRefreshListView) channel.findViewById(R.id.listview))::setRefreshing);
		Screens.requestsAnswered();
		assertEquals(0, list(channel).getCount());
	}

	@Test
	public void deleteMyTopicAfterConfirmingAndChatWithAnotherAuthor() {
		long other = member("13801020051", "阿他");
		MemberModel me = TestServers.login("13801020052", "阿我");
		long channelid = channel(other, "删与聊");
		topic(channelid, other, 0, "他的话题");
		topic(channelid, me.memberid, 0, "我的话题");
		ChannelActivity channel = open(channelid, 2);

		// Row 0 is the newer topic, which is mine, so its session button asks to delete;
		// confirming removes it on screen and on the server.
		row(channel, 0).findViewById(R.id.ll_session).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "删除话题成功".equals(ShadowToast.getTextOfLatestToast()) && list(channel).getAdapter().getCount() == 1);
		assertTrue(TopicApi.memberTopics(server, me.memberid, me.memberid).isEmpty());

		// The remaining row belongs to the other member, and the same button opens a one-to-one
		// chat with their memberid as a long extra.
		row(channel, 0).findViewById(R.id.ll_session).performClick();
		Intent chat = shadowOf(channel).getNextStartedActivity();
		assertEquals(OneToOneActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(other, chat.getLongExtra("memberid", 0));
	}

	@Test
	public void openPictureFullScreenSetItAsCoverAndPlayAVideo() {
		MemberModel owner = TestServers.login("13801020061", "阿主");
		long channelid = channel(owner.memberid, "封面");
		String picture;
		synchronized (server) {
			// storeUpload returns the URL the server serves the bytes at, used as both picture and
			// video cover.
			picture = server.storeUpload("p.jpg", new byte[] {1, 2, 3});
		}
		topic(channelid, owner.memberid, 1, picture(picture, "封面图"));
		topic(channelid, owner.memberid, 2, video(picture + ".mp4", picture, ""));
		ChannelActivity channel = open(channelid, 2);

		// Row 1 is the picture topic, whose photo opens the scale screen with the picture URL.
		row(channel, 1).findViewById(R.id.iv_photo).performClick();
		Intent big = shadowOf(channel).getNextStartedActivity();
		assertEquals(picture, big.getStringExtra("url"));
		ImageScaleActivity scale = Robolectric.buildActivity(ImageScaleActivity.class, big).setup().get();
		waitFor(() -> scale.findViewById(R.id.bt_setting).getVisibility() == View.VISIBLE);
		scale.findViewById(R.id.bt_setting).performClick();
		// The settings button shows once the screen is ready, and it makes the picture the
		// channel's cover on the server.
		waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(picture, ChannelApi.channel(server, channelid, 0).get("cover").getAsString());

		row(channel, 0).findViewById(R.id.iv_video).performClick();
		Intent play = shadowOf(channel).getNextStartedActivity();
		ActivityController<TopicVideoActivity> player = Robolectric.buildActivity(TopicVideoActivity.class, play).setup();
		ShadowVideoView video = shadowOf((VideoView) player.get().findViewById(R.id.videoView));
		// Row 0 is the video topic, and the player screen is handed the video URL from its body.
		assertEquals(picture + ".mp4", video.getVideoURIString());
		// partly covered, then in front again: it plays on
		player.pause().resume();
		// After pause and resume the view's state is START.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void reportATopicAndShareItThroughEachPlatform() {
		long author = member("13801020071", "阿被");
		long channelid = channel(author, "举报分享");
		long topicid = topic(channelid, author, 0, "可分享");
		TestServers.login("13801020072", "阿看");
		ChannelActivity channel = open(channelid, 1);

		row(channel, 0).findViewById(R.id.iv_channel_report).performClick();
		popup().getContentView().findViewById(R.id.bt_report_ad).performClick();
		// The report popup's ad button files a complaint for this topic with the content "广告".
		waitFor(() -> TopicApi.complaints(server).stream().anyMatch(c -> c.topicid == topicid && c.content.equals("广告")));

		ShareSDK.LAST_SHARES.clear();
		int[] buttons = {R.id.bt_weibo, R.id.bt_weixin, R.id.bt_friends, R.id.bt_yixin};
		String[] platforms = {SinaWeibo.NAME, Wechat.NAME, WechatMoments.NAME, Yixin.NAME};
		for (int i = 0; i < buttons.length; i++) {
			// The share popup is reopened from the row before each platform, since each pick uses
			// up the popup.
			row(channel, 0).findViewById(R.id.bt_share).performClick();
			popup().getContentView().findViewById(buttons[i]).performClick();
			// The shared URL is the QR prefix, the channel id, a slash and the topic id, e.g.
			// channel 5 and topic 9 give the prefix plus "5/9".
			assertEquals(Constants.QR_CHANNLE_URL + channelid + "/" + topicid, ShareSDK.getLastShare(platforms[i]).getUrl());
		}
	}
}
