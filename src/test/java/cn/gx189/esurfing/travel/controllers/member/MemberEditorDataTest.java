/*
 * Reaches the edit screen the way a user does, through the edit button in the member page header.
 * It saves a new nickname and an album photo, then checks the stub server's member record and the
 * stored file. Next it reloads the login member in the Application and opens a fresh edit screen,
 * showing that the new values outlive the first screen's state.
 */
package cn.gx189.esurfing.travel.controllers.member;

import static cn.gx189.esurfing.travel.Screens.click;
import static cn.gx189.esurfing.travel.Screens.header;
import static cn.gx189.esurfing.travel.Screens.nextStarted;
import static cn.gx189.esurfing.travel.Screens.open;
import static cn.gx189.esurfing.travel.Screens.text;
import static cn.gx189.esurfing.travel.Screens.toastShown;
import static cn.gx189.esurfing.travel.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.controllers.MainFragmentActivity;
import stubserver.AccountApi;
import stubserver.ApiServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Editing my profile: a new nickname and a cropped avatar, saved, shown on my page, kept after a restart. */
@RunWith(RobolectricTestRunner.class)
public class MemberEditorDataTest {
    private final ApiServer server = TestServers.start();

    @Test
    public void newNicknameAndAvatarAreSavedShownAndKept() {
        AccountApi.Member me = Screens.loginNew("旧名字");
        MainFragmentActivity main = open(MainFragmentActivity.class, null);
        View page = Screens.memberPage(main);
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.pulltorefreshscroll)).getRefreshableView();
        header(list).findViewById(R.id.bt_edit_data).performClick();
        MemberEditorDataActivity edit = open(MemberEditorDataActivity.class, nextStarted(main));

        // The right top-bar button is tapped twice, once before the fields change and once after;
        // only the second tap is followed by the success toast check.
        click(edit, R.id.bt_top_nav_right);
        type(edit, R.id.edit_nickname, "新名字");
        click(edit, R.id.iv_headface);
        Screens.pickAlbumPhoto(edit);
        click(edit, R.id.bt_top_nav_right);
        toastShown("修改资料成功");
        // The member record is read under the server's lock, the same lock the other tests take
        // around direct access to server data.
        synchronized (server) {
            assertEquals("新名字", me.nickname);
            assertNotNull(server.storedFile(me.avatar));
        }
        Screens.idleUntil(() -> text(page, R.id.tv_top_nav_title).equals("新名字"));

        // a restart reads the member from the cache
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.refreshLoginMember();
        assertEquals(me.avatar, app.loginMember.getAvatar());
        MemberEditorDataActivity again = open(MemberEditorDataActivity.class, null);
        // The nickname is read from the field's hint, not its text, on the newly opened screen.
        assertEquals("新名字", ((EditText) again.findViewById(R.id.edit_nickname)).getHint().toString());
    }
}
