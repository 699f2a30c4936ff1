// Stand-in for the AMap location SDK's LocationManagerProxy: hands requests on to Android's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
	/**
	 * The SDK's name for its network ("lbs") positioning; here it is Android's network provider.
	 */
	private static final String AMAP_NETWORK = "lbs";

	private final LocationManager locationManager;
	private boolean gpsEnable = false;
	private final Map<AMapLocationListener, List<LocationListener>> requests = new HashMap<AMapLocationListener, List<LocationListener>>();

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * With GPS enabled, "lbs" requests take GPS fixes as well as network ones.
	 */
	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public synchronized void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		removeUpdates(listener);
		List<String> providers = new ArrayList<String>();
		if (AMAP_NETWORK.equals(provider)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
			if (gpsEnable) {
				providers.add(LocationManager.GPS_PROVIDER);
			}
		} else {
			providers.add(provider);
		}
		// Android keeps one request per listener object, so each provider gets its own forwarder.
		List<LocationListener> forwards = new ArrayList<LocationListener>();
		for (String each : providers) {
			LocationListener forward = forward(listener);
			locationManager.requestLocationUpdates(each, minTime, minDistance, forward, Looper.getMainLooper());
			forwards.add(forward);
		}
		requests.put(listener, forwards);
	}

	public synchronized void removeUpdates(AMapLocationListener listener) {
		List<LocationListener> forwards = requests.remove(listener);
		if (forwards != null) {
			for (LocationListener forward : forwards) {
				locationManager.removeUpdates(forward);
			}
		}
	}

	/**
	 * Android's fixes reach the listener as AMap fixes; status and provider changes pass through.
	 */
	private static LocationListener forward(final AMapLocationListener listener) {
		return new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
	}
}
