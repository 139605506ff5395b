// Stand-in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map), a map service no
// registry serves: a change of centre and/or zoom; a null centre or NaN zoom keeps the current one.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	final LatLng target;
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus current) {
		return new MapStatus(target != null ? target : current.target, Float.isNaN(zoom) ? current.zoom : zoom);
	}
}
