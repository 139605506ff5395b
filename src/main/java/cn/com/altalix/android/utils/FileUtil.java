/*
 * Static helpers for deleting files or whole directory trees, checking existence, and getting a
 * directory under external storage that is created if absent.
 */
package cn.com.altalix.android.utils;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import cn.com.altalix.android.SXBaseApplication;

/**
 * 文件操作工具
 */
public class FileUtil {

	/**
	 * Description：删除文件<br>
	 * Return：boolean 是否删除<br>
	 */
	public static boolean delete(String path) {
		if (path == null) {
			return false;
		}
		return new File(path).delete();
	}

	/**
	 * Description：删除目录及其中的全部内容<br>
	 * Return：boolean 是否删除<br>
	 */
	public static boolean deleteDirectory(String path) {
		if (path == null) {
			return false;
		}
		return deleteFile(new File(path));
	}

	/**
	 * Deletes children first, since File.delete only removes empty directories; listFiles is null
	 * for plain files, which skips the loop.
	 */
	private static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// Failures among children are ignored, so the result only says whether this top entry was
		// removed, which fails if any child remained.
		return file.delete();
	}

	/**
	 * Description：文件或目录是否存在，null 或 "" 为 false<br>
	 */
	public static boolean isExists(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		return new File(path).exists();
	}

	/**
	 * Description：外部存储上的目录（应用的外部文件目录，取不到时为外部存储根目录），不存在则创建<br>
	 * Parameters：@param dirName 目录名<br>
	 * Return：String 以 "/" 结尾的目录路径<br>
	 */
	public static String getExternalStoragePath(String dirName) {
		File base = null;
		Application app = SXBaseApplication.getSharedInstance();
		// Prefers the app-specific external directory; without an Application or external storage
		// it uses the storage root.
		if (app != null) {
			base = app.getExternalFilesDir(null);
		}
		if (base == null) {
			base = Environment.getExternalStorageDirectory();
		}
		File dir = new File(base, dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The trailing slash lets callers append a file name directly.
		return dir.getAbsolutePath() + "/";
	}
}
