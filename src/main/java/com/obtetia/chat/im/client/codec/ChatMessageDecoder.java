/*
 * Turns each inbound buffer into either a control string or a chat message. The bytes are
 * zlib-inflated into text. The text "ping", or any text starting with "ok", is passed on as a
 * String, and any other text is parsed from JSON into a ChatMessage.
 */
package com.obtetia.chat.im.client.codec;

import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.ZLibUtil;

import com.google.gson.Gson;
import com.obtetia.chat.im.model.ChatMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

/**
 * Chat Message 解码器
 */
public class ChatMessageDecoder extends MessageToMessageDecoder<ByteBuf> {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
		ChatMessage chatMessage = null;
		try {
			byte[] data = new byte[msg.readableBytes()];
			msg.getBytes(0, data);
			String content=new String(ZLibUtil.decompress(data));
			if("ping".equals(content)){
				out.add(content);
			}else if(content.equals("ok")){
				out.add(content);
			}else if(content.startsWith("ok")){
				out.add(content);
			}else{
				chatMessage = new Gson().fromJson(content, ChatMessage.class);
			}
		} catch (Exception e) {
			Log.error(e.getMessage());
		}
		if (chatMessage!=null) {
			out.add(chatMessage);
		}
	}
}
