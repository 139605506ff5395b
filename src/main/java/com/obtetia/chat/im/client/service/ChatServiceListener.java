/*
 * Callbacks through which ChatService passes mic grab outcomes, recording amplitude and frames,
 * connection status and chat messages to the app.
 */
package com.obtetia.chat.im.client.service;

import com.obtetia.chat.im.model.ChatMessage;

public interface ChatServiceListener {

    void onGrabSpeakMic(boolean success, long userId, long groupId);

    void onAudioAmplitudeChanged(long amplitude, boolean isStop);

	void onServiceStatusConnectChanged(byte clientType, int status);

	void onServiceValidateTime(long time);

	void onReceivedChatMessage(ChatMessage chatMessage);

	void onPublishedChatMessage(ChatMessage chatMessage, boolean isSuccess);

	void onPublishedChatVoiceMessage(ChatMessage chatMessage,
			boolean isSuccess, long lastGroupId);

	void onReceivedChatVoiceMessage(ChatMessage chatMessage);

	/**
	 * buffer is the Base64 text of one recorded frame.
	 */
	void onRcordAudioFrame(String buffer);

}
