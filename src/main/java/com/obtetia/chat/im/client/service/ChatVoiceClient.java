/*
 * Netty TCP client whose service() loop keeps reconnecting to host and port and reports each stage
 * to its own onServiceConnectStatusChanged. That method folds CONNECTED and CONNECT_SUCCESS into
 * READY and passes the folded status to chatClientListener; writes go out only while READY and the
 * channel is active and writable. The channel handler is built with this instance, and the
 * receive, ping and send-complete callbacks only forward to the listener. Loop reports use client
 * type 1, and each ChatMessage written is stamped with connect type 1.
 */
package com.obtetia.chat.im.client.service;

import android.app.Application;

import cn.com.altalix.android.utils.Log;
import cn.com.altalix.android.utils.NetworkUtils;

import com.obtetia.chat.im.client.service.handler.ChatVoiceClientChannelHandlerAdapter;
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

public class ChatVoiceClient extends AbstractServer implements
		ChatClientListener {
	private ChatClientListener chatClientListener;
	private ChannelFuture channelFuture;
	private EventLoopGroup parentGroup;

	/**
	 * Folded status, CONNECT_CLOSED until the first report; canWriteable requires READY.
	 */
	private byte status;
    
    private Application application;

	/**
	 * app supplies the context for the network check made on each connect round.
	 */
	public ChatVoiceClient(ChatClientListener chatClientListener, Application app) {
		super(ChatVoiceClient.class.getName());
		this.chatClientListener = chatClientListener;
		this.status = STATUS_CONNECT_CLOSED;
        this.application = app;
	}

	@Override
	public void service() {
		// 设置异步I/O
		parentGroup = new NioEventLoopGroup();
		// Built once per service() call and reused for every reconnect.
		Bootstrap bootstrap = new Bootstrap();
		bootstrap.group(parentGroup).channel(NioSocketChannel.class)
				.option(ChannelOption.SO_KEEPALIVE, false)
				.handler(new ChatVoiceClientChannelHandlerAdapter(this));

		// Each round reports CONNECTING, connects, reports CONNECTED and blocks until the channel
		// closes, then reports CONNECT_CLOSED. With no network it reports NO_NETWORK instead. It
		// retries every 5 * 1000 = 5000 ms until stopped.
		try {
			// 循环尝试连接聊天服务器
			while (true) {
                // 判断网络是否连接
                if(NetworkUtils.isConnectInternet(application.getBaseContext())) {
                    try {
                        onServiceConnectStatusChanged((byte) 1, STATUS_CONNECTING);
                        // sync blocks until the connect finishes; a failed connect throws, lands
                        // in the catch below and still reports CONNECT_CLOSED.
                        channelFuture = bootstrap.connect(this.host, this.port)
                                .sync();
                        // CONNECTED alone does not make READY; READY also needs a CONNECT_SUCCESS
                        // report, which this loop never makes itself.
                        onServiceConnectStatusChanged((byte) 1, STATUS_CONNECTED);
                        channelFuture.channel().closeFuture().sync();
                        // Cleared so canWriteable and stopChatClient no longer use the closed
                        // channel.
                        channelFuture = null;
                    } catch (Exception e) {
                        Log.error("连接失败:" + e.getMessage());
                    }
                    Log.info("连接 chatVoice" + (this.stopped ? "正常" : "非正常")
                            + "关闭");
                    onServiceConnectStatusChanged((byte) 1, STATUS_CONNECT_CLOSED);
                } else {
                    onServiceConnectStatusChanged((byte) 1, STATUS_NO_NETWORK);
                }
                // Checking here skips the 5-second pause when the stop came during a connection.
                if(this.stopped) return;
                
                try {
                    Thread.sleep(5 * 1000L);        //5秒后重试
                } catch (Exception e) {}
				if (this.stopped)
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 优雅的推出
			parentGroup.shutdownGracefully();
		}
	}

	/**
	 * Flags are set only once. Closing the channel completes closeFuture, ending the loop's
	 * blocking wait, and with stopped set service() returns at its next check.
	 */
	public synchronized void stopChatClient() {
		if (!stopped) {
			stopped = true;
			finished = true;
		}

		if (channelFuture != null) {
			channelFuture.channel().close();
		}
		stop();
	}

	/**
	 * True only for folded status READY, a successful connect, and an active channel whose outbound
	 * buffer Netty reports writable.
	 */
	public boolean canWriteable() {
		boolean writeable = false;
		if (this.status == STATUS_READY
				&& (channelFuture != null && channelFuture.isSuccess())) {
			Channel channel = channelFuture.channel();
			Log.debug("check chatVoiceChannel status,isSuccess:"
					+ channelFuture.isSuccess() + ",isActive:"
					+ channel.isActive() + ",isWritable:"
					+ channel.isWritable());
			// An inactive channel gives false even while status is READY.
			if (channel.isActive()) {
				writeable = channel.isWritable();
			}
		}
		return writeable;
	}

	/**
	 * Returns true once the message is handed to Netty, not when it is sent; the send result is
	 * reported only if needNotify is set.
	 */
	public boolean writeMessage(final ChatMessage chatMessage, boolean needNotify) {
		if (canWriteable()) {
			try {
				chatMessage.setConnectType((byte) 1);
				Channel channel = this.channelFuture.channel();
				ChannelFuture channelFuture = channel.writeAndFlush(chatMessage);
                if(needNotify) {
                    channelFuture.addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future)
                                throws Exception {
                            onSendMessageComplete(chatMessage, future.isSuccess());
                        }
                    });
                }
                return true;
			} catch (Exception e) {
				Log.e("chatDemo", e.getMessage());
			}
		}

		// Reached when not writable or the write threw; failure is reported here even when
		// needNotify is false.
		onSendMessageComplete(chatMessage, false);
		return false;
	}

	/**
	 * Plain string write with no connect type and no completion report; false when not writable.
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

	/**
	 * Forwards unchanged; with a null listener the event is dropped.
	 */
	@Override
	public void onReceivedChatMessage(ChatMessage chatMessage) {
		if (this.chatClientListener != null) {
			this.chatClientListener.onReceivedChatMessage(chatMessage);
		}
	}

	@Override
	public void onSendMessageComplete(ChatMessage chatMessage, boolean isSuccess) {
		if (this.chatClientListener != null) {
			this.chatClientListener.onSendMessageComplete(chatMessage, isSuccess);
		}
	}

	/**
	 * Status becomes READY only after both CONNECTED and CONNECT_SUCCESS arrive, in either order.
	 * Any other report replaces it, so READY then CONNECT_CLOSED gives CONNECT_CLOSED. The listener
	 * receives the folded value.
	 */
	@Override
	public void onServiceConnectStatusChanged(byte clientType, byte status) {
		// Example: CONNECTING, then CONNECTED, then CONNECT_SUCCESS leaves READY; CONNECTED
		// followed by CONNECTING leaves CONNECTING.
		if ((status == STATUS_CONNECT_SUCCESS && getStatus() == STATUS_CONNECTED)
				|| (status == STATUS_CONNECTED && getStatus() == STATUS_CONNECT_SUCCESS)) {
			this.status = STATUS_READY;
		} else {
			this.status = status;
		}
		if (this.chatClientListener != null) {
			this.chatClientListener.onServiceConnectStatusChanged(clientType,
					this.status);
		}
	}

	@Override
	public void onReceivePing(byte clientType) {
		if (this.chatClientListener != null) {
			this.chatClientListener.onReceivePing(clientType);
		}
	}
}
