package cn.gx189.esurfing.travel.view.cropclip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads and saves the photos picked for avatars, covers and topics.
 */
public class ImageTools {

	/**
	 * Decodes the photo at path, shrunk to fit within width x height; null when it can't be read.
	 */
	public static Bitmap convertToBitmap(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		float scale = Math.max((float) opts.outWidth / width, (float) opts.outHeight / height);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (opts.inSampleSize * 2 <= scale) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null || scale <= 1) {
			return bitmap;
		}
		int w = Math.max(1, Math.round(opts.outWidth / scale));
		int h = Math.max(1, Math.round(opts.outHeight / scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * Writes the bitmap as a JPEG file at path, making its folder when missing.
	 */
	public static void savePhotoToSDCard(Bitmap photoBitmap, String path) {
		File photoFile = new File(path);
		if (photoFile.getParentFile() != null) {
			photoFile.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(photoFile);
			photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			photoFile.delete();
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The photo file at url as a bitmap, or null when it can't be read.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(url);
			return BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
