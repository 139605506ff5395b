package com.obtetia.chat.im.client.service;

import com.obtetia.chat.im.model.ChatMessage;

/**
 * Chat 客户端状态，消息回调监听器
 */
public interface ChatClientListener {
	/**
	 * 连接已断开
	 */
	byte STATUS_CONNECT_CLOSED = 0;
	/**
	 * 正在连接
	 */
	byte STATUS_CONNECTING = 1;
	/**
	 * 已连接请认证
	 */
	byte STATUS_CONNECTED = 2;
	/**
	 * 连接并认证成功
	 */
	byte STATUS_CONNECT_SUCCESS = 3;
	/**
	 * 聊天服务准备完成
	 */
	byte STATUS_READY = 4;
	/**
	 * 连接失败
	 */
	byte STATUS_CONNECT_FAIL = -1;

	/**
	 * 没有网络连接
	 */
	byte STATUS_NO_NETWORK = -2;

	/**
	 * 接收到消息
	 * 
	 * @param chatMessage
	 *            消息
	 */
	void onReceivedChatMessage(ChatMessage chatMessage);

	/**
	 * 消息发送完毕
	 * 
	 * @param chatMessage
	 *            要发送的消息
	 * @param isSuccess
	 *            是否发送成功
	 */
	void onSendMessageComplete(ChatMessage chatMessage, boolean isSuccess);

	/**
	 * chat 服务连接状态变化的时候的回调
	 * 
	 * @param clientType
	 *            消息来源类型 聊天连接
	 * @param status
	 *            变化后的连接状态
	 */
	void onServiceConnectStatusChanged(byte clientType, byte status);

	/**
	 * 接收到ping的消息
	 * 
	 * @param clientType
	 *            消息来源类型
	 */
	void onReceivePing(byte clientType);
}
