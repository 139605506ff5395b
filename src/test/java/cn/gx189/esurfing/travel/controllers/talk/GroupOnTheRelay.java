package cn.gx189.esurfing.travel.controllers.talk;

import static cn.gx189.esurfing.travel.Screens.idleUntil;

import android.app.Activity;
import android.content.Intent;

import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.ChatRelay;
import stubserver.Groups;

/**
 * What the group call and push-to-talk tests stand on: the app logged in as 阿明, the owner of the
 * group 徒步 with other members, and its chat service on the relay. The test's end closes the
 * screens it opened, logs out and stops the service.
 */
public abstract class GroupOnTheRelay {
    protected ApiServer s;
    protected MemberModel me;
    protected Groups.Group g;
    private ServiceController<TravelChatService> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Registers 阿明 and the others with mobiles starting with prefix, prefix + 1, ..., makes the
     * group and starts the chat service; answers the others' ids.
     */
    protected long[] groupOnTheRelay(int prefix, String... others) {
        s = TestServers.start();
        String tail = String.valueOf(System.nanoTime() % 100000000);
        me = TestServers.login(prefix + tail, "阿明");
        long[] ids = new long[others.length];
        synchronized (s) {
            g = Groups.of(s).create(me.memberid, "徒步", "");
            for (int i = 0; i < others.length; i++) {
                ids[i] = s.area(AccountApi.class).createMember((prefix + 1 + i) + tail, "123456", others[i], "").memberid;
                Groups.of(s).addMember(g.groupid, ids[i]);
            }
        }
        service = Robolectric.buildService(TravelChatService.class).create().startCommand(0, 1);
        idleUntil(() -> ChatRelay.isConnected(s, me.memberid));
        return ids;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        ((Application) Application.getSharedInstance()).logoutApp();
        service.destroy();
    }

    /** Opens a screen as Android would; the test's end closes it. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    /** An intent for a screen of the group, with the group as the screens receive it. */
    protected Intent withGroup(Class<?> screen) {
        TalkGroupModel model = new TalkGroupModel();
        model.groupid = g.groupid;
        model.name = g.name;
        model.owenid = g.owenid;
        model.type = 1;
        return new Intent().setClassName("cn.gx189.esurfing.travel", screen.getName()).putExtra("talkGroupModel", model);
    }
}
