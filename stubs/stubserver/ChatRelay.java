// Stand-in for the app's chat server (the TCP server whose address talk/api/get_talk_server
// answers): a small relay on netty, framing with the app's own ChatMessageEncoder and
// ChatMessageDecoder, over the groups and message store of the API server replacement.
package stubserver;

import com.obtetia.chat.im.client.codec.ChatMessageDecoder;
import com.obtetia.chat.im.client.codec.ChatMessageEncoder;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.model.ChatMessageHelper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each connection belongs to the sender of its first status message (msgType 1). The relay sends
 * "ping" to every connection every {@link #PING_SECONDS} seconds and never answers the clients'
 * "ping" or "ok..." frames. Chat messages (msgType 0) get a msgId, are echoed to their sender with
 * the same msgLid, go to the group's members or to the one-to-one receiver (each copy with
 * receiverUserId = that recipient), and are kept for the history; a copy for a recipient who is not
 * connected is kept for the offline list. Voice frames (msgType 7) go to the others of the
 * conversation who are connected. The push-to-talk mic (msgType 5: 6 ask, 8 release) is held by one
 * member of a conversation at a time and answered with 5/7 carrying the holder's id. Group calls
 * (msgType 5: 3 start, 4 accept, 5 reject, 12 cancel, 11 offline) see {@link #call}; members
 * joining and leaving groups (5/9, 5/10) {@link #memberChanged}.
 */
public final class ChatRelay {
    /** Under the client's 30 s writer and 46 s reader idle times. */
    static final int PING_SECONDS = 20;

    private static final AttributeKey<Long> MEMBER = AttributeKey.valueOf("memberid");

    private final ApiServer server;
    private final EventLoopGroup boss = new NioEventLoopGroup(1);
    private final EventLoopGroup workers = new NioEventLoopGroup(2);
    private final ChannelGroup all = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /** memberid → that member's connection. */
    private final Map<Long, Channel> connections = new ConcurrentHashMap<>();
    /** memberid → the group that member's last status named. */
    private final Map<Long, Long> lastGroups = new ConcurrentHashMap<>();
    /** conversation key → the member holding its mic. */
    private final Map<String, Long> mics = new ConcurrentHashMap<>();
    /** groupid → the member whose group call is going on there. */
    private final Map<Long, Long> calls = new ConcurrentHashMap<>();
    private final AtomicLong nextMsgId = new AtomicLong(System.currentTimeMillis());
    private Channel listener;

    private ChatRelay(ApiServer server) {
        this.server = server;
    }

    /** Starts the relay for the API server s on port (0 = a free port) and answers the port bound. */
    static int start(ApiServer s, int port) {
        ChatRelay relay = s.addArea(new ChatRelay(s));
        ServerBootstrap b = new ServerBootstrap();
        b.group(relay.boss, relay.workers).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast("frame", new DelimiterBasedFrameDecoder(10240, ChatMessageEncoder.lineDelimiter()));
                        ch.pipeline().addLast("decoder", new ChatMessageDecoder());
                        ch.pipeline().addLast("encoder", new ChatMessageEncoder());
                        ch.pipeline().addLast("handler", relay.new Handler());
                    }
                });
        relay.listener = b.bind(new InetSocketAddress("127.0.0.1", port)).syncUninterruptibly().channel();
        relay.workers.scheduleAtFixedRate(() -> relay.all.writeAndFlush("ping"), PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
        return ((InetSocketAddress) relay.listener.localAddress()).getPort();
    }

    static void stop(ApiServer s) {
        ChatRelay relay = s.area(ChatRelay.class);
        if (relay != null) {
            relay.listener.close();
            relay.all.close();
            relay.boss.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            relay.workers.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    /** Whether a member has a connection to the relay now. */
    public static boolean isConnected(ApiServer s, long memberid) {
        ChatRelay relay = s.area(ChatRelay.class);
        Channel c = relay == null ? null : relay.connections.get(memberid);
        return c != null && c.isActive();
    }

    /**
     * Tells the group's other connected members that member joined (msgType 5, bodyType 9) or
     * left (bodyType 10) it; called by the group endpoints after the change.
     */
    public static void memberChanged(ApiServer s, long groupid, AccountApi.Member member, boolean joined) {
        ChatRelay relay = s.area(ChatRelay.class);
        if (relay == null) {
            return;
        }
        ChatMessage m = new ChatMessage();
        m.setMsgType(ChatMessageHelper.MESSAGE_TYPE_GROUP);
        m.setBodyType(joined ? ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_JOININ : ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_EXITOUT);
        m.setIsGroup(1);
        m.setSenderId(member.memberid);
        m.setSenderName(member.nickname);
        m.setReceiverId(groupid);
        m.setCreatetime(System.currentTimeMillis());
        for (long to : relay.recipients(m, member.memberid)) {
            relay.send(to, m);
        }
    }

    /** Writes a message to a connected member; false when the member is not connected. */
    boolean send(long memberid, Object message) {
        Channel c = connections.get(memberid);
        if (c == null || !c.isActive()) {
            return false;
        }
        c.writeAndFlush(message);
        return true;
    }

    /** The members a message of this conversation goes to, the sender left out. */
    private List<Long> recipients(ChatMessage m, long sender) {
        List<Long> ids = new ArrayList<>();
        if (m.getIsGroup() == 1) {
            ids.addAll(TalkApi.groupMembers(server, m.getReceiverId()));
        } else {
            ids.add(m.getReceiverId());
        }
        ids.remove(sender);
        return ids;
    }

    /**
     * The conversation a mic belongs to: the group when receiverId names one, else the pair of
     * members (the client's mic request leaves isGroup 0 even in a group).
     */
    private String micKey(ChatMessage m, long sender) {
        long to = m.getReceiverId();
        if (TalkApi.isGroup(server, to)) {
            return "g" + to;
        }
        return "p" + Math.min(sender, to) + ":" + Math.max(sender, to);
    }

    private void chat(ChatMessage m, long sender) {
        m.setMsgId(nextMsgId.incrementAndGet());
        m.setSenderId(sender);
        m.setStatus(ChatMessageHelper.MESSAGE_STATUS_SUCCESS);
        TalkApi.keep(server, m);
        ChatMessage echo = TalkApi.copy(m);
        echo.setReceiverUserId(sender);
        send(sender, echo);
        for (long to : recipients(m, sender)) {
            ChatMessage copy = TalkApi.copy(m);
            copy.setReceiverUserId(to);
            if (!send(to, copy) && !FeedApi.keepFeedback(server, copy)) {
                TalkApi.keepOffline(server, to, copy);
            }
        }
    }

    /**
     * A status naming a group goes to its members and makes it the member's last group; one that
     * names none (the member left the group's screen) goes to the members of that last group.
     */
    private void status(ChatMessage m, long sender) {
        Long group = m.getReceiverId();
        if (m.getIsGroup() == 1 && group > 0) {
            lastGroups.put(sender, group);
        } else {
            group = lastGroups.remove(sender);
        }
        if (group != null) {
            List<Long> to = new ArrayList<>(TalkApi.groupMembers(server, group));
            to.remove(sender);
            for (long member : to) {
                send(member, m);
            }
        }
    }

    private void control(ChatMessage m, long sender) {
        if (m.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_REQUEST) {
            String key = micKey(m, sender);
            Long holder = mics.putIfAbsent(key, sender);
            ChatMessage answer = new ChatMessage();
            answer.setMsgType(ChatMessageHelper.MESSAGE_TYPE_GROUP);
            answer.setBodyType(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_RESPONSE);
            answer.setReceiverId(m.getReceiverId());
            answer.setReceiverUserId(sender);
            answer.setBody(String.valueOf(holder == null ? sender : holder));
            send(sender, answer);
        } else if (m.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_GRAB_CLEAN) {
            mics.remove(micKey(m, sender), sender);
        } else if (m.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_START_CALL
                || m.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_CANCLE_CALL) {
            call(m, sender);
        } else if (m.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_ACCEPT_CALL
                || m.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_REJECT_CALL) {
            Long caller = calls.get(m.getReceiverId());
            if (caller != null) {
                send(caller, m);
            }
        }
    }

    /**
     * A group call's start (5/3) or cancel (5/12): goes to each member its body lists ("12,15");
     * for a start the caller hears 5/11 for each listed member who is not connected, and the
     * answers (5/4, 5/5) of the group's members go to the caller until the call is cancelled.
     */
    private void call(ChatMessage m, long sender) {
        long groupid = m.getReceiverId();
        if (m.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_START_CALL) {
            calls.put(groupid, sender);
        } else {
            calls.remove(groupid, sender);
        }
        for (String id : m.getBody().split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            long to = Long.parseLong(id.trim());
            if (!send(to, m) && m.getBodyType() == ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_START_CALL) {
                ChatMessage offline = new ChatMessage();
                offline.setMsgType(ChatMessageHelper.MESSAGE_TYPE_GROUP);
                offline.setBodyType(ChatMessageHelper.MESSAGE_GROUP_BODY_TYPE_OFFLINE_CALL);
                offline.setIsGroup(1);
                offline.setSenderId(to);
                offline.setReceiverId(groupid);
                offline.setReceiverUserId(sender);
                offline.setCreatetime(System.currentTimeMillis());
                send(sender, offline);
            }
        }
    }

    private void voice(ChatMessage m, long sender) {
        for (long to : recipients(m, sender)) {
            send(to, m);
        }
    }

    /** A connection closed: forget it, free the mics its member held, and tell the groups' members. */
    private void closed(Channel c) {
        Long member = c.attr(MEMBER).get();
        if (member == null || !connections.remove(member, c)) {
            return;
        }
        mics.values().removeIf(member::equals);
        lastGroups.remove(member);
        online(member, false);
        ChatMessage offline = new ChatMessage();
        offline.setMsgType(ChatMessageHelper.MESSAGE_TYPE_USERINFO);
        offline.setBodyType(ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_OFFLINE);
        offline.setSenderId(member);
        List<Long> peers = new ArrayList<>();
        synchronized (server) {
            for (Groups.Group g : Groups.of(server).groupsOf(member)) {
                peers.addAll(Groups.of(server).members(g.groupid));
            }
        }
        peers.remove(member);
        for (long to : peers) {
            send(to, offline);
        }
    }

    /** The member's online field follows their chat connection. */
    private void online(long memberid, boolean online) {
        synchronized (server) {
            AccountApi.Member m = server.area(AccountApi.class).member(memberid);
            if (m != null) {
                m.online = online;
            }
        }
    }

    private final class Handler extends SimpleChannelInboundHandler<Object> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            all.add(ctx.channel());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            closed(ctx.channel());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object object) {
            // "ping" and the clients' "ok<msgLid>|<receiverUserId>" acknowledgements need no answer
            if (!(object instanceof ChatMessage)) {
                return;
            }
            ChatMessage m = (ChatMessage) object;
            Channel c = ctx.channel();
            Long sender = c.attr(MEMBER).get();
            if (sender == null) {
                if (m.getMsgType() != ChatMessageHelper.MESSAGE_TYPE_USERINFO || m.getSenderId() <= 0) {
                    return;
                }
                sender = m.getSenderId();
                c.attr(MEMBER).set(sender);
                Channel old = connections.put(sender, c);
                if (old != null && old != c) {
                    // the member's other device is logged out (status 4), then closed
                    ChatMessage out = new ChatMessage();
                    out.setMsgType(ChatMessageHelper.MESSAGE_TYPE_USERINFO);
                    out.setBodyType(ChatMessageHelper.MESSAGE_USERINFO_BODY_TYPE_LOGOUT);
                    out.setSenderId(sender);
                    out.setReceiverUserId(sender);
                    old.writeAndFlush(out).addListener(ChannelFutureListener.CLOSE);
                }
                online(sender, true);
                for (ChatMessage news : FeedApi.assistantMessages(server, sender)) {
                    send(sender, news);
                }
            }
            switch (m.getMsgType()) {
                case ChatMessageHelper.MESSAGE_TYPE_CHAT:
                    chat(m, sender);
                    break;
                case ChatMessageHelper.MESSAGE_TYPE_USERINFO:
                    status(m, sender);
                    break;
                case ChatMessageHelper.MESSAGE_TYPE_GROUP:
                    control(m, sender);
                    break;
                case ChatMessageHelper.MESSAGE_TYPE_VOICE:
                    voice(m, sender);
                    break;
                default:
                    break;
            }
        }
    }
}
