/*
 * Runs a reconnecting Netty client for the chat service. service() loops on its calling thread: it
 * connects while the network is up, blocks until the channel closes, then waits five seconds and
 * retries until stopped or no user is logged in. Every status change passes through
 * onServiceConnectStatusChanged, which turns the pairing of CONNECTED and CONNECT_SUCCESS into
 * READY. Writes go out only in READY, on an active and writable channel. Received messages and
 * pings refresh lastReceivedMessageTime before being forwarded to the supplied listener.
 */
package com.obtetia.chat.im.client.service;

import android.app.Application;

import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.NetworkUtils;

import com.obtetia.chat.im.client.service.handler.ChatClientChannelHandlerAdapter;
import com.obtetia.chat.im.model.ChatMessage;
import com.obtetia.chat.im.server.bootstrap.AbstractServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * The channel handler is given this instance, so its events run through the status logic here
 * before reaching chatClientListener.
 */
public class ChatClient extends AbstractServer implements ChatClientListener {

    /**
     * 网络事件检测间隔
     */
    private final int EVENT_CHECK_TIMEOUT = 60 * 1000;

    /**
     * Created anew on each service() call and shut down in its finally block.
     */
    private EventLoopGroup parentGroup;
    /**
     * Holds the live connection for stopChatClient and the write methods; it is null before the
     * first connect and again after a close that completes normally.
     */
    private ChannelFuture channelFuture;

    private ChatClientListener chatClientListener;
    private Application application;

    /**
     * Written under the lock in onServiceConnectStatusChanged but read without it by canWriteable
     * and getStatus.
     */
    private volatile byte status;

    private long lastReceivedMessageTime;

    public ChatClient(ChatClientListener chatClientListener, Application application) {
        super(ChatClient.class.getName());
        this.chatClientListener = chatClientListener;
        // Starting at CLOSED means a lone first report of CONNECTED or CONNECT_SUCCESS cannot
        // reach READY.
        this.status = STATUS_CONNECT_CLOSED;
        this.application = application;
    }

