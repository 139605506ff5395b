/*
 * Lazily creates one shared wrapper around the system vibrator service, then forwards single,
 * patterned and cancel calls to it.
 */
package cn.com.altalix.android.utils;

import android.app.Activity;
import android.os.Vibrator;

public class VibratorUtils {
	
	private Vibrator vibrator;
	private static VibratorUtils vibratorUtils;

	public static VibratorUtils getSharedInstance(Activity activity) {
		synchronized (VibratorUtils.class) {
			// Only the first caller's activity fetches the service; later activities passed in are
			// ignored.
			if (vibratorUtils == null) {
				vibratorUtils = new VibratorUtils();
				vibratorUtils.vibrator = (Vibrator)activity.getSystemService(Activity.VIBRATOR_SERVICE);
			}
		}
		return vibratorUtils;
	}

	/**
	 * 震动指定的毫秒数
	 * @param mill 震动时长（毫秒）
	 */
	public void setMillisecond(long mill) {
		vibrator.vibrate(mill);
	}
	
	/**
	 * 按给定的时间模式震动
	 * @param mills  震动时间模式（毫秒）
	 * @param repeat 为 true 时从下标 1 开始重复，否则只震动一次
	 */
	public void setMillisecond(long[] mills, boolean repeat) {
		// Index 1 loops the pattern from its second entry until cancel; -1 plays it once.
		vibrator.vibrate(mills, repeat ? 1 : -1);
	}
	
	/**
	 * 停止震动
	 */
	public void cancel() {
		vibrator.cancel();
	}
}
