// Stand-in for the Baidu map SDK's Marker (com.baidu.mapapi.map), a map service no registry
// serves: a picture at a point, as its MarkerOptions were when it was added.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	private final LatLng position;
	private final BitmapDescriptor icon;

	Marker(LatLng position, BitmapDescriptor icon) {
		this.position = position;
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (position == null || icon == null) {
			return;
		}
		// The picture stands on the point: its bottom centre is the position.
		PointF p = mapView.toScreen(position);
		Bitmap bitmap = icon.getBitmap();
		canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), null);
	}
}
