// Stand-in for the Baidu map SDK's OverlayOptions (com.baidu.mapapi.map), a map service no registry
// serves: what addOverlay takes.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay createOverlay();
}
