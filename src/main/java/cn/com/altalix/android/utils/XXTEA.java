/*
 * Encrypts and decrypts text with XXTEA using 32-bit little-endian words. encrypt packs the UTF-8
 * bytes into ints with the byte count appended, runs the rounds with a 16-byte key and returns
 * Base64; decrypt reverses this and uses the stored count to trim padding, returning null when the
 * count is out of range.
 */
package cn.com.altalix.android.utils;

import java.io.UnsupportedEncodingException;

/**
 * XXTEA（Corrected Block TEA）加解密。
 * 明文按 UTF-8 取字节，末尾附上字节长度后加密；密钥按 UTF-8 取字节，补零或截断为 16 字节。
 * 加密结果以 Base64 文本给出。
 */
public class XXTEA {

	/**
	 * Added to sum on every round in encrypt; decrypt starts from q times this value and subtracts
	 * it until sum wraps back to 0.
	 */
	private static final int DELTA = 0x9E3779B9;

	/**
	 * Description：加密字符串，返回 Base64 文本<br>
	 * Method:encrypt<br>
	 * Parameters：@param data 明文<br>
	 * Parameters：@param key 密钥<br>
	 * Return：String<br>
	 */
	public static String encrypt(String data, String key) throws UnsupportedEncodingException {
		byte[] bytes = data.getBytes("UTF-8");
		// Empty plaintext gives an empty string, matching decrypt's handling of empty input.
		if (bytes.length == 0) {
			return "";
		}
		int[] v = toIntArray(bytes, true);
		int[] k = toIntArray(fixKey(key.getBytes("UTF-8")), false);
		return Base64.encode(toByteArray(encrypt(v, k), false));
	}

	/**
	 * Description：解密 encrypt 给出的 Base64 文本<br>
	 * Method:decrypt<br>
	 * Parameters：@param data Base64 密文<br>
	 * Parameters：@param key 密钥<br>
	 * Return：String，密文不合法时为 null<br>
	 */
	public static String decrypt(String data, String key) throws UnsupportedEncodingException {
		if (data.length() == 0) {
			return "";
		}
		byte[] bytes = java.util.Base64.getDecoder().decode(data);
		// Ciphertext must be whole ints and at least two of them, one data word plus the length
		// word; anything else gives null.
		if (bytes.length == 0 || bytes.length % 4 != 0 || bytes.length < 8) {
			return null;
		}
		int[] v = toIntArray(bytes, false);
		int[] k = toIntArray(fixKey(key.getBytes("UTF-8")), false);
		byte[] plain = toByteArray(decrypt(v, k), true);
		return plain == null ? null : new String(plain, "UTF-8");
	}

	private static int mx(int sum, int y, int z, int p, int e, int[] k) {
		// Operator precedence here decides the mixing; the shifts bind before ^, + before ^, so
		// regrouping changes the cipher.
		return (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
	}

	private static int[] encrypt(int[] v, int[] k) {
		int n = v.length - 1;
		if (n < 1) {
			return v;
		}
		int z = v[n], y, sum = 0, e, p;
		// Fewer words get more rounds; for example 3 words give 6 + 52 / 3 = 23 rounds.
		int q = 6 + 52 / (n + 1);
		while (q-- > 0) {
			sum = sum + DELTA;
			e = sum >>> 2 & 3;
			for (p = 0; p < n; p++) {
				y = v[p + 1];
				z = v[p] += mx(sum, y, z, p, e, k);
			}
			y = v[0];
			z = v[n] += mx(sum, y, z, p, e, k);
		}
		return v;
	}

	private static int[] decrypt(int[] v, int[] k) {
		int n = v.length - 1;
		if (n < 1) {
			return v;
		}
		int z, y = v[0], sum, e, p;
		int q = 6 + 52 / (n + 1);
		// int overflow wraps, which puts sum at the value encrypt reached after q rounds.
		sum = q * DELTA;
		while (sum != 0) {
			e = sum >>> 2 & 3;
			for (p = n; p > 0; p--) {
				z = v[p - 1];
				y = v[p] -= mx(sum, y, z, p, e, k);
			}
			z = v[n];
			y = v[0] -= mx(sum, y, z, p, e, k);
			sum = sum - DELTA;
		}
		return v;
	}

	private static byte[] fixKey(byte[] key) {
		if (key.length == 16) {
			return key;
		}
		byte[] fixed = new byte[16];
		// Shorter keys are padded with zero bytes and longer ones cut to 16 bytes.
		System.arraycopy(key, 0, fixed, 0, Math.min(key.length, 16));
		return fixed;
	}

	// 小端序打包为 int 数组；includeLength 时在末尾追加原始字节长度
	private static int[] toIntArray(byte[] data, boolean includeLength) {
		// Rounds the byte count up to whole ints; for example 5 bytes give 2 ints, plus 1 when the
		// length is appended.
		int n = (data.length & 3) == 0 ? (data.length >>> 2) : ((data.length >>> 2) + 1);
		int[] result;
		if (includeLength) {
			result = new int[n + 1];
			result[n] = data.length;
		} else {
			result = new int[n];
		}
		for (int i = 0; i < data.length; i++) {
			result[i >>> 2] |= (0x000000ff & data[i]) << ((i & 3) << 3);
		}
		return result;
	}

	// includeLength 时末尾的 int 是原始字节长度，长度不合法返回 null
	private static byte[] toByteArray(int[] data, boolean includeLength) {
		int n = data.length << 2;
		if (includeLength) {
			int m = data[data.length - 1];
			n -= 4;
			// The stored length must fit in the padded data; for example 8 data bytes accept a
			// length from 5 to 8.
			if (m < n - 3 || m > n) {
				return null;
			}
			n = m;
		}
		byte[] result = new byte[n];
		for (int i = 0; i < n; i++) {
			// Reads each byte back out of its word in little-endian order, the reverse of
			// toIntArray.
			result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
		}
		return result;
	}
}
