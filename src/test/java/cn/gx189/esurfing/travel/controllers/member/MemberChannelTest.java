/*
 * Logs in a new member and creates two channels whose names carry the member id, so searches match
 * only this test's data. It opens the channel list for that member, with the id passed as a string
 * extra, and waits for both rows. It then checks that a refresh started under Screens.offline has
 * stopped once requests are answered. Finally it types one full name into the search box and waits
 * for a single matching row.
 */
package cn.gx189.esurfing.travel.controllers.member;

import static cn.gx189.esurfing.travel.Screens.open;
import static cn.gx189.esurfing.travel.Screens.rows;
import static cn.gx189.esurfing.travel.Screens.text;
import static cn.gx189.esurfing.travel.Screens.type;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import stubserver.AccountApi;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** My channels: the channels I created; typing searches channels. */
@RunWith(RobolectricTestRunner.class)
public class MemberChannelTest {

    @Test
    public void listsMyChannelsAndSearches() {
        AccountApi.Member me = Screens.loginNew("频道主");
        Screens.newChannel("西湖骑行" + me.memberid);
        Screens.newChannel("黄山徒步" + me.memberid);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberChannelActivity.class)
                .putExtra("memberid", String.valueOf(me.memberid));
        MemberChannelActivity channels = open(MemberChannelActivity.class, intent);
        PullToRefreshListView pull = channels.findViewById(R.id.mlistView);
        ListView list = pull.getRefreshableView();
        Screens.idleUntil(() -> rows(list) == 2);

        // with the network down, a pull to refresh still ends
        Screens.offline(pull::setRefreshing);
        Screens.requestsAnswered();
        assertFalse(pull.isRefreshing());

        // The search text is one complete channel name, so exactly one of the two rows should
        // remain, and its name must match.
        type(channels, R.id.edit_search, "西湖骑行" + me.memberid);
        Screens.idleUntil(() -> rows(list) == 1
                && text(list.getAdapter().getView(0, null, list), R.id.tv_name).equals("西湖骑行" + me.memberid));
    }
}
