/*
 * Wraps a Date and a Calendar that are always set together, through the constructors and both
 * setTime overloads, so the getters read the same instant in the default time zone. The string
 * getters build unpadded "year-month-day" and "hour:minute:second" text. A static helper parses a
 * string with a given pattern and falls back to the current time.
 */
package cn.com.altalix.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期类.<br>
 *
 */
public final class DateTime {

	Date date = null;

	Calendar calendar = null;

	public DateTime() {

		calendar = Calendar.getInstance();
		date = new Date();
		calendar.setTime(date);

	}

	public DateTime(long s) {
		calendar = Calendar.getInstance();
		date = new Date(s);
		calendar.setTime(date);
	}

	/**
	 * The given Date object is stored as is, not copied.
	 */
	public DateTime(Date s) {
		calendar = Calendar.getInstance();
		date = s;
		calendar.setTime(date);
	}

	public void setTime(long s) {
		date = new Date(s);
		calendar.setTime(date);
	}

	public void setTime() {
		date = new Date();
		calendar.setTime(date);
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Calendar months count from 0, so 1 is added to give 1 to 12.
	 */
	public int getMonth() {
		return calendar.get(Calendar.MONTH) + 1;
	}

	public int getDay() {
		return calendar.get(Calendar.DATE);
	}

	public int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}

	public String getDate() {
		// Parts are not zero-padded, so month 3 appears as "3", not "03".
		StringBuffer sDate = new StringBuffer(String.valueOf(getYear()));
		sDate.append("-");
		sDate.append(getMonth());
		sDate.append("-");
		sDate.append(getDay());
		return sDate.toString();
	}

	public String getTime() {
		StringBuffer sTime = new StringBuffer(String.valueOf(getHour()));
		sTime.append(":");
		sTime.append(getMinute());
		sTime.append(":");
		sTime.append(getSecond());
		return sTime.toString();
	}

	public String getDateTime() {
		StringBuffer sDateTime = new StringBuffer(getDate());
		sDateTime.append(" ");
		sDateTime.append(getTime());
		return sDateTime.toString();
	}
	
	/**
	* 获得简单的时间，=时+分钟，单位为秒
	**/
	public int getSimpleTime() {
	  // Seconds are dropped: 9:30:45 gives 9*3600 + 30*60 = 34200.
	  return getHour()*3600 + getMinute()*60;
	}
	
	/**
	 * 将符合format格式的字符串，获得时间
	 * 参数：
	 * dateStr 日期字符串
	 * format 日期格式
	 * @return 毫秒时间，解析失败时返回当前时间
	 */
	public static long getDateFromStr(String dateStr, String format) {
		// Starts from the current time, so a failed parse or a bad pattern returns "now", and
		// callers cannot tell that apart from a real result.
		long longDate = System.currentTimeMillis();
		SimpleDateFormat sd;
		try {
			sd = new SimpleDateFormat(format);
			longDate = sd.parse(dateStr).getTime();
		} catch (Exception e) {
		}
		return longDate;
	}

}
