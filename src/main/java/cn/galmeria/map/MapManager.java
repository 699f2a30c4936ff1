/*
 * Keeps the last position given to setLocation and tells weakly held delegates that it changed.
 * Turns coordinates into addresses through AMap reverse geocoding. Requests for the same point,
 * within a small tolerance, share one query. Only one query runs at a time, and the rest wait in a
 * map until the search listener picks them up. It also builds AMap markers and circles whose icons
 * are rendered from Android views.
 */
package cn.galmeria.map;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galmeria.antilost.R;
import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.ChildCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.Manager;
import cn.galmeria.manager.biz.BizProxy;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.DensityUtil;
import cn.galmeria.ui.UIApplication;

import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class MapManager extends Manager {
	private static MapManager inst;

	public static MapManager getInstance() {
		if (inst == null) {
			inst = new MapManager();
		}
		return inst;
	}

	/**
	 * Stores the new position in the static fields, then notifies delegates, so each
	 * locationChanged handler already sees the new values through the getters.
	 */
	public void setLocation(double lati, double loni, double ridus) {
		lat = lati;
		lon = loni;
		radius = ridus;
		sendLocationChangedInterface();
	}

	/**
	 * Static, so the getters and createMyLocationMarker see the last setLocation values; 0 until
	 * it is first called.
	 */
	private static double lat = 0;// 纬度
	private static double lon = 0;// 经度
	private static double radius = 0;// 半径
	private int locChangedTime = 1000 * 60 * 15;// 定位变化时间
	private int locChangedDistence = 1000;// 定位变化距离
	private LocationManagerProxy locationManagerProxy;
	private AMapLocationListener aMapLocationListener;
	private Timer locChangedTimer;
	private ScanState scanState = ScanState.NONE;

	public void startLoop() {
		BizProxy.gpsNormal(true);
	}

	public void startOnce() {
		BizProxy.gpsNormal(false);
	}

	public void start() {
	}

	public void stop() {
	}

	/**
	 * Pending points mapped to every callback waiting on them; created with the search object on
	 * the first getAddress call.
	 */
	private Map<LatLonRadius, List<CommonCallback>> geocodeSearchMap;
	/**
	 * Point whose query is in flight; null means no query is running and the next new point may
	 * start one.
	 */
	private LatLonRadius current;
	private GeocodeSearch geocodeSearch;

	public void getAddress(final double dlat, final double dlon, final float radius, final CommonCallback callback) {
		// Points within 0.001 degrees of (0, 0) on both axes are dropped without any callback,
		// e.g. (0.0005, -0.0002).
		if (Math.abs(dlat) < 0.001 && Math.abs(dlon) < 0.001) {
			return;
		}
		LogWarpper.LogI("查询地址：" + dlat + "," + dlon + "," + radius);
		// Both the queue and current are changed here and in the search listener.
		ThreadDispatch.asyncMainThread(new Runnable() {
			@Override
			public void run() {
				if (geocodeSearchMap == null) {
					geocodeSearchMap = new HashMap<MapManager.LatLonRadius, List<CommonCallback>>();
					geocodeSearch = new GeocodeSearch(UIApplication.getContext());
					geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
						@Override
						public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
						}

						@Override
						public void onRegeocodeSearched(RegeocodeResult arg0, int arg1) {
							// Every callback queued under current gets the same outcome: success
							// with the address, or failure with null when the status is not 0 or
							// no address came back.
							if (arg1 == 0 && arg0 != null) {
								if (arg0.getRegeocodeAddress() != null) {
									for (CommonCallback callback : geocodeSearchMap.get(current)) {
										callback(callback, true, arg0.getRegeocodeAddress());
									}
								} else {
									for (CommonCallback callback : geocodeSearchMap.get(current)) {
										callback(callback, false, null);
									}
								}
							} else {
								for (CommonCallback callback : geocodeSearchMap.get(current)) {
									callback(callback, false, null);
								}
							}
							// The finished point leaves the queue before the next one is chosen,
							// so it cannot be picked again.
							geocodeSearchMap.remove(current);
							if (geocodeSearchMap.isEmpty()) {
								current = null;
							} else {
								// 继续查询下一个等待中的位置
								Iterator<LatLonRadius> it = geocodeSearchMap.keySet().iterator();
								while (it.hasNext()) {
									LatLonRadius node = it.next();
									current = node;
									RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(current.lat, current.lon), current.r,
											"autonavi");
									geocodeSearch.getFromLocationAsyn(query);
									break;
								}
							}
						}
					});
				}

				LatLonRadius node = new LatLonRadius(dlat, dlon, radius);
				boolean search = false;
				List<CommonCallback> callbacks = null;
				// Keys are found by scanning with equals, because LatLonRadius does not override
				// hashCode and a get with a fresh equal instance would miss. Removal by current
				// works since current is the stored key object itself.
				for (LatLonRadius eachNode : geocodeSearchMap.keySet()) {
					if (eachNode.equals(node)) {
						callbacks = geocodeSearchMap.get(eachNode);
						break;
					}
				}
				if (callbacks != null) {
					callbacks.add(callback);
				} else {
					callbacks = new ArrayList<CommonCallback>();
					search = true;
					callbacks.add(callback);
					geocodeSearchMap.put(node, callbacks);
				}

				// A new point starts a query only when none is in flight; otherwise it waits in
				// the map until the listener takes it.
				if (search && current == null) {
					current = node;
					RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(dlat, dlon), radius, "autonavi");
					geocodeSearch.getFromLocationAsyn(query);
				}
			}
		});
	}

	public Marker createBabyPoint(AMap aMap, ChildCache baby) {
		double mylat = 39.915030;
		double mylon = 116.407525;
		MarkerOptions ops = new MarkerOptions();
		ops.position(new LatLng(mylat, mylon));
		ops.title("hello");
		ops.snippet("world");

		// Title and snippet are fixed texts; the icon comes from the child's head drawable.
		setBabyMarker(ops, baby);

		return aMap.addMarker(ops);
	}

	public Marker createDevicePoint(AMap aMap, double dlat, double dlon, BluetoothDataCache node) {
		MarkerOptions ops = new MarkerOptions();
		ops.position(new LatLng(dlat, dlon));
		ops.title("hello");
		ops.snippet("world");

		// This overload picks the device_point layout for a Bluetooth device.
		setBabyMarker(ops, node);

		return aMap.addMarker(ops);
	}

	public Marker createLostHistory(AMap aMap, double dlat, double dlon) {
		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(dlat, dlon));
		LinearLayout baby = new LinearLayout(UIApplication.getContext());
		ImageView image = new ImageView(UIApplication.getContext());
		image.setImageResource(R.drawable.lost_history_point);
		// Icon is a 52 by 71 dp image rendered into a bitmap by fromView.
		baby.addView(image, DensityUtil.dp2px(52), DensityUtil.dp2px(71));

		options.icon(BitmapDescriptorFactory.fromView(baby));

		return aMap.addMarker(options);
	}

	public Marker createMyLocationMarker(AMap aMap) {
		Marker s = null;
		MarkerOptions options = new MarkerOptions();
		LinearLayout baby = new LinearLayout(UIApplication.getContext());
		ImageView image = new ImageView(UIApplication.getContext());
		image.setImageResource(R.drawable.location_marker);
		baby.addView(image, DensityUtil.dp2px(30), DensityUtil.dp2px(30));

		options.icon(BitmapDescriptorFactory.fromView(baby));
		// Anchor 0.5, 0.5 centres the 30 dp icon on the position instead of its bottom edge.
		options.anchor(0.5f, 0.5f).setFlat(true);
		// Uses the static position from setLocation, so before any call the marker sits at (0, 0).
		options.position(new LatLng(lat, lon));
		s = aMap.addMarker(options);
		// Raised above other markers so the device's own location is not hidden.
		s.setToTop();
		return s;
	}

	public Marker createTrackPoint(AMap aMap, double dlat, double dlon, int speed) {
		MarkerOptions ops = new MarkerOptions();
		ops.position(new LatLng(dlat, dlon));
		// The speed becomes the alpha of the icon colour.
		setTrackByLevel(ops, speed);
		return aMap.addMarker(ops);
	}

	public Circle createRange(AMap aMap, double dlat, double dlon, float radius) {
		// Fill is blue at alpha 100 of 255; the outline is near-black at alpha 50 and 2 px wide.
		return aMap.addCircle(new CircleOptions().center(new LatLng(dlat, dlon)).radius(radius)
				.strokeColor(Color.argb(50, 1, 1, 1)).fillColor(Color.argb(100, 0, 0, 255)).strokeWidth(2));
	}

	/**
	 * Queue key for a geocode request; equality is approximate so nearby repeats share one query.
	 */
	private class LatLonRadius {
		public double lat;
		public double lon;
		public float r;

		public LatLonRadius(double lat, double lon, float r) {
			super();
			this.lat = lat;
			this.lon = lon;
			this.r = r;
		}

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o != null && o instanceof LatLonRadius) {
				LatLonRadius node = (LatLonRadius) o;
				// Example: (30.000001, 120, 50) equals (30.000005, 120, 50) because the latitude
				// gap 0.000004 is below 0.00001; a radius gap of 0.001 would make them differ.
				if (Math.abs(this.lat - node.lat) < 0.00001 && Math.abs(this.lon - node.lon) < 0.00001 && Math.abs(this.r - node.r) < 0.0001) {
					result = true;
				}
			}
			return result;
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

	private enum ScanState {
		LOOP, ONCE, NONE
	}

	private void setTrackByLevel(MarkerOptions ops, int level) {
		// Example: level 128 gives 0x800000FF, about half-transparent blue; Color.argb takes its
		// parts in 0 to 255, so level should stay in that range.
		int color = Color.argb(level, 0, 0, 255);
		TrackView baby = new TrackView(UIApplication.getContext(), color);
		RelativeLayout panel = new RelativeLayout(UIApplication.getContext());
		panel.addView(baby, DensityUtil.dp2px(15), DensityUtil.dp2px(15));
		ops.icon(BitmapDescriptorFactory.fromView(panel));
		// Only logs the click.
		baby.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogWarpper.LogD("点击轨迹");

			};
		});
	}

	private void setBabyMarker(MarkerOptions ops, ChildCache baby) {
		LinearLayout parent = new LinearLayout(UIApplication.getContext());
		ImageView image = new ImageView(UIApplication.getContext());
		// Head drawable is shown at 25 by 25 dp.
		image.setImageDrawable(baby.getHeadDrawable());
		parent.addView(image, DensityUtil.dp2px(25), DensityUtil.dp2px(25));

		ops.icon(BitmapDescriptorFactory.fromView(parent));
	}

	private void setBabyMarker(MarkerOptions ops, BluetoothDataCache node) {
		// Inflated with no parent, then rendered to a bitmap by fromView.
		View layout = UIApplication.getLayoutInflater().inflate(R.layout.device_point, null);
		ImageView head = (ImageView) layout.findViewById(R.id.device_point_img);
		head.setImageDrawable(node.getHeadDrawable());
		ops.icon(BitmapDescriptorFactory.fromView(layout));
	}

	private void sendLocationChangedInterface() {
		// Skips references that are null, cleared by the garbage collector, or whose object does
		// not implement MapManagerInterface.
		for (WeakReference<Object> reference : delegates) {
			if (reference != null && reference.get() != null && reference.get() instanceof MapManagerInterface) {
				MapManagerInterface delegate = (MapManagerInterface) reference.get();
				delegate.locationChanged();
			}
		}
	}

	private MapManager() {
	}
}
