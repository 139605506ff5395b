/*
 * Seeds the stub server through the app's own login and requests: one member, one channel holding
 * 31 topics, one group and one liked topic. It then opens the member page of the main screen and
 * waits on the header counts and the list rows. Later steps reuse the same list and header views
 * and drive them by pull-down, pull-up, a group reload broadcast and the like tab. Each wait
 * therefore depends on the row count the step before it left.
 */
package cn.gx189.esurfing.travel.controllers.member;

import static cn.gx189.esurfing.travel.Screens.header;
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

import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import cn.gx189.esurfing.travel.requests.topic.AddLikesTopicRequest;
import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.Groups;
import stubserver.TopicApi;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** My page: nickname, channel and group counts, my topics and the topics I liked, paged by pulling up. */
@RunWith(RobolectricTestRunner.class)
public class MemberCenterTest {
    /**
     * Started for each test instance; the synchronized blocks below hold this object's lock while
     * touching its data directly.
     */
    private final ApiServer server = TestServers.start();

    @Test
    public void myPageShowsCountsAndPagesMyTopics() {
        AccountApi.Member me = Screens.loginNew("旅行者");
        long channelid = Screens.newChannel("我的频道");
        // 31 topics is one more than the 30 rows the first page shows below, so the later pull-up
        // must add exactly one row.
        for (int i = 1; i <= 31; i++) {
            Screens.newTopic(channelid, "话题" + i);
        }
        synchronized (server) {
            Groups.of(server).create(me.memberid, "同行群", "");
        }
        Map<String, String> like = new HashMap<String, String>();
        // The entry at index 30, the last of the 31, is the one liked; the like-tab check further
        // down expects 话题1 as that topic's text.
        like.put("topicid", TopicApi.memberTopics(server, me.memberid, me.memberid).get(30).get("topicid").getAsString());
        Screens.send(new AddLikesTopicRequest(), like);

        MainFragmentActivity main = open(MainFragmentActivity.class, null);
        View page = Screens.memberPage(main);
        PullToRefreshListView pull = page.findViewById(R.id.pulltorefreshscroll);
        ListView list = pull.getRefreshableView();
        View header = header(list);
        Screens.idleUntil(() -> rows(list) == 30 && text(header, R.id.tv_channel_number).equals("1"));
        assertEquals("旅行者", text(page, R.id.tv_top_nav_title));
        assertEquals("1", text(header, R.id.tv_groups_number));

        // a pull-down tells the list it was emptied, even when the reload fails
        Screens.offline(pull::setRefreshing);
        Screens.requestsAnswered();
        // With the list emptied, only the header views remain, so getCount equals
        // getHeaderViewsCount.
        assertEquals(list.getHeaderViewsCount(), list.getCount());
        pull.setRefreshing();
        Screens.idleUntil(() -> rows(list) == 30);

        Screens.pullUp(pull);
        Screens.idleUntil(() -> rows(list) == 31);
        // a group reload shows the first page again
        main.sendBroadcast(new Intent("NOTIFICATION_TALKGROUP_RELOAD"));
        Screens.idleUntil(() -> rows(list) == 30);

        header.findViewById(R.id.text_like).performClick();
        Screens.idleUntil(() -> rows(list) == 1);
        // getView goes through the wrapping adapter, where position 0 is the header view, so the
        // single liked topic sits at position 1.
        assertEquals("话题1", ((android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_text)).getText().toString());

        // from the like tab, a reload goes back to my topics, once
        main.sendBroadcast(new Intent("NOTIFICATION_TALKGROUP_RELOAD"));
        Screens.idleUntil(() -> rows(list) == 30);
        // Waiting for all pending answers and then checking again shows that the reload does not
        // switch the list a second time later on.
        Screens.requestsAnswered();
        assertEquals(30, rows(list));
    }
}
