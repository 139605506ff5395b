/*
 * Thin wrappers over android.util.Log with a default tag; a public flag turns all output off.
 */
package cn.com.altalix.android.utils;

/**
 * 日志工具，转交 android.util.Log；canLog 为 false 时不输出
 */
public class Log {

	/**
	 * Checked on every call, so clearing it silences all methods here, the tag-less ones included.
	 */
	public static boolean canLog = true;

	private static final String TAG = "SXLog";

	public static void d(String tag, String msg) {
		if (canLog) {
			// Routing through SXStringUtils.toString turns a null message into an empty string.
			android.util.Log.d(tag, SXStringUtils.toString(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (canLog) {
			android.util.Log.e(tag, SXStringUtils.toString(msg));
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (canLog) {
			android.util.Log.e(tag, SXStringUtils.toString(msg), tr);
		}
	}

	public static void i(String tag, String msg) {
		if (canLog) {
			android.util.Log.i(tag, SXStringUtils.toString(msg));
		}
	}

	public static void debug(String msg) {
		d(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void error(String msg) {
		e(TAG, msg);
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}

	public static void info(String msg) {
		i(TAG, msg);
	}
}
