/*
 * Drives chat scenarios end to end under Robolectric. The app under test logs in through
 * TestServers, and its ChatService connects to the stub relay. Each Peer is a second ChatClient in
 * the same process, connected to that relay as another member. Tests move forward by waitFor,
 * which runs Host.services and idles the main looper until a condition holds or 60 seconds pass;
 * most assertions read rows built by adapter getView calls after the data has arrived. setUp
 * starts a fresh server and boots the host for each test, and tearDown stops every peer client and
 * logs out.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_TYPE_CHAT;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_TYPE_USERINFO;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_ONLINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtetia.chat.im.client.service.ChatClient;
import com.obtetia.chat.im.client.service.ChatClientListener;
import com.obtetia.chat.im.client.service.ChatService;
import com.obtetia.chat.im.model.ChatMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Host;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.jpush.android.api.JPushInterface;
import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.ChatRelay;
import stubserver.Groups;
import stubserver.TalkApi;

/**
 * The chat jobs through the real screens, the chat service and the two server replacements. The
 * other member's device is the app's own chat client (ChatClient) logged in as that member.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Replaced in each setUp, so a Peer built in a test connects to that test's chat port.
     */
    private ApiServer server;
    private Application app;
    /**
     * Every Peer adds itself here in its constructor, so tearDown can stop its client.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestServers.start();
        app = (Application) RuntimeEnvironment.getApplication();
        Host.boot();
    }

    @After
    public void tearDown() {
        for (Peer p : peers) {
            p.client.stopChatClient();
        }
        // The null check means logoutApp is called only while a member is logged in.
        if (app.loginMember != null) {
            app.logoutApp();
        }
        Host.services();
    }

    // ---- the one-to-one conversation

    @Test
    public void oneToOneTextBothWays() {
        // Bob exists only on the server at first; Alice is the member logged into the app.
        long bob = member("13900000002", "Bob");
        MemberModel alice = loginAndConnect("13900000001", "Alice");
        Peer bobsPhone = new Peer(bob, "Bob");

        // Alice opens Bob's page and sends "hello": sending until the server's echo, then sent
        Activity chat = open(new Intent(app, OneToOneActivity.class).putExtra("memberid", bob));
        // The title starts with Bob once the peer's info has been fetched; the faces test shows
        // that a suffix can follow the name, hence startsWith.
        waitFor("Bob's page", () -> title(chat).startsWith("Bob"));
        // Bob's info came from the server; the conversation's time is in seconds, as the chat service keeps it
        assertEquals(System.currentTimeMillis() / 1000.0,
                DataBaseCenter.getSharedInstance().talkGroupMgr.getTalkGroup(bob, 0).getUpdatetime(), 60);
        // The visibility check must stay inside this block; once the lock is released the echo can
        // arrive and the bar is hidden.
        synchronized (server) { // holds the relay's echo back
            send(chat, "hello");
            idle();
            assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.pb_sending).getVisibility());
        }
        waitFor("sent", () -> row(chat, 0).findViewById(R.id.pb_sending).getVisibility() == View.GONE);
        // next waits for the message, up to the 60-second limit of waitFor.
        ChatMessage got = bobsPhone.next();
        assertEquals("hello", got.getBody());
        assertEquals(alice.memberid, got.getSenderId());

        // 0 marks a one-to-one message addressed to a member id, as 1 later marks a group id.
        bobsPhone.send(0, alice.memberid, "hi");
        waitFor("the answer", () -> rows(chat) == 2);
        chat.finish();
        // Reopening builds a new screen, so both rows must come from somewhere other than the
        // finished screen's views.
        Activity reopened = open(new Intent(app, OneToOneActivity.class).putExtra("memberid", bob));
        assertEquals("hello", text(row(reopened, 0)));
        assertEquals("hi", text(row(reopened, 1)));

        // Bob, logged in on the app: Alice's message shows as an unread conversation with a notification
        bobsPhone.client.stopChatClient();
        app.logoutApp();
        Host.services();
        loginAndConnect("13900000002", "Bob");
        Peer alicesPhone = new Peer(alice.memberid, "Alice");
        Activity main = chatTab();
        alicesPhone.send(0, bob, "are you there?");
        alicesPhone.next(); // the echo
        waitFor("the conversation row", () -> text(row(main, "Alice"), R.id.tv_read_count).equals("1"));
        assertEquals("Alice: are you there?", text(row(main, "Alice"), R.id.tv_chat));
        assertEquals("1", ((TextView) main.getWindow().getDecorView().findViewWithTag(3003)).getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        // Bob opens it, answers, and the unread count is gone
        tap(main, "Alice");
        // tap only performs the item click; the activity it started is taken from the main
        // screen's shadow and built here.
        Activity bobsChat = open(shadowOf(main).getNextStartedActivity());
        waitFor("Alice's page", () -> rows(bobsChat) == 1);
        send(bobsChat, "yes");
        assertEquals("yes", alicesPhone.next().getBody());
        // The unread count is read from DataBaseCenter for the logged-in member's id and must
        // reach 0.
        waitFor("read", () -> DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getMemberTalkGroupUnReadMessageCount(bob) == 0);
    }

    // ---- a group

    @Test
    public void groupTextReachesTheMembersAndIsReadWhenOpened() {
        long alice = member("13900000011", "Alice");
        MemberModel bob = loginAndConnect("13900000012", "Bob");
        // The group is created on the server with Alice as owner and Bob added as a member, after
        // Bob is already logged in.
        long group = group(alice, "Trip", bob.memberid);
        Peer alicesPhone = new Peer(alice, "Alice");
        Activity main = chatTab();
        // While the group is missing, row returns a bare TextView without tv_chat, so a non-null
        // tv_chat means the real row exists.
        waitFor("the group from the server", () -> row(main, "Trip").findViewById(R.id.tv_chat) != null);

        alicesPhone.send(1, group, "we leave at 8");
        waitFor("the group's row", () -> text(row(main, "Trip"), R.id.tv_read_count).equals("1"));
        assertEquals("Alice: we leave at 8", text(row(main, "Trip"), R.id.tv_chat));
        // The group message also comes back to its sender; reading it here shows the relay echoes
        // it.
        assertEquals(alice, alicesPhone.next().getSenderId()); // the echo to the sender

        tap(main, "Trip");
        Activity chat = open(shadowOf(main).getNextStartedActivity());
        assertEquals("we leave at 8", text(row(chat, 0)));
        idle();
        assertEquals(View.GONE, row(main, "Trip").findViewById(R.id.tv_read_count).getVisibility());
        assertEquals(View.GONE, main.getWindow().getDecorView().findViewWithTag(3003).getVisibility());
    }

    // ---- offline messages

    @Test
    public void offlineMessagesArriveAfterLoginAndLeaveTheServer() {
        // Neither member is logged into the app while Alice sends, and the check below confirms
        // the relay keeps the message as offline for Bob.
        long alice = member("13900000021", "Alice");
        long bob = member("13900000022", "Bob");
        Peer alicesPhone = new Peer(alice, "Alice");
        alicesPhone.send(0, bob, "while you were away");
        alicesPhone.next(); // the echo: the relay has it
        assertEquals(1, TalkApi.offlineMessages(server, bob).size());

        loginAndConnect("13900000022", "Bob");
        waitFor("cleared on the server", () -> TalkApi.offlineMessages(server, bob).isEmpty());
        Activity main = chatTab();
        // The conversation with Alice did not exist before login, so its row can only come from
        // the fetched offline message.
        waitFor("the new conversation's row", () -> text(row(main, "Alice"), R.id.tv_chat).equals("Alice: while you were away"));
        tap(main, "Alice");
        Activity chat = open(shadowOf(main).getNextStartedActivity());
        waitFor("the offline message", () -> rows(chat) == 1);
        assertEquals("while you were away", text(row(chat, 0)));
    }

    @Test
    public void aPushOfNewMessagesFetchesTheOfflineOnes() {
        long alice = member("13900000051", "Alice");
        long bob = member("13900000052", "Bob");
        Peer alicesPhone = new Peer(alice, "Alice");
        alicesPhone.send(0, bob, "pushed");
        alicesPhone.next();
        assertEquals(1, TalkApi.offlineMessages(server, bob).size());

        // Bob's app, logged in, its chat connection not up
        MemberModel m = new MemberModel();
        m.memberid = bob;
        m.nickname = "Bob";
        m.avatar = "";
        BaseDataCacheManager.getSharedInstance().addObject("KEY_LOGIN_USER", m);
        app.refreshLoginMember();
        // The push is simulated by broadcasting ACTION_MESSAGE_RECEIVED to the app's own package
        // with a JSON extra; the wait below shows that it led to the offline fetch.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"alert\":\"\",\"badge\":1,\"others\":{\"mt\":\"2\"}}"));
        waitFor("cleared on the server", () -> TalkApi.offlineMessages(server, bob).isEmpty());
        assertEquals("pushed", DataBaseCenter.getSharedInstance().talkGroupMessageMgr
                .getTalkGroupLastMessages(alice, false).getBody());
    }

    // ---- one device a member

    @Test
    public void theMembersSecondDeviceLogsThisOneOut() {
        MemberModel alice = loginAndConnect("13900000061", "Alice");
        Activity main = open(new Intent(app, MainFragmentActivity.class));
        // The login bar is hidden while a member is logged in, so its later visibility shows the
        // logout.
        assertEquals(View.GONE, main.findViewById(R.id.ll_login).getVisibility());
        // A Peer logged in as the same member acts as the second device; the instance is kept only
        // in peers, for tearDown.
        new Peer(alice.memberid, "Alice");
        waitFor("the login bar", () -> main.findViewById(R.id.ll_login).getVisibility() == View.VISIBLE);
    }

    // ---- history

    @Test
    public void olderPagesComeFromTheServerByPullingDown() {
        long alice = member("13900000031", "Alice");
        // The group holds only Alice while the 25 messages are sent; Bob is added afterwards, and
        // his chat opens with no rows.
        long group = group(alice, "Old");
        Peer alicesPhone = new Peer(alice, "Alice");
        for (int i = 1; i <= 25; i++) {
            alicesPhone.send(1, group, "m" + i);
            // Each echo is read before the next send, so every message has reached the relay
            // before the next one is written.
            alicesPhone.next();
        }
        MemberModel bob = loginAndConnect("13900000032", "Bob");
        synchronized (server) {
            Groups.of(server).addMember(group, bob.memberid);
        }
        Activity main = chatTab();
        waitFor("the group from the server", () -> row(main, "Old").findViewById(R.id.tv_chat) != null);
        tap(main, "Old");
        Activity chat = open(shadowOf(main).getNextStartedActivity());
        assertEquals(0, rows(chat));

        PullToRefreshListView pull = chat.findViewById(R.id.lv_list_view);
        // Worked numbers: the first pull loads the newest 20 of 25, m6 to m25; the second loads
        // the remaining 5, m1 to m5, for 25 rows in all.
        pull.setRefreshing();
        waitFor("the newest page", () -> rows(chat) == 20);
        assertEquals("m6", text(row(chat, 0)));
        assertEquals("m25", text(row(chat, 19)));
        // Waiting here keeps the two pulls apart, so the second one must start its own load.
        waitFor("the pull is over", () -> !pull.isRefreshing());
        pull.setRefreshing();
        waitFor("the older page", () -> rows(chat) == 25);
        assertEquals("m1", text(row(chat, 0)));
    }

    @Test
    public void aPullBeforeThePeersInfoEndsAtOnce() {
        loginAndConnect("13900000071", "Alice");
        // no such member: the info request fails
        Activity chat = open(new Intent(app, OneToOneActivity.class).putExtra("memberid", 999999L));
        PullToRefreshListView pull = chat.findViewById(R.id.lv_list_view);
        pull.setRefreshing();
        // Checked right after setRefreshing with no idling, so the refresh must end synchronously.
        assertFalse(pull.isRefreshing());
    }

    // ---- faces

    @Test
    public void faceCodesShowAsImagesAndTheTitleTellsTheConnection() {
        long bob = member("13900000042", "Bob");
        loginAndConnect("13900000041", "Alice");
        Activity chat = open(new Intent(app, OneToOneActivity.class).putExtra("memberid", bob));
        waitFor("Bob's page", () -> title(chat).startsWith("Bob"));

        chat.findViewById(R.id.btn_face).performClick();
        GridView faces = chat.findViewById(R.id.gv_face);
        assertEquals(View.VISIBLE, faces.getVisibility());
        EditText input = chat.findViewById(R.id.et_sendmessage);
        input.setText("ok ");
        // The cursor is placed after the trailing space at index 3, so the face code is inserted
        // there.
        input.setSelection(3);
        // Grid item 0 inserts its face code at the cursor, giving the text checked below.
        faces.performItemClick(null, 0, 0);
        assertEquals("ok [微笑]", input.getText().toString());
        chat.findViewById(R.id.button_send).performClick();
        waitFor("the row", () -> rows(chat) == 1);

        CharSequence shown = ((TextView) row(chat, 0).findViewById(R.id.tv_talk_text)).getText();
        ImageSpan[] images = ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, images.length);
        // One ImageSpan starting at index 3, and none inside 0 to 3, means only the face code
        // became an image and the ok prefix stayed plain text.
        assertEquals(3, ((Spanned) shown).getSpanStart(images[0]));
        assertFalse(((Spanned) shown).getSpans(0, 3, ImageSpan.class).length > 0);

        // the network goes away: the title tells
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("Bob(未连接)", title(chat));
    }

    // ---- helpers

    private void idle() {
        // Each call runs Host.services and then advances the main looper by 100 ms of scheduled
        // time.
        Host.services();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void waitFor(String what, BooleanSupplier done) {
        // The deadline is wall-clock time, 60 seconds from the call. The condition is checked
        // before each idle and 20 ms sleep, so a condition that already holds returns at once
        // without idling.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test as an AssertionError instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private long member(String mobile, String nickname) {
        // Server data is changed while holding its lock, like the other direct server changes
        // here; every member gets the password 123456.
        synchronized (server) {
            return server.area(AccountApi.class).createMember(mobile, "123456", nickname, "").memberid;
        }
    }

    private MemberModel loginAndConnect(String mobile, String nickname) {
        MemberModel m = TestServers.login(mobile, nickname);
        // Login counts as done only when the relay sees the member and the app's ChatService
        // exists and can write; a test needs all three before it sends.
        waitFor(nickname + " connected", () -> ChatRelay.isConnected(server, m.memberid)
                && ChatService.getCurrentService() != null
                && ChatService.getCurrentService().chatClientCanWrite());
        return m;
    }

    /** A group made on the server replacement: owner first, then the other members. */
    private long group(long owner, String name, long... members) {
        synchronized (server) {
            Groups.Group g = Groups.of(server).create(owner, name, "");
            for (long m : members) {
                Groups.of(server).addMember(g.groupid, m);
            }
            return g.groupid;
        }
    }

    /** The main screen on its chat tab. */
    private Activity chatTab() {
        Activity main = open(new Intent(app, MainFragmentActivity.class));
        main.getWindow().getDecorView().findViewWithTag(1003).performClick();
        idle();
        return main;
    }

    private Activity open(Intent intent) {
        try {
            // The activity class is resolved from the intent's component, so intents captured from
            // a screen's shadow can be opened directly.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Robolectric's setup runs the activity through create, start and resume, so its views
            // exist on return.
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_top_nav_title)).getText().toString();
    }

    /** The message list of a conversation, or the conversation list of the chat tab. */
    private static ListView list(Activity activity) {
        View list = activity.findViewById(R.id.lv_list_view);
        // lv_list_view exists only on a conversation screen; when it is absent, the list is the
        // chat tab's lv_talk_group.
        return list != null ? ((PullToRefreshListView) list).getRefreshableView() : (ListView) activity.findViewById(R.id.lv_talk_group);
    }

    private static int rows(Activity activity) {
        ListView list = list(activity);
        // Returns zero while the list or its adapter does not exist yet, so waitFor conditions on
        // rows can be polled before the screen has data.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        // Asks the adapter for a new view with nothing to recycle, so the result does not depend
        // on what the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The chat tab's row of the conversation with this name; a row with no texts while it is missing. */
    private static View row(Activity main, String name) {
        ListView list = list(main);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((TalkGroupModel) list.getAdapter().getItem(i)).getName().equals(name)) {
                return row(main, i);
            }
        }
        // The placeholder carries the tv_read_count id, so text(row, R.id.tv_read_count) reads an
        // empty string instead of failing while the test waits; a tv_chat lookup on it returns
        // null.
        TextView none = new TextView(main);
        none.setId(R.id.tv_read_count);
        return none;
    }

    private static void tap(Activity main, String name) {
        ListView list = list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TalkGroupModel) list.getAdapter().getItem(i)).getName().equals(name)) {
                // Clicks every row with a matching name, not just the first, and does nothing when
                // no row matches.
                list.performItemClick(row(main, i), i, i);
            }
        }
    }

    private static String text(View row) {
        return text(row, R.id.tv_talk_text);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The other member's device: the app's chat client logged in as that member. */
    private class Peer implements ChatClientListener {
        final long id;
        final String name;
        final ChatClient client;
        /**
         * Fed by onReceivedChatMessage and drained by next; only chat messages not sent by the
         * assistant are queued.
         */
        final LinkedBlockingQueue<ChatMessage> received = new LinkedBlockingQueue<>();

        Peer(long id, String name) {
            this.id = id;
            this.name = name;
            client = new ChatClient(this, app);
            client.setHost("127.0.0.1");
            client.setPort(server.chatPort());
            client.startNoBlocking();
            peers.add(this);
            // The constructor does not return until the relay reports this member connected, so a
            // test can send right after creating a Peer.
            waitFor(name + "'s phone connected", () -> ChatRelay.isConnected(server, id));
        }

        void send(int isGroup, long to, String text) {
            ChatMessage m = new ChatMessage();
            m.setIsGroup(isGroup);
            m.setReceiverId(to);
            m.setSenderId(id);
            m.setSenderName(name);
            m.setBody(text);
            // writeMessage must report success; otherwise the test fails here rather than at a
            // later wait.
            assertTrue(client.writeMessage(m, false));
        }

        /** The next chat message this device received. */
        ChatMessage next() {
            waitFor(name + "'s next message", () -> !received.isEmpty());
            // poll cannot return null here, because only next removes from the queue and the wait
            // saw it non-empty.
            return received.poll();
        }

        @Override
        public void onServiceConnectStatusChanged(byte clientType, byte status) {
            // On READY the peer announces itself with a user-info online message carrying its id
            // and name.
            if (status == STATUS_READY) {
                ChatMessage online = new ChatMessage();
                online.setMsgType(MESSAGE_TYPE_USERINFO);
                online.setBodyType(MESSAGE_USERINFO_BODY_TYPE_ONLINE);
                online.setSenderId(id);
                online.setSenderName(name);
                client.writeMessage(online, false);
            }
        }

        @Override
        public void onReceivedChatMessage(ChatMessage chatMessage) {
            // the assistant greets each member when they connect
            if (chatMessage.getMsgType() == MESSAGE_TYPE_CHAT && chatMessage.getSenderId() != Constants.ASSISTAN_ID) {
                received.add(chatMessage);
            }
        }

        @Override
        public void onSendMessageComplete(ChatMessage chatMessage, boolean isSuccess) {
        }

        @Override
        public void onReceivePing(byte clientType) {
        }
    }
}
