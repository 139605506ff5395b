/*
 * Two tests of another member's page. The first builds data through the app as two members in
 * turn: the author writes two topics and the reader likes one. It reaches the author's page from
 * the avatar in the reader's like tab and checks the topic list, the title and the chat intent.
 * The second opens the page directly as a guest and checks that the message button leads to login.
 * After logging in, it checks that the same button, clicked again, now leads to the chat.
 */
package cn.gx189.esurfing.travel.controllers.member;

import static cn.gx189.esurfing.travel.Screens.header;
import static cn.gx189.esurfing.travel.Screens.nextStarted;
import static cn.gx189.esurfing.travel.Screens.open;
import static cn.gx189.esurfing.travel.Screens.rows;
import static cn.gx189.esurfing.travel.Screens.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.controllers.account.LoginActivity;
import cn.gx189.esurfing.travel.controllers.talk.OneToOneActivity;
import cn.gx189.esurfing.travel.requests.topic.AddLikesTopicRequest;
import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.TopicApi;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Another member's page, opened from the author of a topic I liked; "send message" opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class OthersMemberInfoTest {
    private final ApiServer server = TestServers.start();

    @Test
    public void authorsPageShowsTheirTopicsAndOpensTheChat() {
        AccountApi.Member author = Screens.loginNew("作者");
        long channelid = Screens.newChannel("作者的频道");
        Screens.newTopic(channelid, "第一篇");
        Screens.newTopic(channelid, "第二篇");
        // Logging in as the reader replaces the author as the app's member, so the like below is
        // made by the reader.
        Screens.loginNew("读者");
        Map<String, String> like = new HashMap<String, String>();
        like.put("topicid", TopicApi.memberTopics(server, author.memberid, 0).get(0).get("topicid").getAsString());
        Screens.send(new AddLikesTopicRequest(), like);

        MainFragmentActivity main = open(MainFragmentActivity.class, null);
        View page = Screens.memberPage(main);
        ListView liked = ((PullToRefreshListView) page.findViewById(R.id.pulltorefreshscroll)).getRefreshableView();
        header(liked).findViewById(R.id.text_like).performClick();
        Screens.idleUntil(() -> rows(liked) == 1);
        // Position 1 is used because position 0 of the wrapping adapter is the header; the avatar
        // click is what starts the author's page.
        liked.getAdapter().getView(1, null, liked).findViewById(R.id.iv_head).performClick();

        OthersMemberInfoActivity other = open(OthersMemberInfoActivity.class, nextStarted(main));
        ListView topics = ((PullToRefreshListView) other.findViewById(R.id.pulltorefreshscroll)).getRefreshableView();
        Screens.idleUntil(() -> rows(topics) == 2 && text(other.getWindow().getDecorView(), R.id.tv_top_nav_title).equals("作者"));

        // On this page the header button with the bt_edit_data id is the one that opens the chat.
        header(topics).findViewById(R.id.bt_edit_data).performClick();
        Intent chat = nextStarted(other);
        assertEquals(OneToOneActivity.class.getName(), chat.getComponent().getClassName());
        // Here the member id arrives as a long extra, while the second test's intent passes it in
        // as a string.
        assertEquals(author.memberid, chat.getLongExtra("memberid", 0));
    }

    @Test
    public void aGuestSentToLoginFromTheAuthorsPageThenOpensTheChat() {
        AccountApi.Member author = Screens.loginNew("作者");
        ((Application) Application.getSharedInstance()).logoutApp();
        OthersMemberInfoActivity other = open(OthersMemberInfoActivity.class,
                new Intent().putExtra("memberid", String.valueOf(author.memberid)));
        View message = header(((PullToRefreshListView) other.findViewById(R.id.pulltorefreshscroll)).getRefreshableView())
                .findViewById(R.id.bt_edit_data);
        message.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(other).getComponent().getClassName());

        Screens.loginNew("读者");
        // The same view is clicked again without reopening the page, so the button must look at
        // the login state on each click.
        message.performClick();
        assertEquals(OneToOneActivity.class.getName(), nextStarted(other).getComponent().getClassName());
    }
}
