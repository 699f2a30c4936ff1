// Stand-in for the AMap location SDK's listener: an Android LocationListener that also receives the SDK's fixes.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
