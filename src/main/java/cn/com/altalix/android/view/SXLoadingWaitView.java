/*
 * A dialog with no title that shows only a spinning progress bar on a transparent background, and
 * stays up when the user taps outside it.
 */
package cn.com.altalix.android.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 加载等待框：无标题的对话框，中间显示转动的进度条
 */
public class SXLoadingWaitView extends Dialog {

	public SXLoadingWaitView(Context context) {
		super(context);
		// The window feature has to be requested before setContentView; Android throws if content
		// is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
	}
}
