/*
 * Compresses and decompresses byte arrays in the zlib format with java.util.zip, pulling the
 * output through a 1024-byte buffer into a growing stream. Each call creates and ends its own
 * Deflater or Inflater, so the static methods share no state.
 */
package cn.com.altalix.android.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib 压缩与解压（java.util.zip，带 zlib 头）
 */
public class ZLibUtil {

	/**
	 * Description：压缩<br>
	 * Method:compress<br>
	 * Parameters：@param data 原始数据<br>
	 * Return：byte[] zlib 数据<br>
	 */
	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		// This size is only a starting capacity: 1000 input bytes start a 516-byte buffer, which
		// grows if the output turns out larger.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
		byte[] buf = new byte[1024];
		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			out.write(buf, 0, n);
		}
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Description：解压<br>
	 * Method:decompress<br>
	 * Parameters：@param data zlib 数据<br>
	 * Return：byte[] 原始数据；数据不完整或不是 zlib 格式时抛出 IllegalArgumentException<br>
	 */
	public static byte[] decompress(byte[] data) {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
		byte[] buf = new byte[1024];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Getting zero bytes while more input is needed means the stream ended early, and
				// no dictionary is ever set here, so both cases throw instead of looping forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("incomplete zlib data");
				}
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IllegalArgumentException(e);
		} finally {
			// end() frees the inflater's native memory even when decoding throws.
			inflater.end();
		}
		return out.toByteArray();
	}
}
