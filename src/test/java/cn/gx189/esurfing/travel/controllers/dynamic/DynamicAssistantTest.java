/*
 * Robolectric tests that drive the app's dynamic feed and its assistant chat against a stub API
 * server started fresh for each test. Each test logs a member in and seeds server state as other
 * members through post and register. It then builds MainFragmentActivity or ChatAssitantActivity
 * and pumps background services and the main looper with idle. It polls with waitFor until the
 * asynchronous loads land, then asserts on adapter rows, started intents, toasts, vibration and
 * the data the server keeps. setUp must run before any login because it starts the server and
 * boots Host.
 */
package cn.gx189.esurfing.travel.controllers.dynamic;

import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_IMAGE;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_IMAGES;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_CHAT_BODY_TYPE_VOICE;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_CLEAN;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_REQUEST;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_TYPE_GROUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.altalix.android.utils.XXTEA;
import cn.com.altalix.android.utils.ZLibUtil;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.ChatPeer;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Host;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.common.WebActivity;
import cn.gx189.esurfing.travel.controllers.talk.TalkGroupActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtetia.chat.im.model.ChatMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.FeedApi;

@RunWith(RobolectricTestRunner.class)
public class DynamicAssistantTest {
    /**
     * The stub server from setUp; register synchronizes on this object before reaching directly
     * into its account area.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestServers.start();
        app = (Application) RuntimeEnvironment.getApplication();
        Host.boot();
    }

    @After
    public void tearDown() {
        // Logs out only when a member is still logged in, and the idle after it lets the work that
        // logout queues run before the next test's setUp.
        if (app.loginMember != null) {
            app.logoutApp();
        }
        idle();
    }

    /**
     * Runs Host's pending services, then advances the paused main looper by 50 ms so posted
     * runnables and short delays fire; one call moves looper time by at most 50 ms.
     */
    private void idle() {
        Host.services();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls the condition, pumping idle and sleeping 20 ms between checks, because the stub server
     * answers on other threads in real time; fails after 60 s of wall-clock time, and a condition
     * already true returns without pumping at all.
     */
    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** Another member's call to the API server replacement; answers the envelope's data. */
    private JsonObject post(long memberid, String path, String... params) throws Exception {
        // The caller's identity travels as an encrypted _secdata field holding the member id,
        // ahead of the plain form fields.
        StringBuilder form = new StringBuilder("_secdata=")
                .append(URLEncoder.encode(XXTEA.encrypt("_memberid=" + memberid, "XXTEA_KEY_PLACEHOLDER"), "UTF-8"));
        // params are name/value pairs, so an odd count throws at params[i + 1]; only values are
        // URL-encoded, so "channelid", "5" appends "&channelid=5".
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // The response body is a zlib-compressed JSON envelope, so it is decompressed before
        // parsing.
        JsonObject envelope = JsonParser.parseString(new String(ZLibUtil.decompress(c.getInputStream().readAllBytes()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Any result other than 1 fails the test, with the whole envelope as the failure message.
        assertEquals(envelope.toString(), 1, envelope.get("result").getAsInt());
        // Returns null when data is absent or not an object, so only calls whose data is an object
        // can be chained with get.
        return envelope.has("data") && envelope.get("data").isJsonObject() ? envelope.getAsJsonObject("data") : null;
    }

    /**
     * Creates a member straight in the stub's account area without logging in, so the app's own
     * session stays with the member the test logged in.
     */
    private long register(String mobile, String nickname) {
        synchronized (server) {
            return server.area(AccountApi.class).createMember(mobile, "123456", nickname, "").memberid;
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theFeedShowsAnInviteALikeAndTheNoticesNewestFirstAndAnInviteOpensTheGroup() throws Exception {
        MemberModel a = TestServers.login("13980000001", "阿花");
        long b = register("13980000002", "大卫");
        // The channel and topic belong to the logged-in member, so the dig by the second member
        // below becomes a like notice in that member's feed.
        long channel = post(a.memberid, "channel/api/create_channel", "name", "山水").get("channelid").getAsLong();
        String topic = post(a.memberid, "channel/api/create_topic", "channelid", "" + channel, "title", "title",
                "type", "0", "body", "漓江边的早晨").get("topicid").getAsString();
        post(b, "channel/api/dig_topic", "topicid", topic);
        String group = post(b, "talk/api/create_group", "name", "徒步群", "cover", "").get("groupid").getAsString();
        // The member id list is sent with a trailing comma.
        post(b, "talk/api/invite_members", "groupid", group, "memberids", a.memberid + ",", "mobiles", "");

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        main.onTabBarItemSelected(1);
        idle();
        DynamicFragment feed = (DynamicFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DynamicFragment).findFirst().get();
        PullToRefreshListView pull = feed.getView().findViewById(R.id.mlistview);
        ListView list = pull.getRefreshableView();
        // Four rows are expected: the assistant, the invite, the like and the system notice; the
        // invite was posted after the like, so newest first puts it at row 1.
        waitFor("the feed", () -> list.getAdapter().getCount() == 4);
        ListAdapter rows = list.getAdapter();
        assertEquals("小助手", text(rows.getView(0, null, list), R.id.tv_name));
        View invite = rows.getView(1, null, list);
        assertEquals("大卫", text(invite, R.id.tv_name));
        assertEquals("邀请你加入群组“徒步群”", text(invite, R.id.tv_chat));
        assertFalse(text(invite, R.id.tv_time).isEmpty());
        View like = rows.getView(2, null, list);
        assertEquals("赞了你的话题：漓江边的早晨", text(like, R.id.tv_chat));
        assertEquals("系统通知", text(rows.getView(3, null, list), R.id.tv_name));

        // Clicking the invite joins the group, shown by the toast, and then starts
        // TalkGroupActivity carrying that group's model.
        invite.performClick();
        waitFor("the group joined", () -> "加入群组成功".equals(ShadowToast.getTextOfLatestToast()));
        // Peeking leaves the intent in the queue, so getNextStartedActivity below still returns
        // it.
        waitFor("the group screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkGroupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Long.parseLong(group), ((TalkGroupModel) open.getSerializableExtra("talkGroupModel")).getGroupid());

        // A second invite posted after the first; the refresh must bring the count to five with
        // this newest invite at row 1, right below the assistant.
        String second = post(b, "talk/api/create_group", "name", "骑行群", "cover", "").get("groupid").getAsString();
        post(b, "talk/api/invite_members", "groupid", second, "memberids", a.memberid + ",", "mobiles", "");
        pull.setRefreshing();
        waitFor("the refreshed feed", () -> list.getAdapter().getCount() == 5);
        assertEquals("邀请你加入群组“骑行群”", text(list.getAdapter().getView(1, null, list), R.id.tv_chat));

        // with the network down the refresh ends all the same
        Screens.offline(pull::setRefreshing);
        // The assertion checks that the pull-to-refresh indicator is cleared even though the
        // request could not reach the server.
        Screens.requestsAnswered();
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void theAssistantsNewsMenusAndFeedbackAndItsUnreadCount() throws Exception {
        MemberModel a = TestServers.login("13980000011", "阿花");
        // Logging in delivers three assistant messages; the test waits until the local database
        // counts all three unread under the assistant's id.
        waitFor("the assistant's messages", () -> DataBaseCenter.getSharedInstance().talkGroupMessageMgr
                .getTalkGroupUnReadMessageCount(Constants.ASSISTAN_ID, false) == 3);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The bottom bar's badge is found by its tag and shows the unread count as text.
        TextView badge = main.findViewById(R.id.btbv_tab_bottom_bar).findViewWithTag(3001);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        ChatAssitantActivity chat = Robolectric.buildActivity(ChatAssitantActivity.class).setup().get();
        idle();
        // Opening the assistant chat marks its messages read, which hides the badge.
        assertEquals(View.GONE, badge.getVisibility());

        // the news rows: a single item opens its page, each title of a list opens its own
        ListView list = ((PullToRefreshListView) chat.findViewById(R.id.listview)).getRefreshableView();
        ListAdapter rows = list.getAdapter();
        View single = null;
        View several = null;
        // Keeps the last row of each news body type; if either type is missing, the variable stays
        // null and the text call below throws.
        for (int i = 0; i < rows.getCount(); i++) {
            ChatMessage m = (ChatMessage) rows.getItem(i);
            if (m.getBodyType() == MESSAGE_CHAT_BODY_TYPE_IMAGE) {
                single = rows.getView(i, null, list);
            } else if (m.getBodyType() == MESSAGE_CHAT_BODY_TYPE_IMAGES) {
                several = rows.getView(i, null, list);
            }
        }
        assertEquals("对讲群上线了", text(single, R.id.tv_share_channel));
        single.findViewById(R.id.rl_talk_image).performClick();
        Intent page = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://travel.example/news/1.html", page.getStringExtra("url"));
        ViewGroup titles = several.findViewById(R.id.ll_talk_image);
        // The last child of the title container holds the list's last title.
        TextView last = (TextView) titles.getChildAt(titles.getChildCount() - 1);
        assertEquals("怎样邀请好友", last.getText().toString());
        last.performClick();
        assertEquals("http://travel.example/news/3.html", shadowOf(chat).getNextStartedActivity().getStringExtra("url"));

        // the menu buttons from the server: a web page, and the feedback input
        LinearLayout menus = chat.findViewById(R.id.lv_menu_list);
        // The menu buttons are loaded from the server, so the test waits for all four; child 1
        // opens a web page and child 3 shows the feedback input.
        waitFor("the menus", () -> menus.getChildCount() == 4);
        Button help = (Button) menus.getChildAt(1);
        assertEquals("使用帮助", help.getText().toString());
        help.performClick();
        page = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("使用帮助", page.getStringExtra("title"));
        menus.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.send_message_view).getVisibility());

        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("地图打不开");
        chat.findViewById(R.id.button_send).performClick();
        View talk = chat.findViewById(R.id.im_talk_button);
        // Pressing the talk button starts a voice message; six Base64 frames of 300 zero bytes are
        // then fed straight to the frame callback before the release.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        String frame = Base64.encodeToString(new byte[300], Base64.DEFAULT);
        for (int i = 0; i < 6; i++) {
            chat.onRcordAudioFrame(frame);
        }
        talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        List<ChatMessage> kept = new ArrayList<>();
        // Feedback from other members is filtered out by sender; the text arrives before the voice
        // clip because it was sent first.
        waitFor("the feedback kept", () -> {
            kept.clear();
            FeedApi.feedback(server).stream().filter(m -> m.getSenderId() == a.memberid).forEach(kept::add);
            return kept.size() == 2;
        });
        assertEquals("地图打不开", kept.get(0).getBody());
        ChatMessage voice = kept.get(1);
        assertEquals(MESSAGE_CHAT_BODY_TYPE_VOICE, voice.getBodyType());
        // the clip the server keeps: 300 bytes of frames (the recorder's and ours) per 0.2 s it lasts
        JsonObject clip = JsonParser.parseString(voice.getBody()).getAsJsonObject();
        // Six fed frames at 0.2 s each give at least 1.2 s, and a 1.2 s clip must be stored as
        // round(1.2 × 1500) = 1800 bytes.
        double seconds = clip.get("duration").getAsDouble();
        assertTrue(seconds >= 1.2);
        assertEquals(Math.round(seconds * 1500), server.storedFile(clip.get("url").getAsString()).length);

        // the press's buzz and, once the other end lets go of the mic, the mic's each buzz once
        try (ChatPeer assistant = new ChatPeer(server, Constants.ASSISTAN_ID, 0)) {
            // The assistant sends a grab request to the member, and await blocks until a
            // group-type message comes back.
            assistant.send(assistant.message(MESSAGE_TYPE_GROUP, MESSAGE_GROUP_BODY_TYPE_GRAB_REQUEST, a.memberid, ""));
            assistant.await(m -> m.getMsgType() == MESSAGE_TYPE_GROUP);
            talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
            ShadowVibrator buzz = shadowOf(chat.getSystemService(Vibrator.class));
            // A repeat index of -1 means the last vibration was a single buzz, not a repeating
            // pattern.
            assertEquals(-1, buzz.getRepeat());
            assistant.send(assistant.message(MESSAGE_TYPE_GROUP, MESSAGE_GROUP_BODY_TYPE_GRAB_CLEAN, a.memberid, ""));
            // Reads the activity's private grabTalkResult field by reflection and polls until the
            // clean message has made it true.
            waitFor("the mic", () -> ReflectionHelpers.<Boolean>getField(chat, "grabTalkResult"));
            idle();
            assertEquals(-1, buzz.getRepeat());
        }
        // Releases the talk button pressed inside the block, after the peer is closed.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
