package cn.gx189.esurfing.travel.controllers.talk;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.gx189.esurfing.travel.Application;
import cn.gx189.esurfing.travel.ChatPeer;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.Screens;
import cn.gx189.esurfing.travel.ShadowPcmAudioTrack;
import cn.gx189.esurfing.travel.TestServers;
import cn.gx189.esurfing.travel.TravelChatService;
import cn.gx189.esurfing.travel.model.MemberModel;
import cn.gx189.esurfing.travel.model.TalkGroupModel;

import com.obtetia.chat.im.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AccountApi;
import stubserver.ApiServer;
import stubserver.ChatRelay;
import stubserver.Groups;

@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {
    private ApiServer s;
    private MemberModel a;
    private long b;
    private long c;
    private Groups.Group g;
    private ServiceController<TravelChatService> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The device's microphone: a 10 ms frame of a tone every 10 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48000));
                }
                SystemClock.sleep(10);
                return size;
            }
        });
        s = TestServers.start();
        String n = String.valueOf(System.nanoTime() % 100000000);
        a = TestServers.login("131" + n, "阿明");
        synchronized (s) {
            b = s.area(AccountApi.class).createMember("132" + n, "123456", "小白", "").memberid;
            c = s.area(AccountApi.class).createMember("133" + n, "123456", "小陈", "").memberid;
            g = Groups.of(s).create(a.memberid, "徒步", "");
            Groups.of(s).addMember(g.groupid, b);
            Groups.of(s).addMember(g.groupid, c);
        }
        service = Robolectric.buildService(TravelChatService.class).create().startCommand(0, 1);
        waitUntil(() -> ChatRelay.isConnected(s, a.memberid));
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
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        Screens.idleUntil(done);
    }

    private TalkGroupActivity openGroup() {
        TalkGroupModel model = new TalkGroupModel();
        model.groupid = g.groupid;
        model.name = g.name;
        model.owenid = g.owenid;
        model.type = 1;
        return open(TalkGroupActivity.class, new Intent().putExtra("talkGroupModel", model).putExtra("type", 1));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.tv_talking)).getText().toString();
    }

    /** B asks for the mic until the answer names holder. */
    private void askUntil(ChatPeer peer, long holder) throws Exception {
        long answer = 0;
        for (int i = 0; i < 20 && answer != holder; i++) {
            peer.send(peer.message(5, 6, g.groupid, ""));
            answer = Long.parseLong(peer.await(m -> m.getMsgType() == 5 && m.getBodyType() == 7).getBody());
        }
        assertEquals(holder, answer);
    }

    @Test
    public void holdingTheTalkButtonTalksLiveToTheGroup() throws Exception {
        TalkGroupActivity screen = openGroup();
        try (ChatPeer pb = new ChatPeer(s, b, g.groupid); ChatPeer pc = new ChatPeer(s, c, g.groupid)) {
            waitUntil(() -> ChatRelay.isConnected(s, b) && ChatRelay.isConnected(s, c));
            View talk = screen.findViewById(R.id.im_talk_button);
            touch(talk, MotionEvent.ACTION_DOWN);
            waitUntil(() -> dialogText().equals("实时对讲中"));
            ChatMessage frame = pc.await(m -> m.getMsgType() == 7 && m.getSenderId() == a.memberid);
            pb.await(m -> m.getMsgType() == 7 && m.getSenderId() == a.memberid);
            // B holding meanwhile is refused: the mic is A's
            pb.send(pb.message(5, 6, g.groupid, ""));
            assertEquals(String.valueOf(a.memberid), pb.await(m -> m.getMsgType() == 5 && m.getBodyType() == 7).getBody());

            touch(talk, MotionEvent.ACTION_UP);
            waitUntil(() -> dialogText().isEmpty());
            askUntil(pb, b);
            // B talks now, and A's speaker plays B's voice
            long heard = ShadowPcmAudioTrack.loudSamples.get();
            for (int i = 0; i < 5; i++) {
                ChatMessage voice = pb.message(7, 0, g.groupid, frame.getBody());
                voice.setIsGroup(1);
                pb.send(voice);
                Thread.sleep(200);
            }
            waitUntil(() -> ShadowPcmAudioTrack.loudSamples.get() > heard);
        }
    }

    @Test
    public void aMemberRefusedTheMicHearsTheBusyTone() throws Exception {
        List<Object> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        TalkGroupActivity screen = openGroup();
        try (ChatPeer pb = new ChatPeer(s, b, g.groupid)) {
            askUntil(pb, b);
            View talk = screen.findViewById(R.id.im_talk_button);
            touch(talk, MotionEvent.ACTION_DOWN);
            waitUntil(() -> !played.isEmpty());
            // with the network up, the only tone for a refusal is raw/tishi
            assertEquals("正在录音", dialogText());
            touch(talk, MotionEvent.ACTION_UP);
        }
    }

    @Test
    public void withTalkModeOffThePressIsOnlyRecorded() throws Exception {
        BaseDataCacheManager.getSharedInstance().addString("TALK_GROUP_SETTING_MODE_" + g.groupid, "0");
        TalkGroupActivity screen = openGroup();
        try (ChatPeer pb = new ChatPeer(s, b, g.groupid)) {
            View talk = screen.findViewById(R.id.im_talk_button);
            touch(talk, MotionEvent.ACTION_DOWN);
            askUntil(pb, a.memberid);
            waitUntil(() -> (double) ReflectionHelpers.getField(screen, "voiceLen") >= 1000);
            assertEquals("正在录音", dialogText());
            touch(talk, MotionEvent.ACTION_UP);
            askUntil(pb, b);
            assertEquals(0, pb.count(m -> m.getMsgType() == 7));
        }
    }
}
