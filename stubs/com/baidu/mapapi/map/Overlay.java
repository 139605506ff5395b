// Stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi.map), a map service no registry
// serves: something added to a BaiduMap.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {

	abstract void draw(Canvas canvas, MapView mapView);
}
