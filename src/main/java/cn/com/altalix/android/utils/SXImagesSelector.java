/*
 * Builds Intents for taking a photo, picking an image or recording video and starts them for a
 * result, so the caller's onActivityResult receives the outcome under the given request code.
 */
package cn.com.altalix.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 启动相机、相册、录像，结果回到 Activity.onActivityResult
 */
public class SXImagesSelector {

	/**
	 * Description：拍照，照片写到 outputUri<br>
	 */
	public static void selectFromCamera(Activity activity, Uri outputUri, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full-size photo to this Uri instead of returning it in the result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Description：KitKat 起的相册选择（文档选择器），选中的图片在结果 Intent 的 getData() 中，
	 * 由 PickImageUtils.getPath 取路径；uri 不使用<br>
	 */
	public static void selectHighVersionFromAlbum(Activity activity, Uri uri, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Description：录像，录好的视频在结果 Intent 的 getData() 中，调用方再复制到 uri；
	 * quality 四舍五入为 EXTRA_VIDEO_QUALITY（0 低、1 高），maxDuration 为毫秒<br>
	 */
	public static void selectVideoFromCamera(Activity activity, Uri uri, int requestCode, float quality,
			int maxDuration) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Math.round maps quality to 0 or 1; for example 0.4 gives 0 and 0.5 gives 1.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, Math.round(quality));
		// The limit extra is in seconds, so the milliseconds are divided by 1000 with truncation:
		// 15000 gives 15, and anything under 1000 gives 0.
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration / 1000);
		activity.startActivityForResult(intent, requestCode);
	}
}
