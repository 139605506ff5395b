// Stand-in for the Baidu map SDK's GeoCoder (com.baidu.mapapi.search.geocode), a geocoding service
// no registry serves: a reverse lookup answers one place at the point asked, named by its
// coordinates, on the main thread.
package com.baidu.mapapi.search.geocode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (option.location == null) {
			return false;
		}
		PoiInfo poi = new PoiInfo();
		poi.location = option.location;
		poi.address = "";
		poi.name = String.format(Locale.US, "%.6f,%.6f", option.location.latitude, option.location.longitude);
		List<PoiInfo> poiList = new ArrayList<PoiInfo>();
		poiList.add(poi);
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(poiList);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
