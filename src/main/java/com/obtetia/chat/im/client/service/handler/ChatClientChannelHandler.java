/*
 * Handles decoded inbound traffic on the text connection, which it reports to the listener as
 * connection 0. A "ping" string is echoed back and reported, a ChatMessage is acknowledged to the
 * server and then handed to the listener, and anything else is ignored. Activation reports a
 * successful connect, and a pipeline exception closes the channel.
 */
package com.obtetia.chat.im.client.service.handler;

import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.SXStringUtils;

import com.obtetia.chat.im.client.service.ChatClientListener;
import com.obtetia.chat.im.model.ChatMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * chat channel handler
 */
public class ChatClientChannelHandler extends SimpleChannelInboundHandler<Object> {

    /**
     * The adapter passes its own listener into every handler it creates, so each text channel
     * reports to that same listener.
     */
    private ChatClientListener chatClientListener;

    public ChatClientChannelHandler(ChatClientListener chatClientListener) {
        super();
        this.chatClientListener = chatClientListener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // text connection (0) is now connected
        chatClientListener.onServiceConnectStatusChanged((byte) 0, ChatClientListener.STATUS_CONNECT_SUCCESS);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        Log.error("chat client connect exception:" + cause.getMessage());
        // The two closes are in separate try blocks so that a failure in the first cannot skip the
        // second, and both failures are swallowed.
        try {
            ctx.channel().close();
        } catch (Exception ex) {
        }
        try {
            ctx.close();
        } catch (Exception ex) {
        }
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object object) {
        if (object == null) {
            return;
        }
        try {
            if (object instanceof String) {
                String message = SXStringUtils.toString(object);
                Log.d("chatDemo", "chat client receive message,channel:" + ctx.channel().remoteAddress() + ",message:" + message);
                // Only the exact string "ping" gets a reply; any other string is just logged.
                if ("ping".equals(message)) {
                    ctx.channel().writeAndFlush("ping");
                    chatClientListener.onReceivePing((byte) 0);
                }
            } else if (object instanceof ChatMessage) {
                ChatMessage chatMessage = (ChatMessage) object;

                // The ack is "ok" + local id + "|" + receiver user id, so msgLid abc and receiver
                // 42 give "okabc|42". It is written before the listener call, so it goes out even
                // if the listener throws.
                ctx.channel().writeAndFlush("ok" + chatMessage.getMsgLid() + "|" + chatMessage.getReceiverUserId());
                chatClientListener.onReceivedChatMessage(chatMessage);
            }
        } catch (Exception ex) {
            // Exceptions caught here are logged and not rethrown, so exceptionCaught never sees
            // them and the channel stays open.
            Log.error("chatDemo", "receive proc errro:" + ex.getMessage());
        }
    }
}
