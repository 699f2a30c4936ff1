/*
 * Shows the devices reported by FamilyRelativeManager in a swipeable list, where each row has a
 * location action and a bind or unbind action, and tapping a row opens its settings. onCreate
 * connects the adapter to the deviceData list, registers this activity as a delegate and asks the
 * manager for devices. The answer comes back through deviceListChanged, which filters and orders
 * the devices and then refills deviceData on the main thread. finish unregisters the device list
 * from the manager, and most of the other delegate callbacks are left empty.
 */
package cn.galmeria.antilost;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.FamilyCache;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.FamilyRelativeManagerInterface;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.DensityUtil;
import cn.galmeria.ui.SwipeMenu;
import cn.galmeria.ui.SwipeMenuCreator;
import cn.galmeria.ui.SwipeMenuItem;
import cn.galmeria.ui.SwipeMenuListView;
import cn.galmeria.ui.SwipeMenuView;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceListActivity extends BaseActivity implements FamilyRelativeManagerInterface {

    /**
     * The adapter reads this same list instance, so it is only changed in place with clear and
     * addAll, on the main thread, followed by notifyDataSetChanged. Replacing it with a new list
     * would leave the adapter showing the old one.
     */
    private List<BluetoothDataCache> deviceData = new ArrayList<>();
    private SwipeMenuListView deviceList;
    private DeviceListAdapter deviceAdapter;
    private View noInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        setNavigation(R.id.device_list_navigation);
        noInfo = findViewById(R.id.device_list_no_info_tip);
        deviceList = (SwipeMenuListView)findViewById(R.id.device_list);

        // The adapter keeps a reference to deviceData, not a copy, so later refills here show up
        // once the adapter is notified.
        deviceAdapter = new DeviceListAdapter(DeviceListActivity.this,deviceData,R.layout.device_list_item);
        deviceList.setAdapter(deviceAdapter);

        // Each row's menu gets two items, and their order is relied on elsewhere. Index 0 is the
        // location item that onMenuItemClick handles, and index 1 is the bind item that
        // onSwipeStart renames with getMenuItem(1).
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem locationItem = new SwipeMenuItem(
                        getApplicationContext());
                locationItem.setBackground(R.color.head_circle_color);
                // 100 dp is converted to pixels so the item has the same physical width on any
                // screen density.
                locationItem.setWidth(DensityUtil.dp2px(100));
                // set item title
                locationItem.setTitleSize(18);
                locationItem.setTitleColor(Color.WHITE);
                locationItem.setTitle(R.string.find_device_location);
                // add to menu
                menu.addMenuItem(locationItem);

                // create "bind" item
                SwipeMenuItem bindItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                bindItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0xAD,
                        0xA4)));
                // set item width
                bindItem.setWidth(DensityUtil.dp2px(100));
                bindItem.setTitleSize(18);
                bindItem.setTitleColor(Color.WHITE);
                bindItem.setTitle(R.string.bind);
                // add to menu
                menu.addMenuItem(bindItem);
            }
        };

        deviceList.setMenuCreator(creator);

        deviceList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                LogWarpper.LogI("position:"+position+"\tswipe:"+menu+"\tindex:"+index);
                // The row position maps straight to deviceData, because the adapter reports list
                // indexes as positions.
                final BluetoothDataCache cache = deviceData.get(position);
                // Index 0 is the location item. It opens MonitoringActivity with the
                // deviceLastPosition flag and the device key under "data".
                if(index == 0){
                    // This local variable has the same name as the field, so the field has to be
                    // reached through DeviceListActivity.this.
                    BluetoothDataCache deviceData = DeviceListActivity.this.deviceData.get(position);
                    Intent intent = new Intent();
                    intent.setClass(DeviceListActivity.this, MonitoringActivity.class);
                    intent.putExtra("deviceLastPosition",true);
                    intent.putExtra("data",deviceData.getKey());
                    push(intent);
                }else{
                    // Any index other than 0 acts as the bind item. A free device is bound with
                    // bindDevice(key, true), a device of mine is unbound with bindDevice(key,
                    // false), and a device bound by someone else only shows a toast. If none of
                    // the three checks holds, nothing happens.
                    if(FamilyRelativeManager.getInstance().isFree(cache.getKey())){
                        FamilyRelativeManager.getInstance().bindDevice(cache.getKey(), true, new CommonCallback() {
                            @Override
                            public void callback(boolean result, Object data) {
                                if(!result){
                                    ToastUtil.show(getShowReason());
                                }else{
                                    ToastUtil.show("绑定成功");
                                }
                            }
                        });
                    }else if(FamilyRelativeManager.getInstance().isBelongToMe(cache.getKey())){
                        FamilyRelativeManager.getInstance().bindDevice(cache.getKey(), false, new CommonCallback() {
                            @Override
                            public void callback(boolean result, Object data) {
                                if(!result){
                                    ToastUtil.show(getShowReason());
                                }else{
                                    ToastUtil.show("解除成功");
                                }
                            }
                        });
                    }else if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())){
                        ToastUtil.show("该云豆已被他人绑定");
                    }

                }
            }
        });

        deviceList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(SwipeMenuView view,int position,SwipeMenu menu) {
                LogWarpper.LogI("打开滑动" + position);
                // A position outside deviceData returns early and leaves the item title as it was.
                if(position < 0 || position >= deviceData.size()){
                    return;
                }
                // Item 1 is relabelled before the menu opens, so its title matches what a click
                // will do. Devices of mine show cancel_bind, and all others show bind, including
                // devices owned by others, where a click only shows a toast.
                SwipeMenuItem item = menu.getMenuItem(1);
                BluetoothDataCache cache = deviceData.get(position);

                if(FamilyRelativeManager.getInstance().isBelongToMe(cache.getKey())){
                    item.setTitle(R.string.cancel_bind);
                }else{
                    item.setTitle(R.string.bind);
                }
            }

            @Override
            public void onSwipeEnd(int position,SwipeMenu menu) {
            }
        });

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                LogWarpper.LogI("点击了position:"+position+",id:"+id);
                BluetoothDataCache data = deviceData.get(position);
                // Devices shared to me by others cannot be configured, so only a toast is shown
                // for them. All other devices open DeviceDetailActivity with their key under
                // "data".
                if(FamilyRelativeManager.getInstance().isBelongToOther(data.getKey())){
                    ToastUtil.show("该云豆是由他人共享给你，不能设置");
                }else{
                    // The map is an anonymous HashMap subclass filled in its instance initializer.
                    // position is declared final so the initializer can capture it.
                    push(DeviceDetailActivity.class,new HashMap<String,String>(){
                        {
                            put("data",deviceData.get(position).getKey());
                        }
                    });
                }
            }
        });

        // The delegate is added before the request, so the device list that getDevices produces
        // can reach deviceListChanged.
        FamilyRelativeManager.getInstance().addDelegate(this);
        FamilyRelativeManager.getInstance().getDevices();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_device_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Unregistering after super.finish() stops the manager from treating this screen as a
        // device list once it closes.
        FamilyRelativeManager.getInstance().unregisterDeviceList();
    }

    /**
     * This screen reacts only to device list changes, so the family, relative, location, warning
     * and activity callbacks below do nothing.
     */
    @Override
    public void familyRelativeChanged(List<RelativeCache> relatives) {

    }

    @Override
    public void familyRelativeChanged(String fid, List<RelativeCache> relatives) {

    }

    @Override
    public void familyListChanged(List<FamilyCache> familyListArray) {

    }

    /**
     * stopLoading runs first for every result, empty or not. Example: for devices A (family
     * owner), B (other owner, nearby), C (other owner, not nearby) and D (family owner), bind
     * becomes [A, D] and unbind becomes [B]. The shown list is then [A, D, B], and C is dropped.
     */
    @Override
    public void deviceListChanged(List<BluetoothDataCache> devices) {
        stopLoading();
        if(devices != null && !devices.isEmpty()) {
            // family devices first, followed by unbound devices that are nearby
            final List<BluetoothDataCache> bind = new ArrayList<>();
            final List<BluetoothDataCache> unbind = new ArrayList<>();
            for(BluetoothDataCache bluetoothDataCache: devices){
                // Grouping goes by the device's owner id, not its key, so any family member's
                // device counts as bound.
                if(FamilyRelativeManager.getInstance().isBelongToFamily(bluetoothDataCache.getOwner())){
                    bind.add(bluetoothDataCache);
                }else{
                    if(bluetoothDataCache.isNearby())
                        unbind.add(bluetoothDataCache);
                }
            }

            bind.addAll(unbind);
            // The lists are built on the calling thread, but deviceData and the views are only
            // touched inside the runnable on the main thread.
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    deviceData.clear();
                    deviceData.addAll(bind);
                    // The list can still be empty after filtering, for example when only
                    // out-of-range non-family devices arrived. In that case the empty tip is shown
                    // in place of the list.
                    if(deviceData.isEmpty() == true){
                        noInfo.setVisibility(View.VISIBLE);
                        deviceList.setVisibility(View.GONE);
                    }else{
                        noInfo.setVisibility(View.GONE);
                        deviceList.setVisibility(View.VISIBLE);
                    }

                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }else{
            // For a null or empty result only the visibility is switched. deviceData is not
            // cleared, so the old rows stay in the adapter, hidden.
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    noInfo.setVisibility(View.VISIBLE);
                    deviceList.setVisibility(View.GONE);
                }
            });
        }

    }

    @Override
    public void deviceLocationChanged(String deviceKey, double latitude, double longitude) {

    }

    @Override
    public void deviceLostWarning(String deviceKey) {

    }

    @Override
    public void startActivity() {

    }

    @Override
    public void stopActivity() {

    }

    @Override
    public void leaveActivity(String ruid) {

    }

    @Override
    public void shareBlePositionChange(String ble, LatLonRadiusModel lr) {

    }
}
