// Stand-in for the AMap 3D map SDK's CameraUpdate: the target, and the zoom when it changes.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	/**
	 * NaN keeps the map's current zoom.
	 */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
