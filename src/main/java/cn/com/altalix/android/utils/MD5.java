/*
 * Returns the MD5 digest of a string as lowercase hexadecimal.
 */
package cn.com.altalix.android.utils;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5 {

	/**
	 * Description：字符串（UTF-8）的 MD5，32 位小写十六进制<br>
	 */
	public static String MD5Encode(String origin) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(origin.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops sign extension, so each byte gives exactly two digits,
				// e.g. -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, including a null origin, gives an empty string.
			return "";
		}
	}
}
