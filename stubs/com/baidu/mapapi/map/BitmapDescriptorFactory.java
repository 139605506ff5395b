// Stand-in for the Baidu map SDK's BitmapDescriptorFactory (com.baidu.mapapi.map), a map service no
// registry serves.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	/** Keeps its own copy, so the caller may recycle the bitmap it passed. */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false));
	}
}
