// Stand-in for the AMap 3D map SDK's AMap: no rendering; keeps markers, circles, camera, listeners and the info window.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	/**
	 * Drawing order: the last marker is on top.
	 */
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();

	private LatLng cameraTarget;
	private float cameraZoom;

	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private Marker infoWindowMarker;
	private View infoWindow;

	private boolean myLocationEnabled = false;
	private int myLocationType;
	private MyLocationStyle myLocationStyle;
	private LocationSource locationSource;
	private boolean locationSourceActive = false;
	private Location myLocation;

	AMap() {
	}

	/**
	 * The markers on the map (nothing is drawn, so all of them count as on screen), bottom to top.
	 */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		if (!Float.isNaN(update.zoom)) {
			cameraZoom = update.zoom;
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setMyLocationType(int type) {
		myLocationType = type;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateLocationSource();
	}

	public void setLocationSource(LocationSource source) {
		if (locationSourceActive) {
			locationSourceActive = false;
			locationSource.deactivate();
		}
		locationSource = source;
		updateLocationSource();
	}

	/**
	 * With my-location on and a source set, the source is activated once the map has loaded, i.e.
	 * after the main thread's current work, as the SDK does; turning my-location off deactivates it.
	 */
	private void updateLocationSource() {
		if (myLocationEnabled && locationSource != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (myLocationEnabled && locationSource != null && !locationSourceActive) {
						locationSourceActive = true;
						locationSource.activate(new LocationSource.OnLocationChangedListener() {
							@Override
							public void onLocationChanged(Location location) {
								myLocation = location;
							}
						});
					}
				}
			});
		} else if (locationSourceActive) {
			locationSourceActive = false;
			locationSource.deactivate();
		}
	}

	void destroy() {
		setMyLocationEnabled(false);
	}

	// Marker's calls land here: the map shows one info window at a time and orders its markers.

	/**
	 * The window is the adapter's view (getInfoWindow, else getInfoContents); a tap on it goes to
	 * the info-window click listener.
	 */
	public void showInfoWindow(final Marker marker) {
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (infoWindowClickListener != null) {
						infoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
		}
		infoWindowMarker = marker;
		infoWindow = view;
	}

	public void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			infoWindow = null;
		}
	}

	public boolean isInfoWindowShown(Marker marker) {
		return infoWindowMarker == marker;
	}

	public void setToTop(Marker marker) {
		if (markers.remove(marker)) {
			markers.add(marker);
		}
	}
}
