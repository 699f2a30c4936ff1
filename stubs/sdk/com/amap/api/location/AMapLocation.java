// Stand-in for the AMap location SDK's fix: a copy of the Android fix that the device's LocationManager gave.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final AMapLocException error;

	public AMapLocation(Location location) {
		super(location);
		// A fix that Android delivered is a good fix.
		error = new AMapLocException(0);
	}

	public AMapLocException getAMapException() {
		return error;
	}
}
