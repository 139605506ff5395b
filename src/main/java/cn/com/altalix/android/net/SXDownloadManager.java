/*
 * Downloads a URL into the external storage root, naming the file after the last path segment, and
 * moves a ProgressDialog as bytes arrive. A non-200 status throws; streams and the connection are
 * closed on every path.
 */
package cn.com.altalix.android.net;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载
 */
public class SXDownloadManager {

	/**
	 * 下载文件到外部存储，下载过程中更新进度框
	 * 
	 * @param url
	 *            文件地址
	 * @param pd
	 *            进度框，最大值为文件长度，进度为已下载的长度
	 * @return 下载的文件
	 */
	public static File getFileFromServer(String url, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Waits up to 5 seconds to connect and 15 seconds between reads.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(15000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("download failed: " + conn.getResponseCode());
			}
			// getContentLength is -1 when the server sends no length, and the dialog's maximum is
			// set to that value.
			pd.setMax(conn.getContentLength());
			String name = new File(new URL(url).getPath()).getName();
			// A path ending in '/' gives an empty name, which falls back to a fixed file name; an
			// existing file of the same name is overwritten.
			File file = new File(Environment.getExternalStorageDirectory(), name.length() > 0 ? name : "update.apk");
			InputStream is = new BufferedInputStream(conn.getInputStream());
			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				int total = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// Progress is the running total of bytes written, in the same unit as the
					// maximum.
					pd.setProgress(total);
				}
			} finally {
				fos.close();
				is.close();
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}
}
