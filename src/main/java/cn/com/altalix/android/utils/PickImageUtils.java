/*
 * Maps a Uri from a picker or document chooser to a local file path. Document Uris are resolved by
 * authority: external storage ids are joined to the storage root, download ids are looked up in
 * public downloads, and media ids in the image, video or audio table. Plain content Uris are
 * queried directly, and file Uris return their path.
 */
package cn.com.altalix.android.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 从相册等选择结果的 Uri 取得文件路径（KitKat 起的文档 Uri 也可）
 */
public class PickImageUtils {

	/**
	 * Description：Uri 对应的本地文件路径，取不到为 null<br>
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			// Only the primary volume is handled; ids on other volumes reach the final null.
			if ("com.android.externalstorage.documents".equals(authority)) {
				// primary:DCIM/xxx.jpg
				String[] split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				// A "raw:" id already holds the file path after the four-character prefix.
				if (docId.startsWith("raw:")) {
					return docId.substring(4);
				}
				try {
					// Non-numeric ids make parseLong throw and return null.
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// image:123
				String[] split = docId.split(":");
				Uri contentUri = null;
				// The type before the colon picks the media table; any other type leaves
				// contentUri null.
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri == null || split.length < 2) {
					return null;
				}
				return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
			return null;
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * Reads the DATA column of the first row; no row, a missing column or any query error gives
	 * null, and the cursor is always closed.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String column = MediaStore.MediaColumns.DATA;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(column));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
