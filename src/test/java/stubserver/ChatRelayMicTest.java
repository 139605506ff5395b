package stubserver;

import static org.junit.Assert.assertEquals;

import cn.gx189.esurfing.travel.ChatPeer;
import cn.gx189.esurfing.travel.TestServers;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The push-to-talk mic on the chat relay: one holder per conversation, freed on release and on disconnect. */
public class ChatRelayMicTest {
    private final ApiServer server = TestServers.start();
    private long a;
    private long b;
    private long gid;

    @Before
    public void setUp() {
        String n = String.valueOf(10000000 + new Random().nextInt(90000000));
        synchronized (server) {
            a = server.area(AccountApi.class).createMember("151" + n, "pw", "A", "").memberid;
            b = server.area(AccountApi.class).createMember("152" + n, "pw", "B", "").memberid;
            gid = Groups.of(server).create(a, "mic", "").groupid;
            Groups.of(server).addMember(gid, b);
        }
    }

    /** Asks for the mic (5/6) and answers the holder the relay names (5/7). */
    private long ask(ChatPeer peer) throws Exception {
        peer.send(peer.message(5, 6, gid, ""));
        return Long.parseLong(peer.await(m -> m.getMsgType() == 5 && m.getBodyType() == 7).getBody());
    }

    /** Asks again, as the app's grab loop does, until the answer names holder (or gives up). */
    private long askUntil(ChatPeer peer, long holder) throws Exception {
        long answer = ask(peer);
        for (int i = 0; i < 20 && answer != holder; i++) {
            Thread.sleep(50);
            answer = ask(peer);
        }
        return answer;
    }

    @Test
    public void oneMemberHoldsTheMic() throws Exception {
        try (ChatPeer pa = new ChatPeer(server, a, gid); ChatPeer pb = new ChatPeer(server, b, gid)) {
            assertEquals(a, ask(pa));
            assertEquals(a, ask(pb));
            // a release from someone who does not hold it frees nothing
            pb.send(pb.message(5, 8, gid, ""));
            assertEquals(a, ask(pb));
        }
    }

    @Test
    public void releaseFreesTheMic() throws Exception {
        try (ChatPeer pa = new ChatPeer(server, a, gid); ChatPeer pb = new ChatPeer(server, b, gid)) {
            assertEquals(a, ask(pa));
            pa.send(pa.message(5, 8, gid, ""));
            assertEquals(b, askUntil(pb, b));
        }
    }

    @Test
    public void disconnectFreesTheMic() throws Exception {
        try (ChatPeer pb = new ChatPeer(server, b, gid)) {
            ChatPeer pa = new ChatPeer(server, a, gid);
            assertEquals(a, ask(pa));
            pa.close();
            assertEquals(b, askUntil(pb, b));
        }
    }
}
