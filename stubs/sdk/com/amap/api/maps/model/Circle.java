// Stand-in for the AMap 3D map SDK's Circle: a centre and radius in metres on its AMap; nothing is drawn.
package com.amap.api.maps.model;

public final class Circle {
	private LatLng center;
	private double radius;
	private final int strokeColor;
	private final int fillColor;
	private final float strokeWidth;

	/**
	 * Made by AMap.addCircle.
	 */
	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
		strokeWidth = options.strokeWidth;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}
}
