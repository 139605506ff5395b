/*
 * Exercises the talk-group screens end to end against the stub API server, with each test starting
 * its own server and login. The flows covered are: creating a group with a cropped cover and
 * picked members, inviting from the member list, the owner renaming, toggling settings, clearing
 * history and quitting. Also covered are a non-owner being denied, the lettered member index, a
 * failing refresh, search and join, and sharing and scanning the group code. A small content
 * provider serves the contact rows a test sets. Static helpers register members and make groups
 * under the server's lock, build group intents, produce a cropped picture and find bound rows.
 * Each screen is built through Robolectric from the intent the previous screen started.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import static cn.gx189.esurfing.travel.Screens.idleUntil;
import static cn.gx189.esurfing.travel.Screens.requestsAnswered;
import static android.os.Looper.getMainLooper;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_STATUS_READED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.google.zxing.client.android.CaptureActivity;
import cn.gx189.esurfing.travel.Constants;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.adapters.talk.TalkGroupGroupMemberAdapter;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.member.MemberGroupListActivity;
import cn.gx189.esurfing.travel.controllers.member.OthersMemberInfoActivity;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;
import cn.gx189.esurfing.travel.view.AssortView;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.yixin.friends.Yixin;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.obtetia.chat.im.model.ChatMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.Groups;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkGroupsTest {

    /** The phone's address book: name, number rows of ContactsContract's phone list. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so that each test can assign its rows before registering the provider; an empty
         * array yields an empty cursor.
         */
        static String[][] rows = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores uri, projection, selection, args and order and returns every row under the
            // display-name and number columns. Any contacts query the app makes therefore sees the
            // same two columns.
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows) {
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Some screens start the next screen only after a request returns, so this waits until a start
     * is recorded instead of reading at once. Peeking leaves the intent in place for the get that
     * follows.
     */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static long register(ApiServer s, String mobile, String nickname) {
        // Takes the server's monitor like the shared base class, and gives every member the same
        // password.
        synchronized (s) {
            return s.area(AccountApi.class).createMember(mobile, "123456", nickname, "").memberid;
        }
    }

    /**
     * The owner creates the group and each listed id is added in turn, all under one lock so the
     * group is complete before any screen reads it.
     */
    private static Groups.Group group(ApiServer s, long owner, String name, long... members) {
        synchronized (s) {
            Groups.Group g = Groups.of(s).create(owner, name, "");
            for (long m : members) {
                Groups.of(s).addMember(g.groupid, m);
            }
            return g;
        }
    }

    /**
     * Unlike the base class's version, it also fills the cover and adds a plain name extra.
     */
    private static Intent withGroup(Class<?> screen, Groups.Group g) {
        TalkGroupModel model = new TalkGroupModel();
        model.groupid = g.groupid;
        model.name = g.name;
        model.owenid = g.owenid;
        model.cover = g.cover;
        model.type = 1;
        return new Intent().setClassName("cn.gx189.esurfing.travel", screen.getName())
                .putExtra("talkGroupModel", model).putExtra("name", g.name);
    }

    /** A picture the crop screen hands back, as a file. */
    private static Intent cropped() throws Exception {
        // Writes an 8 by 8 blank ARGB bitmap as PNG to a temp file. The intent carries only its
        // path, which the screens read from the activity result.
        File file = File.createTempFile("cover", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().putExtra("path", file.getPath());
    }

    /** The picker's contact row showing that number, bound as the list shows it. */
    private static View contactRow(ExpandableListView list, String number) {
        // The adapter's children are the phone numbers, compared with equals, so the number must
        // match how the adapter keeps it. It returns a freshly bound child view, or null when
        // nothing matches, which makes the caller's findViewById throw.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChild(g, c).equals(number)) {
                    return adapter.getChildView(g, c, false, null, list);
                }
            }
        }
        return null;
    }

    /** The main screen on its chat tab. */
    private static Activity chatTab() {
        // Clicks the view tagged 1003 and idles the main looper so the tab switch completes before
        // the list is read.
        Activity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        main.getWindow().getDecorView().findViewWithTag(1003).performClick();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** Whether the chat tab lists a conversation with this name. */
    private static boolean listed(Activity main, String name) {
        // A missing adapter counts as not listed instead of throwing, so the method can be polled
        // while the list is still loading.
        ListAdapter rows = ((android.widget.ListView) main.findViewById(R.id.lv_talk_group)).getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (((TalkGroupModel) rows.getItem(i)).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createAGroupWithCoverPickMembersAndEnterIt() throws Exception {
        ApiServer s = TestServers.start();
        MemberModel me = TestServers.login("13910000001", "阿明");
        // friend is in the address book and recent shares an older group with the app user; both
        // end up in the new group.
        long friend = register(s, "13910000002", "小红");
        long recent = register(s, "13910000003", "老王");
        // The recent member owns a group the app user belongs to, which gives the picker's recent
        // strip one entry.
        group(s, recent, "老朋友", me.memberid);
        // The first number has a country code and spaces yet must be found as 13910000002. The
        // second number belongs to no registered member.
        Contacts.rows = new String[][] {{"小红", "+86 139 1000 0002"}, {"陌生人", "13910000009"}};
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        CreateTalkGroupActivity create = Robolectric.buildActivity(CreateTalkGroupActivity.class).setup().get();
        // The cropped picture handed back here becomes the cover uploaded with the group.
        shadowOf(create).callOnActivityResult(34, Activity.RESULT_OK, cropped());
        ((EditText) create.findViewById(R.id.edit_group_name)).setText(" 周末爬山 ");
        // The name was typed with a space on each side, and the stored name below must have none.
        create.findViewById(R.id.bt_top_nav_right).performClick();
        Intent pickIntent = nextStarted(create);
        assertEquals(AddMemberCreateGroupActivity.class.getName(), pickIntent.getComponent().getClassName());
        // The new group's id comes back inside the intent that opens the member picker.
        long gid = ((TalkGroupModel) pickIntent.getSerializableExtra("talkGroupModel")).getGroupid();
        Groups.Group g = Groups.of(s).group(gid);
        assertEquals("周末爬山", g.name);
        assertEquals(me.memberid, g.owenid);
        // A stored file for the cover id shows the upload reached the server.
        assertNotNull(s.storedFile(g.cover));

        AddMemberCreateGroupActivity pick = Robolectric.buildActivity(AddMemberCreateGroupActivity.class, pickIntent)
                .setup().get();
        ExpandableListView contacts = pick.findViewById(R.id.mlistView);
        ViewGroup strip = pick.findViewById(R.id.scrollview_view);
        // Waits for two things together: the friend's row marked as registered, and the strip
        // holding one row with exactly one entry.
        idleUntil(() -> contactRow(contacts, "13910000002").findViewById(R.id.tv_register).getVisibility() == View.VISIBLE
                && strip.getChildCount() > 0 && ((ViewGroup) strip.getChildAt(0)).getChildCount() == 1);
        // The unregistered number keeps its registered marker hidden.
        assertEquals(View.GONE, contactRow(contacts, "13910000009").findViewById(R.id.tv_register).getVisibility());
        View recentView = ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
        assertEquals("老王", ((TextView) recentView.findViewById(R.id.tv_name)).getText().toString());
        // Selecting the contact and the recent entry and confirming must add both on the server
        // before the enter screen starts.
        contactRow(contacts, "13910000002").performClick();
        recentView.performClick();
        pick.findViewById(R.id.bt_top_nav_right).performClick();
        Intent enterIntent = nextStarted(pick);
        assertEquals(EnterGroupActivity.class.getName(), enterIntent.getComponent().getClassName());
        // The owner is checked as a member too, next to both picked members.
        assertTrue(Groups.of(s).members(gid).containsAll(java.util.List.of(me.memberid, friend, recent)));

        EnterGroupActivity enter = Robolectric.buildActivity(EnterGroupActivity.class, enterIntent).setup().get();
        // The enter screen labels the group with its id and titles it with the trimmed name.
        assertEquals("群组ID:" + gid, ((TextView) enter.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("周末爬山", ((TextView) enter.findViewById(R.id.tv_top_nav_title)).getText().toString());
        assertNotNull(((ImageView) enter.findViewById(R.id.image_code)).getDrawable());
        enter.findViewById(R.id.bt_top_nav_right).performClick();
        Intent open = shadowOf(enter).getNextStartedActivity();
        assertEquals(TalkGroupActivity.class.getName(), open.getComponent().getClassName());
        // Entering opens the talk screen with type 1, the type the push-to-talk tests use.
        assertEquals(1, open.getIntExtra("type", 0));

        // the chat tab lists the member's displayed conversations; "my groups" lists the group too
        assertEquals(gid, DataBaseCenter.getSharedInstance().talkGroupMgr
                .getMemberDisplayTalkGroups(me.memberid).get(0).getGroupid());
        MemberGroupListActivity mine = Robolectric.buildActivity(MemberGroupListActivity.class).setup().get();
        ListAdapter groups = ((android.widget.ListView) ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                mine.findViewById(R.id.mlistView)).getRefreshableView()).getAdapter();
        // The adapter's items are type-checked before their ids are compared, so only a group with
        // this id counts.
        boolean listed = false;
        for (int i = 0; i < groups.getCount(); i++) {
            Object item = groups.getItem(i);
            listed |= item instanceof TalkGroupModel && ((TalkGroupModel) item).getGroupid() == gid;
        }
        assertTrue(listed);
    }

    @Test
    public void inviteMoreMembersFromTheMemberList() throws Exception {
        ApiServer s = TestServers.start();
        MemberModel me = TestServers.login("13920000001", "阿明");
        long newcomer = register(s, "13920000002", "新人");
        Groups.Group g = group(s, me.memberid, "骑行");
        // This number has a country code but no spaces, and must still match the registered
        // mobile.
        Contacts.rows = new String[][] {{"新人", "+8613920000002"}};
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        GetGroupMembersActivity members = Robolectric.buildActivity(GetGroupMembersActivity.class,
                withGroup(GetGroupMembersActivity.class, g)).setup().get();
        // The member list's nav-right image button leads to the add-member screen.
        members.findViewById(R.id.ibt_top_nav_right).performClick();
        Intent addIntent = shadowOf(members).getNextStartedActivity();
        assertEquals(AddMemberActivity.class.getName(), addIntent.getComponent().getClassName());

        AddMemberActivity add = Robolectric.buildActivity(AddMemberActivity.class, addIntent).setup().get();
        ExpandableListView contacts = add.findViewById(R.id.mlistView);
        idleUntil(() -> contactRow(contacts, "13920000002").findViewById(R.id.tv_register).getVisibility() == View.VISIBLE);
        contactRow(contacts, "13920000002").performClick();
        add.findViewById(R.id.bt_top_nav_right).performClick();
        // Membership is polled on the server, since the add is a request sent after the click.
        idleUntil(() -> Groups.of(s).isMember(g.groupid, newcomer));
    }

    @Test
    public void ownerChangesNameAndCoverSwitchesStayClearHistoryAndQuit() throws Exception {
        ApiServer s = TestServers.start();
        MemberModel me = TestServers.login("13930000001", "群主");
        Groups.Group g = group(s, me.memberid, "旧名字");
        Intent intent = withGroup(GroupInformationActivity.class, g);
        // The chat tab is opened first so the later check can see it refresh to the new name.
        Activity main = chatTab();
        idleUntil(() -> listed(main, "旧名字"));

        GroupInformationActivity info = Robolectric.buildActivity(GroupInformationActivity.class, intent).setup().get();
        EditText name = info.findViewById(R.id.edit_group_name);
        // The name field fills only once the group info has arrived from the server.
        idleUntil(() -> name.getText().toString().equals("旧名字"));
        name.setText("新名字");
        shadowOf(info).callOnActivityResult(34, Activity.RESULT_OK, cropped());
        info.findViewById(R.id.bt_top_nav_right).performClick();
        // Save sends both the new name and the new cover. The server's own group object g changes,
        // so its fields are polled directly.
        idleUntil(() -> g.name.equals("新名字") && s.storedFile(g.cover) != null);
        idleUntil(() -> listed(main, "新名字"));
        // Both switches are flipped once from their defaults; the checks below expect each to
        // store "0".
        info.findViewById(R.id.chatslipbutton).performClick();
        info.findViewById(R.id.disturbslipbutton).performClick();

        // A second screen on the same intent must read the saved name back from the server.
        GroupInformationActivity again = Robolectric.buildActivity(GroupInformationActivity.class, intent).setup().get();
        EditText name2 = again.findViewById(R.id.edit_group_name);
        idleUntil(() -> name2.getText().toString().equals("新名字"));
        BaseDataCacheManager cache = BaseDataCacheManager.getSharedInstance();
        // The default "1" is passed so that reading "0" proves the switch wrote the value.
        assertEquals("0", cache.getCachedString("TALK_GROUP_SETTING_MODE_" + g.groupid, "1"));
        assertEquals("0", cache.getCachedString("TALK_GROUP_SETTING_NOTICE_" + g.groupid, "1"));

        // A read group message for this group is saved straight into the local store so that
        // clearing has something to delete.
        ChatMessage message = new ChatMessage();
        message.setMsgLid("clear-me");
        message.setIsGroup(1);
        message.setReceiverId(g.groupid);
        message.setReceiverUserId(me.memberid);
        message.setBody("你好");
        message.setStatus(MESSAGE_STATUS_READED);
        DataBaseCenter.getSharedInstance().talkGroupMessageMgr.saveTalkGroupMessage(message);
        assertEquals(1, DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getTalkGroupMessageCount(g.groupid, true));
        again.findViewById(R.id.rl_clear_cache).performClick();
        // Clearing asks for confirmation. The positive button runs it, and idling the main looper
        // lets it finish before counting again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, DataBaseCenter.getSharedInstance().talkGroupMessageMgr.getTalkGroupMessageCount(g.groupid, true));

        // Quit removes the membership on the server. requestsAnswered then lets the app's
        // follow-up finish before the local group and membership are checked gone.
        again.findViewById(R.id.button_quit).performClick();
        idleUntil(() -> !Groups.of(s).isMember(g.groupid, me.memberid));
        requestsAnswered();
        assertNull(DataBaseCenter.getSharedInstance().talkGroupMgr.getTalkGroup(g.groupid, 1));
        assertFalse(DataBaseCenter.getSharedInstance().talkGroupMgr.isMemberJionTalkGroup(me.memberid, g.groupid));
    }

    @Test
    public void theOwnerQuitsBeforeTheGroupInfoHasCome() throws Exception {
        ApiServer s = TestServers.start();
        MemberModel me = TestServers.login("13930000011", "群主");
        Groups.Group g = group(s, me.memberid, "快走");
        // A task blocking on the latch occupies AsyncTask's serial executor. Work queued there
        // after it waits until the finally block counts down, so every click below happens before
        // the group info arrives.
        CountDownLatch held = new CountDownLatch(1); // holds the requests back
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            GroupInformationActivity info = Robolectric.buildActivity(GroupInformationActivity.class,
                    withGroup(GroupInformationActivity.class, g)).setup().get();
            // save waits for the group's info; clearing and quitting need only its id
            info.findViewById(R.id.bt_top_nav_right).performClick();
            info.findViewById(R.id.rl_clear_cache).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            info.findViewById(R.id.button_quit).performClick();
        } finally {
            // Released in finally so that a failing click still frees the executor.
            held.countDown();
        }
        idleUntil(() -> !Groups.of(s).isMember(g.groupid, me.memberid));
        // The save pressed before the info arrived leaves the name unchanged.
        assertEquals("快走", g.name);
    }

    @Test
    public void aMemberWhoIsNotTheOwnerCannotChangeTheGroup() throws Exception {
        ApiServer s = TestServers.start();
        // The owner is registered without logging in; the app user joins only as a plain member.
        long owner = register(s, "13940000002", "群主");
        MemberModel me = TestServers.login("13940000001", "成员");
        Groups.Group g = group(s, owner, "不许改", me.memberid);

        GroupInformationActivity info = Robolectric.buildActivity(GroupInformationActivity.class,
                withGroup(GroupInformationActivity.class, g)).setup().get();
        EditText name = info.findViewById(R.id.edit_group_name);
        idleUntil(() -> name.getText().toString().equals("不许改"));
        // A non-owner gets no save button and a name field that cannot take focus.
        assertEquals(View.GONE, info.findViewById(R.id.bt_top_nav_right).getVisibility());
        assertFalse(name.isFocusable());
        // the hidden save, pressed anyway, is refused by the server
        name.setText("改了");
        info.findViewById(R.id.bt_top_nav_right).performClick();
        // Letting the requests finish makes the unchanged name a real refusal, not an unanswered
        // save.
        Screens.requestsAnswered();
        assertEquals("不许改", g.name);
    }

    @Test
    public void membersAreGroupedByLetterAndTheIndexBarJumpsToALetter() throws Exception {
        ApiServer s = TestServers.start();
        MemberModel me = TestServers.login("13950000001", "我");
        long zhang = register(s, "13950000002", "张三");
        // The three added members are expected in the letter groups A, L and Z, in that order.
        Groups.Group g = group(s, me.memberid, "字母", zhang, register(s, "13950000003", "Alice"),
                register(s, "13950000004", "李四"));

        GetGroupMembersActivity screen = Robolectric.buildActivity(GetGroupMembersActivity.class,
                withGroup(GetGroupMembersActivity.class, g)).setup().get();
        ExpandableListView list = ((PullToRefreshExpandableListView) screen.findViewById(R.id.elist)).getRefreshableView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        idleUntil(() -> adapter.getGroupCount() == 3);
        assertEquals("A", adapter.getGroup(0));
        assertEquals("L", adapter.getGroup(1));
        assertEquals("Z", adapter.getGroup(2));

        AssortView bar = screen.findViewById(R.id.assort);
        // At 270 pixels tall with 10 pixels per entry, y = 25 × 10 + 5 = 255 falls in the middle
        // of the entry at index 25. The popup check below expects that entry to be Z.
        bar.layout(0, 0, 30, 270);
        float yOfZ = 25 * 10 + 5;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, yOfZ, 0));
        // the letter under the finger pops up, and the list goes to that letter's group
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Z", ((TextView) popup.getContentView().findViewById(R.id.content)).getText().toString());
        // In the adapter's letter map, Z is at index 2, the same group the list is expected to
        // jump to.
        assertEquals(2, TalkGroupGroupMemberAdapter.getAssort().getHashList().indexOfKey("Z"));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, yOfZ, 0));

        // The Z group's only child is zhang. Clicking it opens that member's page with the id
        // passed as a string extra.
        adapter.getChildView(2, 0, true, null, list).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(OthersMemberInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(String.valueOf(zhang), page.getStringExtra("memberid"));
    }

    @Test
    public void aPullOnTheEmptyMemberListEndsWhenTheRequestFails() throws Exception {
        TestServers.start();
        TestServers.login("13950000011", "我");
        Groups.Group gone = new Groups.Group(); // a group the server does not have
        gone.groupid = 4999999;
        GetGroupMembersActivity screen = Robolectric.buildActivity(GetGroupMembersActivity.class,
                withGroup(GetGroupMembersActivity.class, gone)).setup().get();
        PullToRefreshExpandableListView pull = screen.findViewById(R.id.elist);
        // The refresh is started by hand on the empty list, and it must stop once the failing
        // request is answered.
        pull.setRefreshing();
        Screens.requestsAnswered();
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void searchAGroupByNameAndJoinItAndASearchWithoutResultShowsThePrompt() throws Exception {
        ApiServer s = TestServers.start();
        // The group's owner registers before the app user logs in, so the app user starts outside
        // the group.
        Groups.Group g = group(s, register(s, "13960000002", "队长"), "周末爬山小队");
        MemberModel me = TestServers.login("13960000001", "路人");
        Activity main = chatTab();

        AddSearchActivity add = Robolectric.buildActivity(AddSearchActivity.class).setup().get();
        add.findViewById(R.id.edit_search).performClick();
        Intent searchIntent = shadowOf(add).getNextStartedActivity();
        assertEquals(TalkGroupSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        TalkGroupSearchActivity search = Robolectric.buildActivity(TalkGroupSearchActivity.class, searchIntent).setup().get();
        EditText key = search.findViewById(R.id.edit_search);
        ListAdapter results = ((android.widget.ListView) search.findViewById(R.id.mlistview)).getAdapter();
        key.setText("爬山");
        // Typing alone runs the search, and a part of the name is enough to find the one group.
        idleUntil(() -> results.getCount() == 1);
        View row = results.getView(0, null, search.findViewById(R.id.mlistview));
        assertEquals("周末爬山小队", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // For a non-member, the row offers joining.
        assertEquals("加入", ((TextView) row.findViewById(R.id.button_join)).getText().toString());
        // Clicking the row joins on the server, then opens the talk screen and lists the group on
        // the chat tab.
        row.performClick();
        Intent open = nextStarted(search);
        assertEquals(TalkGroupActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(Groups.of(s).isMember(g.groupid, me.memberid));
        idleUntil(() -> listed(main, "周末爬山小队"));

        // A key with no match must leave the list empty and show the prompt.
        key.setText("没有这个群");
        idleUntil(() -> search.findViewById(R.id.tv_prompt).getVisibility() == View.VISIBLE);
        assertEquals(0, results.getCount());
    }

    @Test
    public void theGroupCodeIsSharedOnEachPlatformAndTheScannerReadsIt() throws Exception {
        ApiServer s = TestServers.start();
        MemberModel me = TestServers.login("13970000001", "阿明");
        Groups.Group g = group(s, me.memberid, "二维码群");
        // The shared link is the QR group prefix followed by the group id.
        String link = Constants.QR_GROUP_URL + g.groupid;

        GetGroupCodeActivity code = Robolectric.buildActivity(GetGroupCodeActivity.class,
                withGroup(GetGroupCodeActivity.class, g)).setup().get();
        // Buttons and platform names are paired by index. Each click must record a share on that
        // platform carrying the link and, as title, the group name.
        int[] buttons = {R.id.bt_weibo, R.id.bt_weixin, R.id.bt_friends, R.id.bt_yixin};
        String[] platforms = {SinaWeibo.NAME, Wechat.NAME, WechatMoments.NAME, Yixin.NAME};
        for (int i = 0; i < buttons.length; i++) {
            code.findViewById(buttons[i]).performClick();
            assertEquals(link, ShareSDK.getLastShare(platforms[i]).getUrl());
            assertEquals("二维码群", ShareSDK.getLastShare(platforms[i]).getTitle());
        }

        File png = File.createTempFile("group-code", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) code.findViewById(R.id.image_code))
                    .getDrawable()).getBitmap();
            // The shown code is drawn over opaque white before saving, so transparent pixels
            // become white in the scanned file.
            Bitmap white = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
            white.eraseColor(0xffffffff);
            new android.graphics.Canvas(white).drawBitmap(shown, 0, 0, null);
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AddSearchActivity add = Robolectric.buildActivity(AddSearchActivity.class).setup().get();
        add.findViewById(R.id.rl_sweep).performClick();
        Intent scan = shadowOf(add).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner gets the file path through SCAN_IMAGE instead of a camera and must read back
        // exactly the shared link.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class,
                scan.putExtra(CaptureActivity.SCAN_IMAGE, png.getPath())).setup().get();
        assertEquals(link, ((TextView) scanner.findViewById(R.id.contents_text_view)).getText().toString());
    }
}
