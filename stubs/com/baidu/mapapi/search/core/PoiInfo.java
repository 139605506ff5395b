// Stand-in for the Baidu map SDK's PoiInfo (com.baidu.mapapi.search.core), a geocoding service no
// registry serves: a named place.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

	public String name;
	public String address;
	public LatLng location;
}
