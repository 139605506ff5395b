/*
 * Builds the pipeline for each new text-connection socket. Inbound bytes are cut into frames at
 * the encoder's line delimiter, decoded into String or ChatMessage objects, watched for idleness,
 * and then handled by ChatClientChannelHandler. Outbound writes pass through the encoder.
 */
package com.obtetia.chat.im.client.service.handler;

import com.obtetia.chat.im.client.codec.ChatMessageDecoder;
import com.obtetia.chat.im.client.codec.ChatMessageEncoder;
import com.obtetia.chat.im.client.service.ChatClientListener;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

public class ChatClientChannelHandlerAdapter extends ChannelInitializer<SocketChannel> {
    private ChatClientListener chatClientListener;

    public ChatClientChannelHandlerAdapter(ChatClientListener chatClientListener) {
        super();
        this.chatClientListener = chatClientListener;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // A frame longer than 10240 bytes with no delimiter makes Netty's
        // DelimiterBasedFrameDecoder raise TooLongFrameException, which ends in the handler's
        // exceptionCaught.
        ch.pipeline().addLast("frame", new DelimiterBasedFrameDecoder(10240, ChatMessageEncoder.lineDelimiter()));
        ch.pipeline().addLast("decoder", new ChatMessageDecoder());
        ch.pipeline().addLast("encoder", new ChatMessageEncoder());
        // The values are 46 s reader idle, 30 s writer idle and 30 s all idle, with a retry limit
        // of 2. A ping is sent after 30 s without writes, and the second reader-idle event closes
        // the channel.
        ch.pipeline().addLast("timeout", new ChatServerIdleStateHandler(46, 30, 30, 2));
        ch.pipeline().addLast("handler", new ChatClientChannelHandler(chatClientListener));
    }

}
