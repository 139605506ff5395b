/*
 * Drives a group call from both sides against the stub relay. As caller, the app picks the group's
 * members and sends a start-call that two connected peers receive. It then shows each peer's
 * accept or reject in the side panel and sends a cancel listing all three member ids. As callee,
 * it answers a peer's start-call through an alert dialog and drops a second dialog when that call
 * is cancelled. A third test passes member join and leave notices through the relay and reads the
 * app's local member store. setUp builds the group with three other members, whose ids fill b, c
 * and d in creation order.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import static cn.gx189.esurfing.travel.Screens.idleUntil;
import static android.os.Looper.getMainLooper;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_ACCEPT_CALL;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_CANCLE_CALL;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_REJECT_CALL;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_START_CALL;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_TYPE_GROUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.gx189.esurfing.travel.ChatPeer;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.model.DataBaseCenter;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;

import com.obtetia.chat.im.model.ChatMessage;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountApi;
import stubserver.ChatRelay;
import stubserver.Groups;

@RunWith(RobolectricTestRunner.class)
public class GroupCallTest extends GroupOnTheRelay {
    /**
     * Relay ids of the other members, in the order groupOnTheRelay created them. No ChatPeer is
     * ever opened for d, so d never connects in any test.
     */
    private long b;
    private long c;
    private long d;

    @Before
    public void setUp() {
        // With prefix 141 the app user's mobile is 141 plus the shared tail and the others get
        // 142, 143 and 144 plus that tail. The returned array follows the nickname order given
        // here.
        long[] others = groupOnTheRelay(141, "小白", "小陈", "小丁");
        b = others[0];
        c = others[1];
        d = others[2];
    }

    /** The call state the side panel shows for a member. */
    private static String panelState(ListView panel, String nickname) {
        for (int i = 0; i < panel.getAdapter().getCount(); i++) {
            View row = panel.getAdapter().getView(i, null, panel);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(nickname)) {
                return ((TextView) row.findViewById(R.id.tv_status)).getText().toString();
            }
        }
        return "";
    }

    @Test
    public void theCallerSeesEachAnswerAndCancels() throws Exception {
        // Both peers must be connected before the picker opens so the start-call reaches them.
        // Try-with-resources closes both when the test ends, even on failure.
        try (ChatPeer pb = new ChatPeer(s, b, g.groupid); ChatPeer pc = new ChatPeer(s, c, g.groupid)) {
            idleUntil(() -> ChatRelay.isConnected(s, b) && ChatRelay.isConnected(s, c));
            CreateGroupMembersChatActivity pick = open(CreateGroupMembersChatActivity.class,
                    withGroup(CreateGroupMembersChatActivity.class));
            ExpandableListAdapter members = ((ExpandableListView) pick.findViewById(R.id.elistview)).getExpandableListAdapter();
            // all three under "X" (Xiao)
            idleUntil(() -> members.getGroupCount() == 1 && members.getChildrenCount(0) == 3);
            pick.findViewById(R.id.bt_top_nav_right).performClick();
            pick.findViewById(R.id.button_enter).performClick();
            Intent next = shadowOf(pick).getNextStartedActivity();
            // The picker hands on type 2, while push-to-talk and the enter-group flow open the
            // talk screen with type 1. The talk screen is then opened with exactly this intent.
            assertEquals(2, next.getIntExtra("type", 0));
            TalkGroupActivity calling = open(TalkGroupActivity.class, next);
            ListView panel = calling.findViewById(R.id.mSlidelistview);
            assertEquals("正在发送群呼", panelState(panel, "小白"));

            // The start-call reaches each peer as a group message whose sender is the app user's
            // own member id.
            ChatMessage call = pb.await(m -> m.getMsgType() == MESSAGE_TYPE_GROUP
                    && m.getBodyType() == MESSAGE_GROUP_BODY_TYPE_START_CALL);
            assertEquals(me.memberid, call.getSenderId());
            pc.await(m -> m.getMsgType() == MESSAGE_TYPE_GROUP && m.getBodyType() == MESSAGE_GROUP_BODY_TYPE_START_CALL);
            // b accepts and c rejects, each with a body that begins with its nickname. The panel
            // is expected to show only the text after the nickname, for example b's accept body
            // minus the leading nickname.
            pb.send(pb.message(MESSAGE_TYPE_GROUP, MESSAGE_GROUP_BODY_TYPE_ACCEPT_CALL, g.groupid, "小白已经进入对讲群"));
            pc.send(pc.message(MESSAGE_TYPE_GROUP, MESSAGE_GROUP_BODY_TYPE_REJECT_CALL, g.groupid, "小陈拒绝进入对讲群"));
            idleUntil(() -> panelState(panel, "小白").equals("已经进入对讲群")
                    && panelState(panel, "小陈").equals("拒绝进入对讲群"));
            // 小丁 is offline: the relay says so (5/11), and the panel shows her as not answering
            assertEquals("群呼未响应", panelState(panel, "小丁"));

            // The cancel button must hide at once, before any relay traffic is checked.
            calling.findViewById(R.id.bt_cancel).performClick();
            assertEquals(View.GONE, calling.findViewById(R.id.bt_cancel).getVisibility());
            String cancelled = pb.await(m -> m.getMsgType() == MESSAGE_TYPE_GROUP
                    && m.getBodyType() == MESSAGE_GROUP_BODY_TYPE_CANCLE_CALL).getBody();
            // The cancel body is a comma-separated id list. containsAll allows extra ids or any
            // order, but b, c and d must all appear: the one who accepted, the one who rejected
            // and the one who never answered.
            assertTrue(Arrays.asList(cancelled.split(",")).containsAll(Arrays.asList(b + "", c + "", d + "")));
            // c gets the cancel as well, even though it already rejected.
            pc.await(m -> m.getMsgType() == MESSAGE_TYPE_GROUP
                    && m.getBodyType() == MESSAGE_GROUP_BODY_TYPE_CANCLE_CALL);
        }
    }

    @Test
    public void theCalleeAnswersAndACancelledCallEnds() throws Exception {
        // Roles swap here: the peer b calls and the app answers. AddSearchActivity is opened first
        // so that a screen is in front when the invite arrives.
        try (ChatPeer caller = new ChatPeer(s, b, g.groupid)) {
            idleUntil(() -> ChatRelay.isConnected(s, b));
            AddSearchActivity front = open(AddSearchActivity.class, new Intent());
            caller.send(caller.message(MESSAGE_TYPE_GROUP, MESSAGE_GROUP_BODY_TYPE_START_CALL,
                    g.groupid, String.valueOf(me.memberid)));
            // Waits for a showing dialog, not just a created one, before reading its message.
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog names the caller as "peer" followed by b's id, not by b's nickname.
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith("peer" + b + "邀请你进入对讲群"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the accept click's follow-up run before the reply and
            // the started screen are checked.
            shadowOf(getMainLooper()).idle();
            ChatMessage answer = caller.await(m -> m.getMsgType() == MESSAGE_TYPE_GROUP
                    && m.getBodyType() == MESSAGE_GROUP_BODY_TYPE_ACCEPT_CALL);
            assertEquals(me.memberid, answer.getSenderId());
            // The accept body is the app user's nickname followed by the joined text, the same
            // format the panel strips in the first test.
            assertEquals("阿明已经进入对讲群", answer.getBody());
            Intent opened = shadowOf(front).getNextStartedActivity();
            assertEquals(TalkGroupActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(g.groupid, ((TalkGroupModel) opened.getSerializableExtra("talkGroupModel")).groupid);

            // a second call, cancelled by the caller before any answer: the question goes away
            caller.send(caller.message(MESSAGE_TYPE_GROUP, MESSAGE_GROUP_BODY_TYPE_START_CALL,
                    g.groupid, String.valueOf(me.memberid)));
            // Comparing against the first dialog's reference tells the new invite apart from the
            // old dialog.
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
            caller.send(caller.message(MESSAGE_TYPE_GROUP, MESSAGE_GROUP_BODY_TYPE_CANCLE_CALL,
                    g.groupid, String.valueOf(me.memberid)));
            // No button is pressed; the cancel message alone must dismiss the second dialog.
            idleUntil(() -> !second.isShowing());
        }
    }

    @Test
    public void membersJoiningAndLeavingAreKeptInTheGroup() throws Exception {
        AccountApi.Member newcomer;
        // Stub-server changes are made while holding the server's monitor, the same lock the
        // shared setup takes.
        synchronized (s) {
            // Mobile 145 plus eight digits of nanoTime lies just past the 141 to 144 range that
            // setUp used.
            newcomer = s.area(AccountApi.class).createMember("145" + System.nanoTime() % 100000000, "123456", "小吴", "");
            Groups.of(s).addMember(g.groupid, newcomer.memberid);
        }
        // what join_group does after adding the member
        ChatRelay.memberChanged(s, g.groupid, newcomer, true);
        // The newcomer is found by nickname in the local store, which is where the relay notice
        // must land.
        idleUntil(() -> members().contains("小吴"));
        synchronized (s) {
            Groups.of(s).removeMember(g.groupid, newcomer.memberid);
        }
        // Leaving mirrors joining: first the server-side removal, then the relay notice with
        // false.
        ChatRelay.memberChanged(s, g.groupid, newcomer, false);
        idleUntil(() -> !members().contains("小吴"));
    }

    /** The nicknames of the group's members in the app's store. */
    private String members() {
        // Each nickname is followed by a comma, so an empty group yields an empty string. Callers
        // use contains, a substring test, which holds only while no nickname contains another.
        StringBuilder names = new StringBuilder();
        for (MemberModel m : DataBaseCenter.getSharedInstance().getTalkGroupMgr().getTalkGroupMembers(g.groupid)) {
            names.append(m.getNickname()).append(',');
        }
        return names.toString();
    }
}
