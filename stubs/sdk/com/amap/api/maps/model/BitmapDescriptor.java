// Stand-in for the AMap 3D map SDK's BitmapDescriptor: keeps the view or drawable resource an icon is made from; nothing is drawn.
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptor {
	private final View view;
	private final int resourceId;

	BitmapDescriptor(View view, int resourceId) {
		this.view = view;
		this.resourceId = resourceId;
	}
}
