/*
 * Shows a map screen in one of three modes, chosen from the launching intent: live monitoring of
 * the family's devices, a single lost-history point, or one device's last known place. In
 * monitoring mode it registers with the family-relative manager, which pushes device coordinates
 * into deviceLocationChanged. Each device gets one marker, kept in deviceMarker under its mac, and
 * tapping a marker builds an info window listing the people near that device. The map manager's
 * location callbacks move the user's own marker, and the orientation sensor rotates it. The
 * activity forwards its lifecycle calls to the MapView, and finish and onDestroy remove the
 * delegates that onCreate added.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.FamilyCache;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.FamilyRelativeManagerInterface;
import cn.galmeria.manager.LoginInterface;
import cn.galmeria.manager.LoginManager;
import cn.galmeria.manager.UmengUtil;
import cn.galmeria.map.MapManager;
import cn.galmeria.map.MapManagerInterface;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.DensityUtil;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitoringActivity extends BaseActivity implements LoginInterface, FamilyRelativeManagerInterface, LocationSource,
        AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener, MapManagerInterface , SensorEventListener {


    /**
     * Screen modes held in state; onCreate picks one from intent extras, and most callbacks act
     * only in the mode they serve.
     */
    private static final int monitorState = 0;
    private static final int lostHistoryState = 1;
    private static final int deviceLastLocation = 2;

    private MapView map;
    private AMap aMap;

    /**
     * This is the list the info-window adaptor shows. It is cleared and refilled each time a
     * window is built, so it holds only the rows of the latest window.
     */
    private List<RelativeCache> data = new ArrayList<>();
    private LinearLayout layout;
    private ListView listView;

    private List<String> devices = new ArrayList<>();
    /**
     * Holds one marker per device mac, so a repeated location for a mac moves its marker instead
     * of adding another. getMacFromMarker searches it in reverse.
     */
    private Map<String,Marker> deviceMarker = new HashMap<>();
    private Marker myLocationMarker;
    private View network;
    private DeviceAroundPoepleAdaptor adaptor;
    private SensorManager mSensorManager ;
    private Sensor mSensor;
    /**
     * Heading last applied to the own-location marker, in degrees within -180..180; changes
     * smaller than 5 degrees from it are ignored.
     */
    private float mAngle;
    /**
     * Time in ms of the last applied rotation; sensor events within 100 ms of it are dropped.
     */
    private long lastTime = 0;
    private int state = monitorState;
    /**
     * Mac of the device the screen was opened for. The camera jumps to it on its first fix, and
     * its marker is kept on top.
     */
    private String monitorDevice;
    /**
     * Stays true until the monitored device's first location arrives.
     */
    private boolean isGetLocationFirst = true;
    /**
     * Device's place in last-location mode, set by the lookup callback and by
     * shareBlePositionChange. getInfoWindow builds no window for that mode until it is set.
     */
    private LatLonRadiusModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monitoring);
        setNavigation(R.id.monitor_navigation);
        network = findViewById(R.id.monitor_network_state);

        map = (MapView) findViewById(R.id.map);

        // The MapView must get onCreate with the saved state before getMap is used; the later
        // overrides forward onResume, onPause, onSaveInstanceState and onDestroy the same way.
        map.onCreate(savedInstanceState);
        aMap = map.getMap();

        aMap.setInfoWindowAdapter(this);
        aMap.setOnInfoWindowClickListener(this);

        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(1);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setCompassEnabled(true);

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        myLocationStyle.strokeColor(Color.BLACK);
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
        myLocationStyle.strokeWidth(0.1f);
        aMap.setMyLocationStyle(myLocationStyle);
        // With this activity as the location source, the map calls activate, which places the
        // own-location marker and centers the camera on it.
        aMap.setLocationSource(this);

        // Returning true consumes the tap, so the map's default marker handling does not run. The
        // camera pans to the marker and shows the window that getInfoWindow builds.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()));
                marker.showInfoWindow();
                return true;
            }
        });

        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        Intent intent = getIntent();

        // The two flags are tested in order, so when both are set, last-location mode wins; with
        // neither, the screen stays in monitoring mode.
        boolean lostHistory = intent.getBooleanExtra("lost_history",false);

        if (lostHistory) {
            state = lostHistoryState;
        }
        if (intent.getBooleanExtra("deviceLastPosition",false)) {
            state = deviceLastLocation;
        }

        // Both coordinates default to 0 when absent; only lost-history mode uses them.
        double lat = intent.getDoubleExtra("lat",0);
        double lon = intent.getDoubleExtra("lon",0);

        // Created before the mode branch because monitoring mode centers the camera on this marker
        // straight away.
        myLocationMarker = MapManager.getInstance().createMyLocationMarker(aMap);

        // Only monitoring mode registers for device locations and login events; finish, or
        // onDestroy without finish, unregisters device locations in every mode.
        if (state == monitorState) {
            monitorDevice = intent.getStringExtra("data");
            devices.addAll(FamilyRelativeManager.getInstance().getMonitorDevices());
            FamilyRelativeManager.getInstance().addDelegate(this);
            FamilyRelativeManager.getInstance().registerDeviceLocation();
            LoginManager.getInstance().addDelegate(this);
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocationMarker.getPosition(),16f));
        } else if (state == lostHistoryState) {
            MapManager.getInstance().createLostHistory(aMap,lat,lon);
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lon),16f));
        } else if (state == deviceLastLocation) {
            FamilyRelativeManager.getInstance().addDelegate(this);
            final String mac = intent.getStringExtra("data");
            final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache)CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
            // On success the map work is posted to the main thread. There the marker is stored
            // under the mac, so later shareBlePositionChange updates can find it.
            FamilyRelativeManager.getInstance().getDeviceLastLocation(mac, new CommonCallback() {
                @Override
                public void callback(boolean success, final Object data) {
                    if (success) {

                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Setting model here lets getInfoWindow build this mode's window,
                                // which it skips while model is null.
                                model = (LatLonRadiusModel) data;
                                Marker marker = MapManager.getInstance().createDevicePoint(aMap,model.lat,model.lon,bluetoothDataCache);
                                deviceMarker.put(mac,marker);
                                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(model.lat,model.lon),16));
                            }
                        });
                    } else {
                        ToastUtil.show(getShowReason());
                    }
                }
            });
        }

        // Added in every mode, so own-location updates reach locationChanged and the marker keeps
        // following the user.
        MapManager.getInstance().addDelegate(this);

        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor reports azimuth in values[0]; listening starts in onResume and
        // stops in onStop.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_monitoring, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Location updates end as soon as the user leaves, before onDestroy runs; onDestroy skips
        // this call when isFinishing is true, so it is not repeated.
        FamilyRelativeManager.getInstance().unRegisterDeviceLocation();
        MapManager.getInstance().removeDelegate(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        map.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        map.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        map.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        map.onDestroy();
        // finish() is not called when the system destroys the screen, so the registrations end
        // here too.
        if (!isFinishing()) {
            FamilyRelativeManager.getInstance().unRegisterDeviceLocation();
        }
        MapManager.getInstance().removeDelegate(this);
        FamilyRelativeManager.getInstance().removeDelegate(this);
        LoginManager.getInstance().removeDelegate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onStop, so the marker keeps rotating while the screen is
        // only partly covered and paused.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        // The map manager runs startLoop while the screen is resumed and is switched to startOnce
        // in onStop.
        MapManager.getInstance().startLoop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSensorManager.unregisterListener(this, mSensor);
        MapManager.getInstance().startOnce();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The window is rebuilt on every show, so it reflects the manager's current list of people
        // around the device.
        if (state == monitorState) {

            UmengUtil.event("view_device_around_person");
            // A marker that is not in deviceMarker gives a null mac here.
            String mac = getMacFromMarker(marker);
            List<String> users = FamilyRelativeManager.getInstance().getDeviceAroundPeople(mac);
            data.clear();
            layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            listView = new ListView(this);
            listView.setVerticalScrollBarEnabled(false);
            // The height is 36 dp per nearby person, e.g. 3 people give 108 dp; an empty list
            // gives a window of zero height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(120),
                    DensityUtil.dp2px(36 * users.size()));
            layout.setLayoutParams(layoutParams);
            layout.addView(listView);
            listView.setBackgroundColor(Color.TRANSPARENT);

            // The adaptor holds the same list object, so the entries added below are the ones it
            // shows.
            adaptor = new DeviceAroundPoepleAdaptor(data);
            layout.setBackgroundColor(Color.TRANSPARENT);

            for (String u : users) {
                RelativeCache relativeCache = (RelativeCache)CacheContainer.getInstance().
                        getCache(u, CacheContainer.CacheType.RELATIVE_CACHE);
                // People without a cached relative entry are left out of the list.
                if (relativeCache != null) {
                    data.add(relativeCache);
                }
            }

            listView.setAdapter(adaptor);
            return layout;
        } else if (state == deviceLastLocation && model != null) {
            data.clear();
            layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            listView = new ListView(this);
            listView.setVerticalScrollBarEnabled(false);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(340),
                    DensityUtil.dp2px(36));
            layout.setLayoutParams(layoutParams);
            layout.addView(listView);
            listView.setBackgroundColor(Color.TRANSPARENT);

            adaptor = new DeviceAroundPoepleAdaptor(data);
            adaptor.setTime(model.time);
            layout.setBackgroundColor(Color.TRANSPARENT);

            RelativeCache relativeCache = (RelativeCache)CacheContainer.getInstance().
                    getCache(model.lastUser, CacheContainer.CacheType.RELATIVE_CACHE);
            if (relativeCache != null) {
                data.add(relativeCache);
            }

            listView.setAdapter(adaptor);
            return layout;
        }
        // Lost-history mode, and last-location mode before the place is known, build no custom
        // window here.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping the window toggles it between shown and hidden.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }
    }

    public void action_stop(View view) {
        // Button handler: the screen closes only when quitting the family activity succeeds, and
        // finish is posted to the main thread from the callback; a failure shows a toast with the
        // reason.
        FamilyRelativeManager.getInstance().quitFamilyActivity(new CommonCallback() {
            @Override
            public void callback(boolean success, Object data) {
                if (success) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    public void action_lost_trail(View view) {
        // Only writes a log line; no screen is opened here.
        LogWarpper.LogI("打开遗失轨迹");
    }

    @Override
    public void login(boolean loginSuccess) {

    }

    @Override
    public void networkStateChanged(boolean connected) {

        // The banner's visibility is changed on the main thread: it is hidden when connected and
        // shown otherwise.
        if (connected) {
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    network.setVisibility(View.GONE);
                }
            });
        } else {
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    network.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    @Override
    public void appInitSuccess() {

    }

    @Override
    public void familyRelativeChanged(List<RelativeCache> relativeCacheList) {

    }

    @Override
    public void familyRelativeChanged(String fid, List<RelativeCache> relativeCacheList) {

    }

    @Override
    public void familyListChanged(List<FamilyCache> familyCacheList) {

    }

    @Override
    public void deviceListChanged(List<BluetoothDataCache> bluetoothDataCacheList) {

    }

    @Override
    public void deviceLocationChanged(final String mac, final double lat, final double lon) {
        // Only monitoring mode reacts; location pushes in other modes are ignored.
        if (state == monitorState) {
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    Marker marker;
                    // The first fix for a mac creates its marker from the cached bluetooth data,
                    // and later fixes move it. Either way the info window is shown again, so its
                    // contents are rebuilt.
                    if (deviceMarker.containsKey(mac)) {
                        marker = deviceMarker.get(mac);
                        marker.setPosition(new LatLng(lat, lon));
                        marker.showInfoWindow();
                    } else {
                        BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().
                                getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                        marker = MapManager.getInstance().createDevicePoint(aMap, lat, lon, bluetoothDataCache);
                        deviceMarker.put(mac, marker);
                        marker.showInfoWindow();
                    }
                    // Only the monitored device's first fix moves the camera; later fixes leave
                    // the user's view where it is.
                    if (isGetLocationFirst && mac.equals(monitorDevice)) {
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16f));
                        isGetLocationFirst = false;
                    }

                    // Raised after every update so that markers drawn later do not cover it; this
                    // is null until that device has a marker.
                    Marker mar = deviceMarker.get(monitorDevice);
                    if (mar != null) {
                        mar.setToTop();
                    }
                }
            });
        }
    }

    @Override
    public void deviceLostWarning(String mac) {

    }

    @Override
    public void startActivity() {
    }

    @Override
    public void stopActivity() {
    }

    @Override
    public void leaveActivity(String uid) {
    }

    @Override
    public void shareBlePositionChange(final String mac, final LatLonRadiusModel position) {

        // Applies only in last-location mode, and only once the first lookup has created the
        // marker. Replacing model makes the reshown window use the new time and last user.
        if (state == deviceLastLocation) {
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    Marker marker = deviceMarker.get(mac);
                    if (marker != null) {
                        model = position;
                        marker.setPosition(new LatLng(position.lat, position.lon));
                        marker.showInfoWindow();
                    }
                }
            });
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The listener passed in is not kept. The own marker is placed from MapManager's last
        // coordinates, not from the map's own location feed.
        if (myLocationMarker == null) {
            myLocationMarker = MapManager.getInstance().createMyLocationMarker(aMap);
        } else {
            myLocationMarker.setPosition(new LatLng(MapManager.getLat(),MapManager.getLon()));
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocationMarker.getPosition(),16f));
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void locationChanged() {
        // Marker work is posted to the main thread; the marker is created on first use and moved
        // afterwards.
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                // 地图上显示自己的位置
                if (myLocationMarker == null) {
                    myLocationMarker = MapManager.getInstance().createMyLocationMarker(aMap);
                } else {
                    myLocationMarker.setPosition(new LatLng(MapManager.getLat(),MapManager.getLon()));
                }

            }
        });

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // At most one rotation every 100 ms, because the sensor is registered at the fastest rate.
        if(System.currentTimeMillis() - lastTime < 100){
            return;
        }

        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION: {
                float x = sensorEvent.values[0];
                // Screen rotation is added so the heading follows the display, then the value is
                // wrapped into -180..180: e.g. 350 + 90 = 440, 440 % 360 = 80; a heading of 300
                // with no rotation becomes 300 - 360 = -60.
                x += getScreenRotationOnPhone(this);
                x %= 360.0F;
                if (x > 180.0F)
                    x -= 360.0F;
                else if (x < -180.0F)
                    x += 360.0F;
                //判断角度是否变化
                if(Math.abs(mAngle-x) < 5.0F){
                    break;
                }
                mAngle = x;

                if (myLocationMarker != null) {
                    myLocationMarker.setRotateAngle(- mAngle);
                }
                // lastTime advances only when a rotation is applied, so skipped small changes do
                // not restart the 100 ms wait.
                lastTime = System.currentTimeMillis();
            }
            break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Linear search of deviceMarker by marker equality; returns null for markers that were not
     * made for a device, such as the own-location marker.
     */
    private String getMacFromMarker(Marker marker) {
        for(String mac : deviceMarker.keySet()) {
            Marker mar = deviceMarker.get(mac);
            if (mar.equals(marker)) {
                return mac;
            }
        }
        return null;
    }

    /**
     * Turns display rotation into degrees to add to the heading. 270 maps to -90, the same angle
     * once wrapped, and an unknown value gives 0.
     */
    public static int getScreenRotationOnPhone(Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                return 0;

            case Surface.ROTATION_90:
                return 90;

            case Surface.ROTATION_180:
                return 180;

            case Surface.ROTATION_270:
                return -90;
        }

        return 0;
    }
}
