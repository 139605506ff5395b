/*
 * Reads images from a content Uri, an http or https URL, or a local path. getBitmap also writes
 * the decoded image as a JPEG into the public Pictures directory, asks the media scanner to index
 * it and sends a broadcast so listeners know a new picture was saved.
 */
package cn.com.altalix.android.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片读取与保存
 */
public class BitmapUtils {

	/** 图片保存到相册后发出的广播 */
	public static final String NOTIFICATION_DOWN_LOAD = "NOTIFICATION_DOWN_LOAD";

	/**
	 * Description：读取 Uri 指向的图片，读不到为 null<br>
	 */
	public static Bitmap decodeUriAsBitmap(Uri uri, Context context) {
		// Any failure, including a missing file, ends in null rather than an exception.
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Description：下载（http/https）或读取本地（路径或 file://）图片，保存到相册目录，
	 * 保存成功后发出 NOTIFICATION_DOWN_LOAD 广播。在工作线程调用。<br>
	 * Return：Bitmap 读到的图片，失败为 null<br>
	 */
	public static Bitmap getBitmap(String url, Context context) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				in = conn.getInputStream();
			} else if (url.startsWith("file://")) {
				in = new FileInputStream(Uri.parse(url).getPath());
			} else {
				in = new FileInputStream(url);
			}
			bitmap = BitmapFactory.decodeStream(in);
			// Data that BitmapFactory cannot decode gives null and nothing is written.
			if (bitmap == null) {
				return null;
			}

			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Named from the current time in milliseconds, so repeated saves do not overwrite each
			// other.
			File file = new File(dir, System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality 100 keeps the most detail; the file is always JPEG whatever the source
				// format was.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			// 通知相册收录新图片
			MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
			// Sent only after the file was written and the scan requested.
			context.sendBroadcast(new Intent(NOTIFICATION_DOWN_LOAD));
		} catch (Exception e) {
			// A null URL lands here too; when the failure comes after decoding, the decoded bitmap
			// is still returned although it was not saved.
			Log.error("BitmapUtils", "save image failed: " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return bitmap;
	}
}
