/*
 * Shows where a device, identified by the MAC in the intent's data extra, has been reported, as a
 * history list and a map marker with a radius circle. On creation it fetches the report trace,
 * appends the entries on the main thread and centres the map on the first one. Tapping a row moves
 * the marker and circle to that entry. The right button reports the device as found by the current
 * user and closes the screen, and the map view receives the activity's lifecycle calls.
 */
package cn.galmeria.antilost;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.galmeria.cache.LostHistoryCache;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.map.MapManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class FindDeviceLocationActivity extends BaseActivity {
    private MapView mapView;
    private AMap aMap;
    private ListView listView;
    private List<LostHistoryCache> lostHistoryCacheList = new ArrayList<>();
    private LostHistoryListAdapter adapter;
    private String mac;
    /**
     * Marker and circle stay null until the first setPoint, which creates both together, so circle
     * is non-null whenever marker is.
     */
    private Marker marker;
    private Circle circle;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_find_device_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_device_location);
        setNavigation(R.id.find_device_location_navigation);
        setRightButtonText("已找到");
        listView = (ListView) findViewById(R.id.find_device_location_listview);
        adapter = new LostHistoryListAdapter(this, lostHistoryCacheList, R.layout.lost_history_item);
        listView.setAdapter(adapter);
        // Rows map by position into lostHistoryCacheList, the same list the adapter shows.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                LostHistoryCache lostHistoryCache = lostHistoryCacheList.get(position);
                setPoint(lostHistoryCache);
            }
        });
        mapView = (MapView) findViewById(R.id.find_device_location_map);
        aMap = mapView.getMap();
        // The map view is given the saved state in onCreate; the lifecycle overrides below keep it
        // in step with the activity.
        mapView.onCreate(savedInstanceState);
        mac = getIntent().getStringExtra("data");
        startLoading();
        // Loading shows until the trace request answers. Null data on success leaves the list
        // empty and the map unmoved, and an empty list likewise skips setPoint.
        FamilyRelativeManager.getInstance().getReportTrace(mac, new CommonCallback() {
            @Override
            public void callback(boolean result, final Object data) {
                stopLoading();
                if (result) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (data != null) {
                                // The data is cast to a list of history entries and appended, so
                                // any entries already present are kept.
                                List<LostHistoryCache> caches = (List<LostHistoryCache>) data;
                                lostHistoryCacheList.addAll(caches);
                                adapter.notifyDataSetChanged();
                                if (!lostHistoryCacheList.isEmpty()) {
                                    // The first entry in the returned order is the one shown
                                    // initially.
                                    setPoint(lostHistoryCacheList.get(0));
                                }
                            }
                        }
                    });
                } else {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards saved state so the map view can restore itself.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The map resume is forwarded from onPostResume, after the activity's own resume work.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void rightClick() {
        // Reports the device found under the current user's key. On success a toast is shown and
        // the screen closes; on failure the reason is shown and the screen stays open.
        FamilyRelativeManager.getInstance().reportDeviceFind(mac, FamilyRelativeManager.getInstance().getMe().getKey(), new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    ToastUtil.show("操作成功");
                    finish();
                } else {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    /**
     * The marker and circle are created on the first call and only moved afterwards; the circle
     * takes each point's radius.
     */
    private void setPoint(LostHistoryCache lostHistoryCache) {
        if (marker == null) {
            marker = MapManager.getInstance().createLostHistory(aMap, lostHistoryCache.getLat(), lostHistoryCache.getLon());
            circle = MapManager.getInstance().createRange(aMap, lostHistoryCache.getLat(), lostHistoryCache.getLon(), lostHistoryCache.getR());
        } else {
            marker.setPosition(new LatLng(lostHistoryCache.getLat(), lostHistoryCache.getLon()));
            circle.setCenter(new LatLng(lostHistoryCache.getLat(), lostHistoryCache.getLon()));
            circle.setRadius(lostHistoryCache.getR());
        }
        // In both branches the camera then animates to the marker's position at zoom level 16, so
        // each chosen entry is centred.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16));
    }
}
