// Stand-in for the Baidu map SDK's ReverseGeoCodeResult (com.baidu.mapapi.search.geocode), a
// geocoding service no registry serves: the places found at a point.
package com.baidu.mapapi.search.geocode;

import java.util.List;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	private final List<PoiInfo> poiList;

	ReverseGeoCodeResult(List<PoiInfo> poiList) {
		this.poiList = poiList;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
