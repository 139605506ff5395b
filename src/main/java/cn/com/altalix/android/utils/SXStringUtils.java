package cn.com.altalix.android.utils;

/**
 * 字符串与数值的转换；null 或不合法的输入转为 "" 或 0，不抛出异常
 */
public class SXStringUtils {

	/**
	 * Description：任意对象转字符串，null 为 ""<br>
	 */
	public static String toString(Object obj) {
		return obj == null ? "" : String.valueOf(obj);
	}

	/**
	 * Description：字符串转 int，null 或不合法为 0<br>
	 */
	public static int toInt(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Description：字符串转 long，null 或不合法为 0<br>
	 */
	public static long toLong(String str) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Description：字符串转 double，null 或不合法为 0<br>
	 */
	public static double toDouble(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Description：字符串转 byte，null 或不合法为 0<br>
	 */
	public static byte toByte(String str) {
		try {
			return Byte.parseByte(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
