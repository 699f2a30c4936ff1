// Stand-in for the AMap search SDK's GeocodeSearch: hands reverse geocoding on to Android's Geocoder.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {
	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}

	/**
	 * Result codes: 0 is success (as this SDK version reports it); the Geocoder failing to answer
	 * (no service, no network, or a point out of range) is an error.
	 */
	private static final int CODE_SUCCESS = 0;
	private static final int CODE_ERROR = 1;

	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		geocoder = new Geocoder(context);
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Looks the point up on a background thread and answers the listener on the main thread, with
	 * a null address when the Geocoder knows no place there.
	 */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RegeocodeAddress address = null;
				int code = CODE_SUCCESS;
				try {
					LatLonPoint point = query.getPoint();
					List<Address> found = geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						address = toRegeocodeAddress(found.get(0));
					}
				} catch (IOException e) {
					code = CODE_ERROR;
				} catch (IllegalArgumentException e) {
					code = CODE_ERROR;
				}
				final RegeocodeResult result = new RegeocodeResult(query, address);
				final int rCode = code;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onRegeocodeSearched(result, rCode);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The formatted address is Android's address lines joined; province and city are its admin
	 * area and locality.
	 */
	private static RegeocodeAddress toRegeocodeAddress(Address address) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			text.append(address.getAddressLine(i));
		}
		return new RegeocodeAddress(text.toString(), address.getAdminArea(), address.getLocality());
	}
}
