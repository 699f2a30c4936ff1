// Stand-in for the AMap 3D map SDK's BitmapDescriptorFactory: makes icons from a view or a drawable resource.
package com.amap.api.maps.model;

import android.view.View;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor(view, 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}
}
