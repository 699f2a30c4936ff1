// Stand-in for the AMap 3D map SDK's Marker: a point on its AMap with an icon and an info window; nothing is drawn.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
	private final AMap map;
	private LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private final boolean flat;
	private float rotateAngle = 0;

	/**
	 * Made by AMap.addMarker.
	 */
	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		flat = options.flat;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setRotateAngle(float angle) {
		rotateAngle = angle;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.isInfoWindowShown(this);
	}

	public void setToTop() {
		map.setToTop(this);
	}
}
