/*
 * Runs one TalkGroupMessageMgr through a single Robolectric test. It saves rows under two
 * accounts, then asserts totals, unread counts, paged reads, the last message, marking read,
 * updating a sent row and deleting. The member set as loginMember on the Application decides which
 * rows the queries see, so loginAs must come before each group of calls that depends on it.
 */
package cn.gx189.esurfing.travel.model;

import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_STATUS_READED;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_STATUS_RECEIVED;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_STATUS_SENDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.obtetia.chat.im.model.ChatMessage;

import java.util.List;

import cn.gx189.esurfing.travel.Application;

/** The message store's rules: each account's rows, unread counts, pages and marking read. */
@RunWith(RobolectricTestRunner.class)
public class TalkGroupMessageMgrTest {

    /**
     * Body and createtime both come from time, so assertions can pick out rows by createtime. The
     * later counts for members 1 and 2 show that receiverUserId is the account a row is counted
     * for.
     */
    private static ChatMessage message(int isGroup, long sender, long receiver, long receiverUserId, int status, long time) {
        ChatMessage m = new ChatMessage();
        m.setIsGroup(isGroup);
        m.setSenderId(sender);
        m.setReceiverId(receiver);
        m.setReceiverUserId(receiverUserId);
        m.setStatus(status);
        m.setBody("m" + time);
        m.setCreatetime(time);
        return m;
    }

    /**
     * Only memberid is filled on the logged-in member; the manager's queries read it from the
     * running Application.
     */
    private static void loginAs(long memberid) {
        MemberModel me = new MemberModel();
        me.memberid = memberid;
        ((Application) RuntimeEnvironment.getApplication()).loginMember = me;
    }

    @Test
    public void unreadCountsPagesAndMarkReadFollowTheLoggedInAccount() {
        TalkGroupMessageMgr mgr = DataBaseCenter.getSharedInstance().talkGroupMessageMgr;
        loginAs(1);
        // group 500: 25 messages for member 1, the last 3 unread; one more row of member 2
        for (int i = 1; i <= 25; i++) {
            // Only i = 23, 24 and 25 get RECEIVED, which gives the 3 unread. The other 22 rows are
            // READED.
            mgr.saveTalkGroupMessage(message(1, 7, 500, 1, i > 22 ? MESSAGE_STATUS_RECEIVED : MESSAGE_STATUS_READED, i));
        }
        mgr.saveTalkGroupMessage(message(1, 7, 500, 2, MESSAGE_STATUS_RECEIVED, 30));
        // one-to-one with member 7, both ways, one unread
        mgr.saveTalkGroupMessage(message(0, 7, 1, 1, MESSAGE_STATUS_RECEIVED, 40));
        // A message member 1 sent to 7 still belongs to conversation 7, which is why that
        // conversation counts 2.
        mgr.saveTalkGroupMessage(message(0, 1, 7, 1, MESSAGE_STATUS_READED, 41));

        assertEquals(25, mgr.getTalkGroupMessageCount(500, true));
        assertEquals(3, mgr.getTalkGroupUnReadMessageCount(500, true));
        assertEquals(2, mgr.getTalkGroupMessageCount(7, false));
        assertEquals(1, mgr.getTalkGroupUnReadMessageCount(7, false));
        // The 4 is the 3 unread in group 500 plus 1 in the chat with 7. Member 2's row at time 30
        // counts only under member 2.
        assertEquals(4, mgr.getMemberTalkGroupUnReadMessageCount(1));
        assertEquals(1, mgr.getMemberTalkGroupUnReadMessageCount(2));

        // pages are windows counted back from the newest: offset 5 gives 6..25, offset -15 gives 1..5
        List<ChatMessage> page1 = mgr.getTalkGroupMessages(500, true, 25 - 20, 20);
        // With 25 rows, offset 5 and limit 20 select createtime 6 through 25, oldest first.
        assertEquals(20, page1.size());
        assertEquals(6, page1.get(0).getCreatetime());
        assertEquals(25, page1.get(19).getCreatetime());
        // Offset -15 with limit 20 leaves just 5 rows, createtime 1 to 5. Offset -20 leaves none.
        List<ChatMessage> page2 = mgr.getTalkGroupMessages(500, true, 25 - 40, 20);
        assertEquals(5, page2.size());
        assertEquals(1, page2.get(0).getCreatetime());
        assertEquals(0, mgr.getTalkGroupMessages(500, true, -20, 20).size());
        assertEquals(25, mgr.getTalkGroupLastMessages(500, true).getCreatetime());
        assertEquals(41, mgr.getTalkGroupLastMessages(7, false).getCreatetime());

        // marking one conversation read leaves the others, and the other account, unread
        mgr.updateTalkGroupUnReadMessageToRead(500, 1);
        assertEquals(0, mgr.getTalkGroupUnReadMessageCount(500, true));
        assertEquals(1, mgr.getTalkGroupUnReadMessageCount(7, false));
        // The second argument is 0 for the one-to-one chat, where the group call above passed 1.
        mgr.updateTalkGroupUnReadMessageToRead(7, 0);
        assertEquals(0, mgr.getMemberTalkGroupUnReadMessageCount(1));
        loginAs(2);
        // Member 2's unread row survives because marking read only touched member 1's rows.
        assertEquals(1, mgr.getTalkGroupUnReadMessageCount(500, true));

        // the echo of a sent message updates the row of the same msgLid; delete empties a conversation
        loginAs(1);
        ChatMessage sent = message(0, 1, 7, 1, MESSAGE_STATUS_SENDING, 50);
        mgr.saveTalkGroupMessage(sent);
        sent.setStatus(MESSAGE_STATUS_READED);
        sent.setMsgId(99);
        // The update finds the row by the msgLid the save gave sent, so the count rises to 3
        // rather than 4.
        mgr.updateLocalTalkGroupMessage(sent);
        assertEquals(99, mgr.getLocalTalkGroupMessage(sent.getMsgLid()).getMsgId());
        assertEquals(3, mgr.getTalkGroupMessageCount(7, false));
        mgr.deleteTalkGroupTalkGroupMessage(7, false);
        assertEquals(0, mgr.getTalkGroupMessageCount(7, false));
        assertNull(mgr.getTalkGroupLastMessages(7, false));
    }
}
