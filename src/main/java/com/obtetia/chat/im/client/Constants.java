/*
 * Shared constants for the chat client: keys and channel names whose %d slots take numeric ids,
 * group and idle limits, the audio framing used by both the recorder and the player, service
 * status codes and preference keys.
 */
package com.obtetia.chat.im.client;

public class Constants
{
	public final static String CHAT_USER_SEND_CHANNEL = "c_c_u_s";//消息发送频道
	public final static String CHAT_TEXT_SEND_CHANNEL = "c_c";//消息发送频道
	public final static String CHAT_TEXT_USER_CHANNDL = "c_%d";//用户接收
	public final static String CHAT_SPEAK_GRAB_GROUB = "c_s_g_%d";//用户接收
	public final static String CHAT_SPEAK_CHANNDL = "c_v_c_%d";//用户接听
	public final static String CHAT_CALL_CHANNDL = "c_v_c_%d_%d";//用户接听

	public final static String SERVER_USER_MAP = "u_m_%d";//玩家userMap的formatKey

	/**
	 * 组最大人数
	 */
	public final static int SERVER_GROUP_MAX_USER_COUNT = 500;
	/**
	 * 默认检测的sleep TTL
	 */
	public static final int DEFAULT_CHECK_SLEEP_TTL_OPT = 3;
	/**
	 * 玩家列表保存键
	 */
	public static final String SERVER_GROUP_USER_LIST = "g_u_l_%d";
	public static final String SERVER_USER_GROUP_LIST = "u_g_l_%d";
	/**
	 * 玩家在线空闲时长(毫秒)
	 */
	public static final long SERVER_USER_ONLINE_IDLE = 60 * 1000;


	//音频
	public static final int SAMPLE_RATE = 48000;
	/**
	 * 480 samples, one 10 ms frame at 48 kHz; the player's mix buffer is this times playOutBuffer,
	 * 9600 samples.
	 */
	public static final int FRAME_SIZE = SAMPLE_RATE / 100;
	public static final int audioQuality = 12000;
	public static final int durationPerFrame = 100;
	public static final int framesPerPacket = 20;
	public static final int playOutBuffer = 20;
	/**
	 * Evaluates to 15; the recorder encodes every 10 ms frame into exactly this many bytes, and
	 * the player cuts incoming data back into pieces of this size.
	 */
	public static final int compressedSize = Math.min(15, 127);//每帧编码后的字节数

	public static final int CHAT_SERVICE_STATUS_CLOSED = 0;//已关闭的
	public static final int CHAT_SERVICE_STATUS_CONNECTING = 1;//连接中
	public static final int CHAT_SERVICE_STATUS_CONNECTED = 2;//已连接
	public static final int CHAT_SERVICE_STATUS_CONNECT_ERROR = 3;//连接错误
	public static final int CHAT_SERVICE_STATUS_CONNECT_RETRY = 4;//重连中的


	public static final String PREF_CALL_MODE = "callMode";
	public static final String ARRAY_CALL_MODE_SPEAKER = "mic";
	public static final String ARRAY_CALL_MODE_VOICE = "voice";

	public static final String LOG_TAG = "chatDemo";

}
