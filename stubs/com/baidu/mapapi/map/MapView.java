// Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map), a map service no registry
// serves: a plain view that draws its BaiduMap's markers on a blank ground, placed by Web Mercator
// around the map's centre at its zoom level.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

	private final BaiduMap map = new BaiduMap(this);
	private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean zoomControlsShown = true;
	private boolean scaleControlShown = true;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControlsShown = show;
		invalidate();
	}

	public void showScaleControl(boolean show) {
		scaleControlShown = show;
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.clear();
	}

	/** Pixels across the whole world at the current zoom (256 at zoom 0). */
	private double worldSize() {
		return 256 * Math.pow(2, map.getMapStatus().zoom);
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	PointF toScreen(LatLng point) {
		LatLng centre = map.getMapStatus().target;
		double size = worldSize();
		double dx = (point.longitude - centre.longitude) / 360 * size;
		double dy = (mercatorY(point.latitude) - mercatorY(centre.latitude)) * size;
		return new PointF((float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + dy));
	}

	/** A tap on the "+" or "-" drawn at the bottom right zooms in or out by one level. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!zoomControlsShown || event.getX() < getWidth() - 80 || event.getY() < getHeight() - 140) {
			return super.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float zoom = map.getMapStatus().zoom + (event.getY() < getHeight() - 70 ? 1 : -1);
			map.setMapStatus(MapStatusUpdateFactory.zoomTo(Math.max(3, Math.min(21, zoom))));
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
		for (Overlay overlay : map.getOverlays()) {
			overlay.draw(canvas, this);
		}
		if (scaleControlShown) {
			// A bar of 100 px with the metres it spans at the centre's latitude.
			double metres = 100 * 40075016.686 * Math.cos(Math.toRadians(map.getMapStatus().target.latitude)) / worldSize();
			float y = getHeight() - 20;
			scalePaint.setColor(Color.BLACK);
			scalePaint.setStrokeWidth(3);
			scalePaint.setTextSize(24);
			canvas.drawLine(20, y, 120, y, scalePaint);
			canvas.drawText(Math.round(metres) + " m", 20, y - 8, scalePaint);
		}
		if (zoomControlsShown) {
			scalePaint.setColor(Color.DKGRAY);
			scalePaint.setTextSize(48);
			canvas.drawText("+", getWidth() - 60, getHeight() - 80, scalePaint);
			canvas.drawText("\u2212", getWidth() - 60, getHeight() - 20, scalePaint);
		}
	}
}
