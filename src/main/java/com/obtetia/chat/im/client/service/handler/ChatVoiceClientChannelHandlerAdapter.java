/*
 * Builds the voice-connection pipeline: delimiter framing, decoding, encoding and then
 * ChatVoiceClientChannelHandler. Unlike the text pipeline it has no idle handler, so this side
 * never sends pings or closes a silent channel, though it still answers pings it receives.
 */
package com.obtetia.chat.im.client.service.handler;

import com.obtetia.chat.im.client.codec.ChatMessageDecoder;
import com.obtetia.chat.im.client.codec.ChatMessageEncoder;
import com.obtetia.chat.im.client.service.ChatClientListener;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

public class ChatVoiceClientChannelHandlerAdapter extends ChannelInitializer<SocketChannel> {
    private ChatClientListener chatClientListener;

    public ChatVoiceClientChannelHandlerAdapter(ChatClientListener chatClientListener) {
        super();
        this.chatClientListener = chatClientListener;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // A frame longer than 10240 bytes with no delimiter raises TooLongFrameException, which
        // reaches the voice handler's exceptionCaught.
        ch.pipeline().addLast("frame", new DelimiterBasedFrameDecoder(10240, ChatMessageEncoder.lineDelimiter()));
        ch.pipeline().addLast("decoder", new ChatMessageDecoder());
        ch.pipeline().addLast("encoder", new ChatMessageEncoder());
        ch.pipeline().addLast("handler", new ChatVoiceClientChannelHandler(chatClientListener));
    }
}
