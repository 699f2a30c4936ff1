/*
 * Wraps the AMap location proxy to get the device position and hand each accepted fix to
 * TXFLService. start lazily builds one proxy with GPS enabled and one listener, then requests
 * "lbs" updates no more often than every 15 minutes or 1000 m. Each error-free fix is stored in
 * static fields, read through the static getters, and then forwarded. The static once flag chosen
 * by startOnce or startLoop decides whether the first good fix also unregisters the listener.
 */
package cn.galmeria.map;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import cn.galmeria.bizservice.TXFLService;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

public class MapGPS {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static MapGPS impl = null;

	/**
	 * Last accepted fix, shared by every caller through the static getters; stays 0 until the
	 * first successful update.
	 */
	private static double lat = 0;
	private static double lon = 0;
	private static double radius = 0;
	/**
	 * Read by the listener when each fix arrives, so switching mode takes effect on the next fix.
	 */
	private static boolean once = false;

	/**
	 * 1000 * 60 * 15 = 900000 ms, i.e. 15 minutes, passed with locChangedDistence as the minimum
	 * time and distance between updates.
	 */
	private int locChangedTime = 1000 * 60 * 15;// 定位变化时间
	private int locChangedDistence = 1000;// 定位变化距离
	private LocationManagerProxy locationManagerProxy;
	private AMapLocationListener aMapLocationListener;

	public static MapGPS getInstance() {
		if (impl == null) {
			impl = new MapGPS();
		}
		return impl;
	}

	private MapGPS() {

	}

	public void startOnce() {
		// Unregisters any running request first so the new request starts from a single
		// registration in the new mode.
		stop();
		once = true;
		start();
	}

	public void startLoop() {
		stop();
		once = false;
		start();
	}

	public void start() {
		Log.i("gps map", "start gps");
		// Proxy and listener are built once and reused by later starts; stop only unregisters
		// them.
		if (locationManagerProxy == null) {
			locationManagerProxy = LocationManagerProxy.getInstance(TXFLService.getInstance().getBaseContext());
			locationManagerProxy.setGpsEnable(true);
		}
		if (aMapLocationListener == null) {
			aMapLocationListener = new AMapLocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}

				@Override
				public void onLocationChanged(Location location) {
				}

				@Override
				public void onLocationChanged(AMapLocation aMapLocation) {
					// Only fixes with error code 0 are taken; any other fix is ignored, which also
					// keeps a once-mode request alive until a good fix comes.
					if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
						double curLat = aMapLocation.getLatitude();
						double curLon = aMapLocation.getLongitude();
						float r = aMapLocation.getAccuracy();
						lat = curLat;
						lon = curLon;
						radius = r;
						Log.i("map", "gps update .... " + lat + "," + lon);
						// Fields are set before forwarding, so the getters already return this fix
						// while the service handles it.
						TXFLService.getInstance().sendGPSLocation(lat, lon, radius);

						// In once mode the first good fix ends updates; a later start reuses the
						// same listener object.
						if (once) {
							stop();
						}
					}
				}
			};
		}
		locationManagerProxy.requestLocationData("lbs", locChangedTime, locChangedDistence,
				aMapLocationListener);
	}

	public void stop() {
		// Before the first start there is nothing registered, so this does nothing.
		if (locationManagerProxy != null && aMapLocationListener != null) {
			locationManagerProxy.removeUpdates(aMapLocationListener);
		}
	}

	public static double getLat() {
		return lat;
	}

	public static double getLon() {
		return lon;
	}

	public static double getRadius() {
		return radius;
	}

}
