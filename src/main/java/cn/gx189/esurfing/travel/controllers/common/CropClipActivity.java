/*
 * Loads the image file named by the "url" extra into a crop view, scaled with the screen width as
 * both bounds. Tapping next clips the visible area, saves it to a fixed temp file and returns that
 * file's path as the result. A missing or empty path, a nonexistent file or a failed decode shows
 * a toast and leaves the crop view without an image.
 */
package cn.gx189.esurfing.travel.controllers.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.com.altalix.android.controller.SXBaseActivity;
import cn.com.altalix.android.utils.NameToast;
import cn.com.altalix.android.utils.SXUtil;
import cn.gx189.esurfing.travel.R;
import cn.gx189.esurfing.travel.view.cropclip.ClipImageLayout;
import cn.gx189.esurfing.travel.view.cropclip.ImageTools;

import java.io.File;

public class CropClipActivity extends SXBaseActivity {
	/**
	 * Fixed output location; every crop writes to the same file.
	 */
	private static final String IMAGE_COVER_FILE_LOCATION = "file:///sdcard/tempcover.jpg";// temp
																							// file
	private Uri imageCover = Uri.parse(IMAGE_COVER_FILE_LOCATION);

	private ClipImageLayout clipImageLayout;
	private Button bt_next;

	@Override
	protected void initApplicationView() {
		setContentView(R.layout.activity_common_clip);
		super.initApplicationView();
		pushActivityToStack(this);

		clipImageLayout = (ClipImageLayout) findViewById(R.id.clipimage);
		bt_next = (Button) findViewById(R.id.bt_next);
	}

	@Override
	protected void setupApplicationSkin() {

	}

	@Override
	protected void initApplicationData() {
		setTitle("移动和剪裁");
		String url = getIntent().getStringExtra("url");
		// TextUtils.isEmpty is true for null as well as "", so a File is only built from a
		// non-empty path.
		if (TextUtils.isEmpty(url) || !new File(url).exists()) {
			NameToast.show(mContext, "图片加载失败");
		} else {
			// Both bounds are the screen width, e.g. 1080 by 1080 on a 1080 px wide screen.
			Bitmap bitmap = ImageTools.convertToBitmap(url,
					SXUtil.getScreenWidth(), SXUtil.getScreenWidth());
			if (bitmap == null) {
				NameToast.show(mContext, "图片加载失败");
			} else {
				clipImageLayout.setBitmap(bitmap);
			}
		}
	}

	@Override
	protected void initApplicationListenner() {
		// Clicks go to this activity's onClick, which switches on the view id.
		bt_next.setOnClickListener(this);
	}

	@Override
	protected void handlerHandleMessage(Message msg) {
		super.handlerHandleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bt_next:
			// Clips whatever area of the image is visible in the crop frame.
			Bitmap bitmap = clipImageLayout.clip();
			ImageTools.savePhotoToSDCard(bitmap, imageCover.getPath());
			Intent intent = new Intent();
			intent.putExtra("path", imageCover.getPath());
			// The caller reads the cropped image from the "path" extra.
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
