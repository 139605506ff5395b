/*
 * Callback contract fired once a voice message finishes playing.
 */
package com.obtetia.chat.im.client.service;

public  interface ChatAudioPlayListener {
	/**
	 * 播放语音后回调
	 */
	 void onPlayAudioComplete();
}
