/*
 * Turns outbound objects into compressed frames. A String is sent as it is, and any other
 * Serializable is first rendered as JSON. The text's bytes are zlib-compressed and emitted,
 * followed by the four-byte \r\n\r\n delimiter.
 */
package com.obtetia.chat.im.client.codec;

import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.ZLibUtil;

import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.io.Serializable;
import java.util.List;

/**
 * Chat Message 编码器
 */
public class ChatMessageEncoder extends MessageToMessageEncoder<Serializable> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Serializable object, List<Object> out) throws Exception {
		if (object != null) {
			try {
				String content = null;
				if (object instanceof String) {
					content = (String) object;
				} else {
					content = new Gson().toJson(object);
				}
				byte[] data = ZLibUtil.compress(content.getBytes());
				// 编码后的对象
				out.add(Unpooled.wrappedBuffer(data));
				// 换行符
				out.add(ChatMessageEncoder.lineDelimiter()[0]);
			} catch (Exception e) {
				// A failed serialization or compression is only logged, and the message is dropped
				// without notice to the caller.
				Log.error(e.getMessage());
			}
		}
	}

	/**
	 * 使用回车换行表示符号作为处理粘包半包的标志 \r\n\r\n
	 */
	public static ByteBuf[] lineDelimiter() {
		// Each call wraps a fresh array, so every message gets its own delimiter buffer rather
		// than a shared one.
		ByteBuf[] delimiter = new ByteBuf[1];
		delimiter[0] = Unpooled.wrappedBuffer(new byte[] { '\r', '\n', '\r', '\n' });
		return delimiter;
	}
}
