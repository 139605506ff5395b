/*
 * Handles decoded inbound traffic on the voice connection, which it reports to the listener as
 * connection 1. It works like the text handler: activation reports a connect, a "ping" string is
 * echoed and reported, and a ChatMessage is acknowledged and then passed on. The differences are
 * that its ack carries only the local message id, and that its exception path closes the channel
 * and the context inside a single try block.
 */
package com.obtetia.chat.im.client.service.handler;

import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.SXStringUtils;

import com.obtetia.chat.im.client.service.ChatClientListener;
import com.obtetia.chat.im.model.ChatMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class ChatVoiceClientChannelHandler extends SimpleChannelInboundHandler<Object> {

    /**
     * The voice adapter passes its own listener into every handler it creates, so each voice
     * channel reports to that same listener.
     */
    private ChatClientListener chatClientListener;

    public ChatVoiceClientChannelHandler(ChatClientListener chatClientListener) {
        super();
        this.chatClientListener = chatClientListener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // voice connection (1) is now connected
        chatClientListener.onServiceConnectStatusChanged((byte) 1, ChatClientListener.STATUS_CONNECT_SUCCESS);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        Log.error("chat client connect exception:" + cause.getMessage());
        try {
            // If closing the channel throws, ctx.close() on the next line is skipped, because both
            // calls share one try block.
            ctx.channel().close();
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
                    chatClientListener.onReceivePing((byte) 1);
                }
            } else if (object instanceof ChatMessage) {
                ChatMessage chatMessage = (ChatMessage) object;
                // The ack is "ok" followed directly by the local id, so msgLid abc gives "okabc".
                // It is written before the listener runs, so it goes out even if the listener
                // throws.
                ctx.channel().writeAndFlush("ok" + chatMessage.getMsgLid());

                chatClientListener.onReceivedChatMessage(chatMessage);
            }
        } catch (Exception ex) {
            // Exceptions caught here are logged and swallowed, so the channel stays open.
            Log.error("chatDemo", "receive proc errro:" + ex.getMessage());
        }
    }
}