    @Override
    public void service() {
        parentGroup = new NioEventLoopGroup();
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(parentGroup).channel(NioSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 1024).option(ChannelOption.SO_KEEPALIVE, true)
                .handler(new ChatClientChannelHandlerAdapter(this));
        try {
            while (true) {
                if (NetworkUtils.isConnectInternet(application.getBaseContext())) {
                    try {
                        // Client type 0 is the same value writeMessage stamps for the long
                        // connection.
                        onServiceConnectStatusChanged((byte) 0, STATUS_CONNECTING);

                        /**
                         * 链接socket服务器
                         */
                        channelFuture = bootstrap.connect(host, port).sync();

                        onServiceConnectStatusChanged((byte) 0, STATUS_CONNECTED);

                        /**
                         * wait close
                         */
                        channelFuture.channel().closeFuture().sync();

                        channelFuture = null;
                    } catch (Exception e) {
                        Log.error("连接失败:" + e.getMessage());
                    }
                    Log.debug("连接 chat" + (this.stopped ? "正常" : "非正常") + "关闭");
                    // Sent after every attempt, whether it succeeded or failed, which drops READY
                    // so canWriteable refuses writes until the next handshake.
                    onServiceConnectStatusChanged((byte) 0, STATUS_CONNECT_CLOSED);
                } else {
                    Log.info("连接 chat 无网络，thread id:" + Thread.currentThread().getId());
                    onServiceConnectStatusChanged((byte) 0, STATUS_NO_NETWORK);
                }

                // With no logged-in user, the loop also sets stopped and ends as if stopChatClient
                // had been called.
                if (ChatService.loginUserId <= 0) {
                    this.stopped = true;
                    break;
                }

                if (this.stopped) {
                    break;
                }
                // 链接被断开了，延迟连接
                try {
                    // stopped is checked both before and after this five-second pause, so a stop
                    // during the sleep exits without another attempt.
                    Thread.sleep(5000L);
                } catch (Exception e) {
                }
                if (this.stopped) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parentGroup.shutdownGracefully();
        }
    }

    /**
     * Shares the lock with status changes; closing the channel first wakes service() from its
     * closeFuture wait.
     */
    public synchronized void stopChatClient() {
        if (this.channelFuture != null) {
            try {
                channelFuture.channel().close();
            } catch (Exception ignore) {
            }
        }
        this.stop();
    }

    public boolean canWriteable() {
        boolean result = false;
        // READY alone is not enough: the connect must have succeeded and the channel must be
        // active and writable.
        if (this.status == STATUS_READY && this.channelFuture != null && this.channelFuture.isSuccess()) {
            Channel channel = channelFuture.channel();
            Log.d("chatDemo", "check chatChannel status,isSuccess:" + channelFuture.isSuccess() + ",isActive:"
                    + channel.isActive() + ",isWritable:" + channel.isWritable());
            if (channel.isActive()) {
                result = channel.isWritable();
            }
        }
        return result;
    }

    /**
     * True only means the write was queued. The real outcome reaches onSendMessageComplete only
     * when needNotify is set, but a refused or throwing write is always reported as false.
     */
    public boolean writeMessage(final ChatMessage chatMessage, boolean needNotify) {
        boolean result = false;
        if (canWriteable()) {
            try {
                chatMessage.setConnectType((byte) 0); // 0长连接 1 http连接
                Channel channel = this.channelFuture.channel();
                ChannelFuture channelFuture = channel.writeAndFlush(chatMessage);
                if (needNotify) {
                    channelFuture.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            onSendMessageComplete(chatMessage, future.isSuccess());
                        }
                    });
                }
                result = true;
            } catch (Exception e) {
                Log.e("chatDemo", "网络连接已中断,发送状态错误,error:" + e.getMessage());
                onSendMessageComplete(chatMessage, false);
                // A reconnect is tried here only when the status has already dropped from READY
                // and the client reports itself stopped.
                if (this.status != STATUS_READY) {
                    Log.d("chatDemo","状态正常，连接中断，直入系统尝试重连");
                    if (this.isStopped()) {
                        // 已经处于断开状态,需要重连
                        this.stopChatClient();
                        this.startNoBlocking();
                    }
                }
            }
        } else {
            Log.e("chatDemo","网络连接已中断,发送状态错误,系统尝试重连");
            onSendMessageComplete(chatMessage, false);
            // Restarting only when already stopped avoids running a second connect loop beside a
            // live one.
            if (this.isStopped()) {
                // 已经处于断开状态,需要重连
                this.stopChatClient();
                this.startNoBlocking();
            }
        }
        return result;
    }

    /**
     * A raw String skips JSON rendering in the encoder, and no completion callback is sent.
     */
    public boolean writeMessage(String message) {
        if (canWriteable()) {
            try {
                Channel channel = channelFuture.channel();
                channel.writeAndFlush(message);
                return true;
            } catch (Exception e) {
                Log.e("chatDemo", e.getMessage());
            }
        }
        return false;
    }

    public byte getStatus() {
        return status;
    }

    @Override
    public void onReceivedChatMessage(ChatMessage chatMessage) {
        if (this.chatClientListener != null) {
            // The timestamp is refreshed only when a listener is set.
            this.lastReceivedMessageTime = System.currentTimeMillis();
            this.chatClientListener.onReceivedChatMessage(chatMessage);
        }
    }

    @Override
    public void onSendMessageComplete(ChatMessage chatMessage, boolean isSuccess) {
        if (this.chatClientListener != null) {
            this.chatClientListener.onSendMessageComplete(chatMessage, isSuccess);
        }
    }

    @Override
    public void onServiceConnectStatusChanged(byte clientType, byte status) {
        // Whichever of CONNECTED or CONNECT_SUCCESS arrives second promotes the status to READY.
        // The connecting thread and the channel's event loop report them at the same moment, so
        // the step is taken under the lock and neither report overwrites the other.
        byte current;
        synchronized (this) {
            // For example, with status CONNECTED (2), an incoming CONNECT_SUCCESS (3) yields READY
            // (4), and the reverse order gives the same result; but CONNECT_SUCCESS arriving
            // during CONNECTING (1) just stores 3.
            if ((status == STATUS_CONNECT_SUCCESS && getStatus() == STATUS_CONNECTED)
                    || (status == STATUS_CONNECTED && getStatus() == STATUS_CONNECT_SUCCESS)) {
                // http连接和长连接，同时到达才算建立成功
                this.status = STATUS_READY;
                this.lastReceivedMessageTime = System.currentTimeMillis();
            } else {
                this.status = status;
            }
            // Captured inside the lock, so the listener gets the value this call produced even if
            // another thread changes it right after.
            current = this.status;
        }

        // The callback runs outside the lock, so a slow listener cannot hold up other status
        // updates.
        if (this.chatClientListener != null) {
            this.chatClientListener.onServiceConnectStatusChanged(clientType, current);
        }
    }

    @Override
    public void onReceivePing(byte clientType) {
        if (this.chatClientListener != null) {
            this.lastReceivedMessageTime = System.currentTimeMillis();
            this.chatClientListener.onReceivePing(clientType);
        }
    }

}
