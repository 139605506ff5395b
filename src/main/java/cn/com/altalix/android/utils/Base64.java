package cn.com.altalix.android.utils;

/**
 * Base64 编码（标准字母表，带 = 补齐，不换行）
 */
public class Base64 {

	/**
	 * Description：编码为 Base64 文本<br>
	 * Method:encode<br>
	 * Parameters：@param data<br>
	 * Return：String<br>
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
