/*
 * Connects to the chat server replacement's port as one member, announces that member online in a
 * group, then sends compressed JSON frames the way the app does and collects what comes back. A
 * daemon reader thread splits the incoming stream at each \r\n\r\n, inflates each frame and parses
 * JSON objects into the received list. await and count read that list under its own lock. await
 * removes what it returns, so one message is never matched twice.
 */
package cn.gx189.esurfing.travel;

import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_TYPE_USERINFO;
import static com.obtetia.chat.im.model.ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_ONLINE;
import static org.junit.Assert.fail;

import cn.com.altalix.android.utils.ZLibUtil;

import com.google.gson.Gson;
import com.obtetia.chat.im.model.ChatMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.ApiServer;

/**
 * Another member's device on the chat server replacement, for tests: a plain socket speaking the
 * app's wire format (zlib JSON frames ended by \r\n\r\n). It goes online with a status message and
 * keeps every chat message it receives.
 */
public final class ChatPeer implements AutoCloseable {
    private final long memberid;
    private final Socket socket;
    private final OutputStream out;
    /**
     * The reader thread fills this list and await drains it; every access holds its monitor, which
     * also carries the wait and notify signalling between them.
     */
    private final List<ChatMessage> received = new ArrayList<>();

    public ChatPeer(ApiServer server, long memberid, long groupid) throws IOException {
        this.memberid = memberid;
        socket = new Socket("127.0.0.1", server.chatPort());
        out = socket.getOutputStream();
        // Daemon, so a peer that is never closed does not keep the JVM alive.
        Thread reader = new Thread(this::read, "chat-peer-" + memberid);
        reader.setDaemon(true);
        reader.start();
        ChatMessage online = message(MESSAGE_TYPE_USERINFO, MESSAGE_USERINFO_BODY_TYPE_ONLINE, groupid, "");
        // The online status is addressed to the group id, so it is flagged as a group message.
        online.setIsGroup(1);
        send(online);
    }

    /** A message from this member: msgType, bodyType, receiverId, body. */
    public ChatMessage message(int msgType, int bodyType, long receiverId, String body) {
        ChatMessage m = new ChatMessage();
        m.setMsgType(msgType);
        m.setBodyType(bodyType);
        m.setReceiverId(receiverId);
        m.setBody(body);
        m.setSenderId(memberid);
        m.setSenderName("peer" + memberid);
        m.setCreatetime(System.currentTimeMillis());
        return m;
    }

    /**
     * Synchronized so that frames sent from several threads never interleave on the stream; each
     * frame is the compressed JSON followed by the four-byte terminator.
     */
    public synchronized void send(ChatMessage m) throws IOException {
        out.write(ZLibUtil.compress(new Gson().toJson(m).getBytes(StandardCharsets.UTF_8)));
        out.write("\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Waits up to a minute for a received message that matches, and takes it out of the received ones. */
    public ChatMessage await(Predicate<ChatMessage> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        synchronized (received) {
            while (System.currentTimeMillis() < end) {
                for (ChatMessage m : received) {
                    if (match.test(m)) {
                        // Removing inside the loop is only sound because the method returns right
                        // away, before the iterator advances again.
                        received.remove(m);
                        return m;
                    }
                }
                // wait releases the lock so the reader can add messages; the 100 ms cap rechecks
                // the deadline even if no notify comes.
                received.wait(100);
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("member " + memberid + " received no such message");
        return null;
    }

    /** How many of the messages received and not taken match. */
    public int count(Predicate<ChatMessage> match) {
        synchronized (received) {
            return (int) received.stream().filter(match).count();
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void read() {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                frame.write(b);
                byte[] f = frame.toByteArray();
                int n = f.length;
                // The last four bytes are checked after every byte, so a frame ends exactly at its
                // terminator; for n = 10 the payload is the first 6 bytes.
                if (n >= 4 && f[n - 4] == '\r' && f[n - 3] == '\n' && f[n - 2] == '\r' && f[n - 1] == '\n') {
                    frame.reset();
                    byte[] data = new byte[n - 4];
                    System.arraycopy(f, 0, data, 0, n - 4);
                    String text = new String(ZLibUtil.decompress(data), StandardCharsets.UTF_8);
                    // Only text that opens a JSON object is parsed; any other frame is dropped.
                    if (text.startsWith("{")) {
                        synchronized (received) {
                            received.add(new Gson().fromJson(text, ChatMessage.class));
                            received.notifyAll();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }
}
