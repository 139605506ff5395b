/*
 * Tests push-to-talk in a group of the app user and two others, with the microphone fed a steady
 * tone. Holding the talk button while the mic is free streams voice messages to both peers and
 * refuses other grab requests. After release a peer can take the mic, and its voice reaches the
 * app's audio track even after a chat service restart. A press while another member holds the mic
 * plays a tone, and with talk mode off a press only records. A final test checks that a one-to-one
 * press and its later mic grant each vibrate once. Grab requests, answered with the holder's id,
 * are how these tests check and wait for mic ownership.
 */
package cn.gx189.esurfing.travel.controllers.talk;

import static cn.gx189.esurfing.travel.Screens.idleUntil;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_REQUEST;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_RESPONSE;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_TYPE_GROUP;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_TYPE_VOICE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.com.altalix.android.cache.BaseDataCacheManager;
import cn.gx189.esurfing.travel.ChatPeer;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.ShadowPcmAudioTrack;
import cn.gx189.esurfing.travel.TravelChatService;

import com.obtetia.chat.im.client.service.ChatService;
import com.obtetia.chat.im.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ChatRelay;

@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest extends GroupOnTheRelay {
    /**
     * Ids of the two other members, filled by setUp.
     */
    private long b;
    private long c;

    @Before
    public void setUp() {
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
        // Prefix 131 gives the app user 131 plus the tail and the peers 132 and 133 plus the same
        // tail.
        long[] others = groupOnTheRelay(131, "小白", "小陈");
        b = others[0];
        c = others[1];
    }

    /**
     * Every group test here opens the talk screen with type 1, the same type the enter-group
     * screen hands on.
     */
    private TalkGroupActivity openGroup() {
        return open(TalkGroupActivity.class, withGroup(TalkGroupActivity.class).putExtra("type", 1));
    }

    /**
     * Builds a single-pointer event at (0, 0) whose down time and event time are both now. It is
     * sent straight to the view, so no layout or hit testing is involved.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /**
     * Returns the tv_talking text of the latest dialog, or an empty string when there is none or
     * it is hidden. Waiting for an empty text therefore waits for the talk dialog to close.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.tv_talking)).getText().toString();
    }

    /** B asks for the mic until the answer names holder. */
    private void askUntil(ChatPeer peer, long holder) throws Exception {
        // answer starts at 0, so unless holder is 0 the loop runs at least once. Each round sends
        // one grab request and parses the response body as the holder's id, for at most 20 rounds.
        // The assertion fails if the expected holder never appears.
        long answer = 0;
        for (int i = 0; i < 20 && answer != holder; i++) {
            peer.send(peer.message(MESSAGE_TYPE_GROUP, MESSAGE_GROUP_BODY_TYPE_GRAB_REQUEST, g.groupid, ""));
            answer = Long.parseLong(peer.await(m -> m.getMsgType() == MESSAGE_TYPE_GROUP
                    && m.getBodyType() == MESSAGE_GROUP_BODY_TYPE_GRAB_RESPONSE).getBody());
        }
        assertEquals(holder, answer);
    }

    @Test
    public void holdingTheTalkButtonTalksLiveToTheGroup() throws Exception {
        TalkGroupActivity screen = openGroup();
        try (ChatPeer pb = new ChatPeer(s, b, g.groupid); ChatPeer pc = new ChatPeer(s, c, g.groupid)) {
            idleUntil(() -> ChatRelay.isConnected(s, b) && ChatRelay.isConnected(s, c));
            View talk = screen.findViewById(R.id.im_talk_button);
            // The dialog text is awaited before any frame so the screen is known to be in live
            // talk first.
            touch(talk, MotionEvent.ACTION_DOWN);
            idleUntil(() -> dialogText().equals("实时对讲中"));
            // The first voice frame c receives is kept and later replayed as b's voice.
            ChatMessage frame = pc.await(m -> m.getMsgType() == MESSAGE_TYPE_VOICE && m.getSenderId() == me.memberid);
            pb.await(m -> m.getMsgType() == MESSAGE_TYPE_VOICE && m.getSenderId() == me.memberid);
            // B holding meanwhile is refused: the mic is A's
            pb.send(pb.message(MESSAGE_TYPE_GROUP, MESSAGE_GROUP_BODY_TYPE_GRAB_REQUEST, g.groupid, ""));
            // The grab response body is the current holder's id as text, here the app user's own
            // id.
            assertEquals(String.valueOf(me.memberid), pb.await(m -> m.getMsgType() == MESSAGE_TYPE_GROUP
                    && m.getBodyType() == MESSAGE_GROUP_BODY_TYPE_GRAB_RESPONSE).getBody());

            touch(talk, MotionEvent.ACTION_UP);
            idleUntil(() -> dialogText().isEmpty());
            // The mic may not free the instant the button is released, so b keeps asking until the
            // answer names b.
            askUntil(pb, b);
            // B talks now, and A's speaker plays B's voice
            hears(pb, frame.getBody());
            // and still does after A's chat service was stopped and started again
            ChatService chat = TravelChatService.getCurrentService();
            // Stopping and starting the chat server drops and rebuilds the relay link. Waiting for
            // both writability and the relay's view of the connection makes the next voice arrive
            // over the new link.
            chat.stopChatServer();
            chat.startChatServer();
            idleUntil(() -> chat.chatClientCanWrite() && ChatRelay.isConnected(s, me.memberid));
            hears(pb, frame.getBody());
        }
    }

    /** The peer talks in the group, and A's speaker plays it. */
    private void hears(ChatPeer peer, String frames) throws Exception {
        // The loud-sample count is taken before sending, so any increase afterwards comes from
        // these five messages. Each message is body type 0 with the group flag set, and the
        // messages are sent 200 ms apart.
        long heard = ShadowPcmAudioTrack.loudSamples.get();
        for (int i = 0; i < 5; i++) {
            ChatMessage voice = peer.message(MESSAGE_TYPE_VOICE, 0, g.groupid, frames);
            voice.setIsGroup(1);
            peer.send(voice);
            Thread.sleep(200);
        }
        idleUntil(() -> ShadowPcmAudioTrack.loudSamples.get() > heard);
    }

    @Test
    public void aMemberRefusedTheMicHearsTheBusyTone() throws Exception {
        // Records every source the app prepares and reports each as 300 ms long with no
        // preparation delay, so playback can finish.
        List<Object> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        TalkGroupActivity screen = openGroup();
        try (ChatPeer pb = new ChatPeer(s, b, g.groupid)) {
            // b takes the mic before the press, so the app's own grab is refused.
            askUntil(pb, b);
            View talk = screen.findViewById(R.id.im_talk_button);
            touch(talk, MotionEvent.ACTION_DOWN);
            idleUntil(() -> !played.isEmpty());
            // with the network up, the only tone for a refusal is raw/tishi
            assertEquals("正在录音", dialogText());
            touch(talk, MotionEvent.ACTION_UP);
        }
    }

    @Test
    public void withTalkModeOffThePressIsOnlyRecorded() throws Exception {
        // Caching "0" under the group's mode key turns talk mode off before the screen reads it.
        // It is the same key the settings switch writes in TalkGroupsTest.
        BaseDataCacheManager.getSharedInstance().addString("TALK_GROUP_SETTING_MODE_" + g.groupid, "0");
        TalkGroupActivity screen = openGroup();
        try (ChatPeer pb = new ChatPeer(s, b, g.groupid)) {
            View talk = screen.findViewById(R.id.im_talk_button);
            touch(talk, MotionEvent.ACTION_DOWN);
            // b's requests are answered with the app user as holder, so the press still takes the
            // mic even in this mode.
            askUntil(pb, me.memberid);
            // voiceLen is read by reflection as a double. Reaching 1000 shows recording has run
            // for a while before the release.
            idleUntil(() -> (double) ReflectionHelpers.getField(screen, "voiceLen") >= 1000);
            assertEquals("正在录音", dialogText());
            touch(talk, MotionEvent.ACTION_UP);
            // Once b gets the mic, b must have received no voice message at all, since the press
            // was only recorded.
            askUntil(pb, b);
            assertEquals(0, pb.count(m -> m.getMsgType() == MESSAGE_TYPE_VOICE));
        }
    }

    @Test
    public void aPressInAOneToOneChatAndItsMicGrantEachVibrateOnce() throws Exception {
        OneToOneActivity chat = open(OneToOneActivity.class, new Intent().putExtra("memberid", b));
        // Waits until listData is set, so the screen's setup has finished before the press.
        idleUntil(() -> chat.listData != null);
        View talk = chat.findViewById(R.id.im_talk_button);
        ShadowVibrator vibrator = shadowOf((Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE));
        synchronized (s) { // holds the relay's grant back
            touch(talk, MotionEvent.ACTION_DOWN);
            // Inside the lock, only the press itself can have vibrated, and -1 means a single
            // vibration with no repeat. The reset clears that state so the wait below can only see
            // the grant's vibration.
            assertEquals(-1, vibrator.getRepeat());
            ShadowVibrator.reset();
        }
        idleUntil(() -> vibrator.getRepeat() != 0);
        // The grant's vibration is a single one as well, not a repeating pattern.
        assertEquals(-1, vibrator.getRepeat());
        touch(talk, MotionEvent.ACTION_UP);
    }
}
