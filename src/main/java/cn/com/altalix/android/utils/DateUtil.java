/*
 * Turns a past time into short relative text, falling back to a calendar date once the gap reaches
 * seven days.
 */
package cn.com.altalix.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Description：友好的时间差文字：一分钟内“刚刚”，一小时内“N分钟前”，一天内“N小时前”，
	 * 七天内“N天前”，更早为日期 yyyy-MM-dd<br>
	 * Parameters：@param time 时间（毫秒）<br>
	 * Parameters：@param now 当前时间（毫秒）<br>
	 * Return：String<br>
	 */
	public static String getFriendlyTimeDiff(long time, long now) {
		long diff = now - time;
		// Negative gaps, where time is after now, also fall here.
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			// Whole units are floored; for example a gap of 150000 ms gives 150000 / 60000 = 2, so
			// "2分钟前".
			return (diff / MINUTE) + "分钟前";
		} else if (diff < DAY) {
			return (diff / HOUR) + "小时前";
		} else if (diff < 7 * DAY) {
			return (diff / DAY) + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
	}
}
