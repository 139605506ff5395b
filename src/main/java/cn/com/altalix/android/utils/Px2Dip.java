/*
 * Converts dp to pixels with the screen density.
 */
package cn.com.altalix.android.utils;

import android.content.Context;

/**
 * dp 与像素的换算
 */
public class Px2Dip {

	/**
	 * Description：dp 转像素（四舍五入）<br>
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds; e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5
		// pixels.
		return (int) (dpValue * scale + 0.5f);
	}
}
