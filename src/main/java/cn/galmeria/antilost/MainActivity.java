/*
 * The home screen: a pinned-header list with a device group and a family group, a left drawer
 * holding alert switches, a volunteer toggle and the user's name and head image, and a navigation
 * bar whose right button stops or quits the running activity. The screen has two modes, idle and
 * activity-processing, and setActivityProcessing fills both groups and the titles for whichever
 * mode applies. onCreate registers this class as a LoginManager and FamilyRelativeManager
 * delegate, and the data arrives through their callbacks: deviceListChanged,
 * familyRelativeChanged, startActivity, stopActivity, leaveActivity and networkStateChanged. Those
 * callbacks post their view changes through ThreadDispatch.asyncMainThread. After each content
 * change the swipe settings are cleared and every header index is marked unswipeable again.
 * onDestroy removes the delegates and the cache bindings that onCreate set up.
 */
package cn.galmeria.antilost;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.bluetooth.AntiLostBluetoothManager3;
import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.FamilyCache;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.FamilyRelativeManagerInterface;
import cn.galmeria.manager.LoginInterface;
import cn.galmeria.manager.LoginManager;
import cn.galmeria.manager.UmengUtil;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.CircleImageView;
import cn.galmeria.ui.DensityUtil;
import cn.galmeria.ui.EditTextActivity;
import cn.galmeria.ui.PinnedHeaderListView;
import cn.galmeria.ui.SwipeMenu;
import cn.galmeria.ui.SwipeMenuCreator;
import cn.galmeria.ui.SwipeMenuItem;
import cn.galmeria.ui.SwipeMenuListView;
import cn.galmeria.ui.SwipeMenuView;
import cn.galmeria.ui.Switch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.Alert;
import cn.galmeria.util.BaseActivity;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements LoginInterface, FamilyRelativeManagerInterface {

    /**
     * Group keys for the adapter. onCreate adds both groups, and every later clear or add call
     * uses them, so changing one constant here changes every place that group is refreshed.
     */
    private static final String DEVICE_GROUP = "云豆";
    private static final String FAMILY_GROUP = "家庭成员";

    /**
     * Holds the two groups. Header positions come from getHeaderIndexList and are recomputed after
     * each content change, because a header's position depends on how many rows the groups above
     * it hold.
     */
    private ActivityListAdapter adaptor;

    private TextView addDeviceText;
    private CircleImageView addDeviceImg;
    private View addDevice;
    private View addFamily;
    private Button activityStart;

    private DrawerLayout drawerLayout;
    private View leftView;

    private View network;

    private Switch donotDisturb;
    private Switch voice;
    private Switch vibrator;

    private PinnedHeaderListView listView;


    private Switch vip;

    private TextView name;
    private ImageView img;
    private View isVip;

    /**
     * Set to true by action_set_my_name before the name editor opens, and back to false in
     * onActivityResult for request code 8990. onStop checks it together with the base class flags,
     * so the drawer stays open while the editor is in front.
     */
    private boolean openEditActivity = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views, the adapter, the swipe menu, the row and switch listeners and the
        // profile bindings. The data requests at the end run only when FamilyRelativeManager has a
        // current user.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //更新SDK
        BDAutoUpdateSDK.silenceUpdateAction(this);

        setNavigation(R.id.main_activity_navigation);
        setLeftButtonImage(R.drawable.setting);
        setRightButtonText(R.string.stop);

        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        leftView = findViewById(R.id.main_drawer_left_frame);

        addDevice = findViewById(R.id.main_activity_add_device);
        addDeviceText = (TextView) findViewById(R.id.main_activity_add_device_text);
        addDeviceImg  = (CircleImageView) findViewById(R.id.main_activity_add_device_img);

        addFamily = findViewById(R.id.main_activity_add_family);
        activityStart = (Button) findViewById(R.id.main_activity_activity_start_or_enter);
        isVip = findViewById(R.id.main_activity_is_vip);

        //网络断开提示
        network = findViewById(R.id.main_network_state);

        listView = (PinnedHeaderListView) findViewById(R.id.main_activity_listview);

        // The device group is added before the family group, and that order decides the order of
        // the headers in the list. Only the family group is seeded here, from every relative
        // except the user. The device group stays empty until deviceListChanged or
        // setActivityProcessing fills it.
        adaptor = new ActivityListAdapter(MainActivity.this, null);
        adaptor.addGroup(DEVICE_GROUP);
        adaptor.addGroup(FAMILY_GROUP);
        for (RelativeCache cache : FamilyRelativeManager.getInstance().getAllRelativeExceptMe()) {
            adaptor.addItemToGroup(FAMILY_GROUP, cache);
        }

        listView.setAdapter(adaptor);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Each row gets two 100 dp items: index 0 is location or call, index 1 is search or
            // report lost. onMenuItemClick switches on those same indexes. onSwipeStart rewrites
            // the titles for each row before the menu is shown, so the titles set here are only
            // defaults.
            @Override
            public void create(SwipeMenu menu) {
                // create "location" item
                SwipeMenuItem locationItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                locationItem.setBackground(new ColorDrawable(Color.rgb(255, 173, 164)));
                // set item width
                locationItem.setWidth(DensityUtil.dp2px(100));
                // set item title
                locationItem.setTitleSize(18);
                locationItem.setTitleColor(Color.WHITE);

                // Default only; onSwipeStart sets a literal title for device rows and the call
                // title for relative rows.
                locationItem.setTitle(R.string.find_device_location);

                // add to menu
                menu.addMenuItem(locationItem);


                // create "search" item
                SwipeMenuItem searchItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                searchItem.setBackground(R.color.head_circle_color);
                // set item width
                searchItem.setWidth(DensityUtil.dp2px(100));
                // set item title
                searchItem.setTitleSize(18);
                searchItem.setTitleColor(Color.WHITE);

                searchItem.setTitle(R.string.search_device_title);


                // add to menu
                menu.addMenuItem(searchItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);

        // Taps on headers do nothing. While an activity runs, tapping a device row stops the alert
        // and, for an unsafe device, clears the row's warning display. Outside an activity, a tap
        // flips the monitor flag of the relative or device behind the row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adaptor.isHeader(position)) {
                } else {
                    if (FamilyRelativeManager.getInstance().isActivityProcessing()) {
                        Object obj = adaptor.getItem(position);
                        if (obj instanceof BluetoothDataCache) {
                            BluetoothDataCache cache = (BluetoothDataCache) obj;
                            // Only an unsafe device has a warning to reset, but Alert.stop() runs
                            // for any device row tapped during an activity, safe or not.
                            if (cache.isActivitySafe() == false) {
                                adaptor.setWarning(view, false);
                                adaptor.setWarningState(view);
                            }
                            //停止报警
                            Alert.stop();
                        }
                    } else {
                        Object obj = adaptor.getItem(position);
                        if (obj instanceof RelativeCache) {
                            RelativeCache cache = (RelativeCache) obj;
                            cache.setMonitor(!cache.isMonitor());
                        } else if (obj instanceof BluetoothDataCache) {
                            BluetoothDataCache cache = (BluetoothDataCache) obj;
                            cache.setMonitor(!cache.isMonitor());
                        }
                    }
                }
            }
        });

        // Adjusts the menu for the row being swiped, before its items can be clicked.
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(SwipeMenuView view, int position,SwipeMenu menu) {
                Object data = adaptor.getItem(position);
                if (data instanceof RelativeCache) {
                    // Item 1 (search or report lost) applies only to devices, so it is hidden for
                    // relatives and shown for every other row. The visibility is set on each swipe
                    // rather than left over from an earlier one.
                    view.setItemHide(1);
                }  else {
                    view.setItemShow(1);
                }
                if (adaptor.getItem(position) != null && adaptor.getItem(position) instanceof  BluetoothDataCache) {
                    SwipeMenuItem item = menu.getMenuItem(1);
                    BluetoothDataCache cache = (BluetoothDataCache) adaptor.getItem(position);
                    // Title for item 1: a safe device gets search; an unsafe device that belongs
                    // to the user gets report lost; an unsafe device belonging to someone else
                    // gets search. The case-1 click handler checks the same condition, so the
                    // action matches the title.
                    if (cache.isActivitySafe()) {
                        item.setTitle(R.string.search_device_title);
                    } else if (FamilyRelativeManager.getInstance().isBelongToMe(cache.getKey())) {
                        item.setTitle(R.string.report_lost);
                    } else {
                        item.setTitle(R.string.search_device_title);
                    }
                    menu.getMenuItem(0).setTitle("查看位置");
                } else if (adaptor.getItem(position) != null && adaptor.getItem(position) instanceof RelativeCache) {
                    // For relative rows, item 0 becomes a phone call, matching the RelativeCache
                    // branch of case 0 below.
                    menu.getMenuItem(0).setTitle(R.string.call_phone);
                }
            }

            @Override
            public void onSwipeEnd(int position,SwipeMenu menu) {
            }
        });

        // set MenuItemClickListener
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // location or call
                        Object obj = adaptor.getItem(position);
                        if (obj instanceof BluetoothDataCache) {
                            BluetoothDataCache cache = (BluetoothDataCache) obj;
                            // During an activity, the live monitoring screen needs the network, so
                            // without a connection only a toast is shown. Outside an activity, the
                            // same screen is opened with deviceLastPosition set to true, and no
                            // connection check is made. Both paths pass the device key as "data".
                            if (FamilyRelativeManager.getInstance().isActivityProcessing()) {
                                if (LoginManager.getInstance().isConnected()) {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("data", cache.getKey());
                                    push(MonitoringActivity.class, params);
                                } else {
                                    ToastUtil.show(R.string.network_disconnected);
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, MonitoringActivity.class);
                                intent.putExtra("deviceLastPosition", true);
                                intent.putExtra("data", cache.getKey());
                                push(intent);
                            }
                        } else if (obj instanceof RelativeCache) {
                            RelativeCache cache = (RelativeCache) obj;
                            call(cache.getPhone());
                        }
                        break;
                    case 1:
                        // search or report lost
                        obj = adaptor.getItem(position);
                        if (obj instanceof BluetoothDataCache) {
                            final BluetoothDataCache cache = (BluetoothDataCache) obj;
                            // Search opens for a safe device, or for any device not owned by the
                            // user. Only an owned unsafe device is reported lost, with the outcome
                            // shown as a toast.
                            if (cache.isActivitySafe() || !FamilyRelativeManager.getInstance().isBelongToMe(cache.getKey())) {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("mac", cache.getKey());
                                push(SearchDeviceActivity.class, params);
                            } else {
                                FamilyRelativeManager.getInstance().reportLost(cache.getKey(), new CommonCallback() {
                                    @Override
                                    public void callback(boolean result, Object ojb) {
                                        if (result) {
                                            ToastUtil.show("挂失成功");
                                        } else {
                                            ToastUtil.show(getShowReason());
                                        }
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        });

        // Registered before the current-user check, so login and network callbacks reach this
        // screen even when there is no user. onDestroy removes it.
        LoginManager.getInstance().addDelegate(this);


        donotDisturb = (Switch) findViewById(R.id.main_activity_switch_donot_disturb);
        {
            // Each switch is set from the stored Alert value before its listener is attached, so
            // setting the starting state does not call the setter back.
            donotDisturb.setChecked(Alert.isDonotDisturb());
            donotDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Alert.setDonotDisturb(isChecked);
                }
            });
        }

        voice = (Switch) findViewById(R.id.main_activity_switch_voice);
        {
            voice.setChecked(Alert.isSound());
            voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LogWarpper.LogD("声音控制为：" + isChecked);
                    Alert.setSound(isChecked);
                }
            });
        }

        vibrator = (Switch) findViewById(R.id.main_activity_switch_vibrator);
        {
            vibrator.setChecked(Alert.isVibrator());
            vibrator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Alert.setVibrator(isChecked);
                }
            });
        }

        vip = (Switch) findViewById(R.id.main_activity_become_volunteer);
        {
            // The badge and switch start from the user's VIP flag only when a user exists;
            // otherwise the switch keeps its layout default.
            if (FamilyRelativeManager.getInstance().getMe() != null) {
                if (FamilyRelativeManager.getInstance().getMe().isVip()) {
                    isVip.setBackgroundResource(R.drawable.vip);
                } else {
                    isVip.setBackground(null);
                }
                vip.setChecked(FamilyRelativeManager.getInstance().getMe().isVip());
            }
            vip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // On success the badge is redrawn from the user's VIP flag, not from
                    // isChecked. On failure a toast is shown and the switch is set back to the
                    // opposite of isChecked on the main thread.
                    FamilyRelativeManager.getInstance().setVolunteer(isChecked, new CommonCallback() {
                        @Override
                        public void callback(boolean result, Object obj) {
                            if (result) {
                                ThreadDispatch.asyncMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (FamilyRelativeManager.getInstance().getMe().isVip()) {
                                            isVip.setBackgroundResource(R.drawable.vip);
                                        } else {
                                            isVip.setBackground(null);
                                        }
                                    }
                                });
                            } else {
                               ToastUtil.show(getShowReason());
                                ThreadDispatch.asyncMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        vip.setChecked(!isChecked);
                                    }
                                });

                            }
                        }
                    });
                }
            });
        }

        name = (TextView) findViewById(R.id.setting_person_name);
        {
            img = (ImageView) findViewById(R.id.setting_person_head);
            if (FamilyRelativeManager.getInstance().getMe() != null) {
                // Binds to the "name" and "head" fields of the user's relative cache, with this
                // activity as owner. CacheContainer.unbind(this) in onDestroy releases both
                // bindings. The name callback casts the new value to String. The head callback
                // ignores the value and reloads the drawable from the user.
                CacheContainer.getInstance().bind(FamilyRelativeManager.getInstance().getMe().getKey(), "name", this, CacheContainer.CacheType.RELATIVE_CACHE, new CacheValueChangedInterface() {
                    @Override
                    public void valueChanged(Object user, Object olderValue, final Object newerValue) {
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                name.setText((String) newerValue);
                            }
                        });
                    }
                });

                CacheContainer.getInstance().bind(FamilyRelativeManager.getInstance().getMe().getKey(), "head", MainActivity.this, CacheContainer.CacheType.RELATIVE_CACHE, new CacheValueChangedInterface() {

                    @Override
                    public void valueChanged(Object user, Object olderValue, Object newerValue) {
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                img.setImageDrawable(FamilyRelativeManager.getInstance().getMe().getHeadDrawable());
                            }
                        });
                    }
                });
            }
        }

        // Startup sequence for a signed-in user. The screen is first put into idle mode, then the
        // delegate is added, then offline messages, the user's activity and the device list are
        // requested. Bluetooth and device reporting follow, then the timer, and finally the
        // network banner if the connection is down.
        if (FamilyRelativeManager.getInstance().getMe() != null) {
            // The idle branch of setActivityProcessing also calls getDevices, so the device list
            // is requested from there as well as below.
            this.setActivityProcessing(false);

            FamilyRelativeManager.getInstance().addDelegate(this);

            //请求离线消息
            LoginManager.getOfflineMsg();

            //更新活动信息
            FamilyRelativeManager.getInstance().getMyActivity(null);

            //更新云豆设备列表
            FamilyRelativeManager.getInstance().getDevices();

            // The boolean result is ignored here; only the call is wanted.
            this.isBluetoothEnable();

            //手机上报操作
            FamilyRelativeManager.getInstance().reportFindDevice();

            //开启蓝牙相关的计时器
            AntiLostBluetoothManager3.getInstance().timerStart();

            if (LoginManager.getInstance().isConnected() == false) {
                // Only the disconnected state is pushed at startup; a connected state is left to
                // later networkStateChanged calls.
                networkStateChanged(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key only closes the drawer and never leaves this
        // screen.
        this.closeDrawer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // openCropImage, openContact, openCamera and openAlbum come from BaseActivity and, like
        // openEditActivity, mark a child screen opened from the drawer. The drawer closes when the
        // activity stops for any other reason.
        if (openCropImage == false && openContact == false &&  openCamera == false && openAlbum == false && openEditActivity == false) {
            this.closeDrawer();
        }

    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations from onCreate. The FamilyRelativeManager delegate is removed
        // even when it was never added because there was no user.
        super.onDestroy();
        LoginManager.getInstance().removeDelegate(this);
        FamilyRelativeManager.getInstance().removeDelegate(this);
        CacheContainer.getInstance().unbind(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8990 is the request code used by action_set_my_name. Any other code goes to
        // BaseActivity, which handles image picking. On RESULT_OK the returned "data" extra is
        // sent as the new name. The text view is not written here; it changes only through the
        // "name" binding made in onCreate.
        if (requestCode == 8990 ) {
            openEditActivity = false;
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("data");
                startLoading();
                FamilyRelativeManager.getInstance().setMyName(name, new CommonCallback() {
                    @Override
                    public void callback(boolean result, Object obj) {
                        stopLoading();
                        if (result) {

                        } else {
                            ToastUtil.show(getShowReason());
                        }
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void cropImageResult(String path) {
        // Uploads the cropped image as the user's head. The image view is updated through the
        // "head" binding, not here, and a failure is shown as a toast.
        startLoading();
        FamilyRelativeManager.getInstance().setMyImg(path, new CommonCallback() {
            @Override
            public void callback(boolean result, Object obj) {
                stopLoading();
                if (result) {

                } else {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    @Override
    public void leftClick() {
        // The left navigation button toggles the settings drawer.
        this.setting();
    }

    @Override
    public void rightClick() {
        // Loading is started here. A failed quit stops it and shows a toast.
        startLoading();
        this.stop_activity();
    }

    @Override
    public void familyRelativeChanged(List<RelativeCache> result) {
        // Ignored during an activity, because the family group then lists activity participants
        // set by setActivityProcessing, and those must not be replaced by the full relative list.
        if (FamilyRelativeManager.getInstance().isActivityProcessing()) {
        } else {
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds the family group from every relative except the user, then resets
                    // the swipe state. The header indexes are set unswipeable again because the
                    // family header's position can shift when group sizes change.
                    adaptor.clearGroupContent(FAMILY_GROUP);
                    for (RelativeCache cache : FamilyRelativeManager.getInstance().getAllRelativeExceptMe()) {
                        adaptor.addItemToGroup(FAMILY_GROUP, cache);
                    }
                    listView.clearSwipeSetting();
                    List<Integer> headerIndexList = adaptor.getHeaderIndexList();
                    for (Integer index : headerIndexList) {
                        listView.setUnSwipe(index);
                    }

                    MainActivity.this.setNoDeviceOrFamilyTip();

                    MainActivity.this.refreshList();
                }
            });

        }
    }

    @Override
    public void familyRelativeChanged(String familyId,  List<RelativeCache> relatives) {

    }

    @Override
    public void familyListChanged(List<FamilyCache> families) {

    }

    @Override
    public void shareBlePositionChange(String bleMac, LatLonRadiusModel llm) {

    }

    @Override
    public void deviceListChanged(final List<BluetoothDataCache> bluetoothList) {
        // Loading is stopped before any branch. On success, stop_activity leaves loading running,
        // and this is the only delegate method in this class that stops it.
        this.stopLoading();
        if (bluetoothList != null && bluetoothList.isEmpty() == false) {
            // A non-empty list is ignored during an activity, since the device group then shows
            // the activity's devices. In the empty branch below, the activity check is made inside
            // the posted runnable, so it uses the state at run time.
            if (FamilyRelativeManager.getInstance().isActivityProcessing()) {

            } else {
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Object> objList = new ArrayList<Object>();
                        for (BluetoothDataCache bluetoothDataCache : bluetoothList) {
                            // Only devices that can be used and are nearby become rows. Example:
                            // three devices with one not nearby give two rows and hide the
                            // add-device tip. If all three are filtered out, the group is empty
                            // and setNoDeviceOrFamilyTip shows the not-nearby tip, because
                            // getCanUsedDevice is not empty.
                            if (bluetoothDataCache.isCanUse() && bluetoothDataCache.isNearby()) {
                                objList.add(bluetoothDataCache);
                            }
                        }
                        // The swipe settings are cleared before the group changes, and headers are
                        // marked unswipeable afterwards using the new positions.
                        listView.clearSwipeSetting();
                        adaptor.clearGroupContent(DEVICE_GROUP);
                        adaptor.addItemsToGroup(DEVICE_GROUP, objList);
                        List<Integer> headerIndexList = adaptor.getHeaderIndexList();
                        for (Integer index : headerIndexList) {
                            listView.setUnSwipe(index);
                        }

                        MainActivity.this.setNoDeviceOrFamilyTip();

                        MainActivity.this.refreshList();
                    }
                });
            }
        } else {
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    if (FamilyRelativeManager.getInstance().isActivityProcessing()) {

                    } else {
                        listView.clearSwipeSetting();
                        adaptor.clearGroupContent(DEVICE_GROUP);
                        List<Integer> headerIndexList = adaptor.getHeaderIndexList();
                        for (Integer index : headerIndexList) {
                            listView.setUnSwipe(index);
                        }

                        MainActivity.this.setNoDeviceOrFamilyTip();

                        MainActivity.this.refreshList();
                    }
                }
            });

        }
    }

    @Override
    public void deviceLocationChanged(String bleMac, double lat, double lon) {
    }

    @Override
    public void deviceLostWarning(String uid) {

    }

    @Override
    public void startActivity() {
        // Delegate notice that an activity began; it switches the screen to activity layout.
        this.setActivityProcessing(true);
    }

    @Override
    public void stopActivity() {
        // Delegate notice that the activity ended; it restores the idle layout and requests the
        // devices again.
        this.setActivityProcessing(false);
    }

    @Override
    public void leaveActivity(String uid) {
        // Acts only during an activity. The relative is looked up by uid before posting and is
        // removed from the family group. Unlike the other refresh paths, this one does not update
        // the add tips.
        if (FamilyRelativeManager.getInstance().isActivityProcessing()) {
            final RelativeCache cache = (RelativeCache) CacheContainer.getInstance().getCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    listView.clearSwipeSetting();
                    adaptor.removeItemFromGroup(FAMILY_GROUP, cache);
                    List<Integer> headerIndexList = adaptor.getHeaderIndexList();
                    for (Integer index : headerIndexList) {
                        listView.setUnSwipe(index);
                    }

                    MainActivity.this.refreshList();
                }
            });
        }
    }

    @Override
    public void appInitSuccess() {

    }

    public void action_family(View view) {
        // Opens the family screen.
        Intent intent = createIntent(FamilyActivity.class);
        push(intent);
    }

    public void action_show_devices(View view) {
        // The device list opens only when isBluetoothEnable returns true.
        if (this.isBluetoothEnable()) {
            push(DeviceListActivity.class, null);
        }
    }

    public void action_lost_history(View view) {
        UmengUtil.event("open_lost_history");
        Intent intent = createIntent(LostHistoryActivity.class);
        push(intent);
    }

    public void action_about_me(View view) {
        LogWarpper.LogD("关于我们");
        UmengUtil.event("about_us");
        push(SettingNotifyActivity.class, null);
    }

    public void action_faq(View view) {
        LogWarpper.LogD("常见问题");
        UmengUtil.event("open_frq");
        push(FaqActivity.class, null);
    }

    public void quit_app(View view) {
        LogWarpper.LogD("关闭应用");
        UmengUtil.event("quit");
        quitapp();
    }

    public void action_set_my_name(View view) {
        // Marks the editor as open so onStop keeps the drawer open. The current name is passed as
        // "data", and the edited result comes back to onActivityResult under 8990.
        this.openEditActivity = true;
        Intent intent = createIntent(EditTextActivity.class);
        intent.putExtra("data", FamilyRelativeManager.getInstance().getMe().getName());
        pushForResult(intent, 8990);
    }

    public void action_set_my_head(View view) {
        openSelectImageWindow();
    }

    public void action_begin_activity(View view) {
        // Bluetooth is required for either case. During an activity the button (labelled my
        // location) opens monitoring, but only when connected. Otherwise it starts a family
        // activity. The callback only stops loading and shows failures; the layout switch comes
        // from the startActivity delegate call.
        if (this.isBluetoothEnable() == false) {
            return;
        }
        if (FamilyRelativeManager.getInstance().isActivityProcessing()) {
            if (LoginManager.getInstance().isConnected()) {
                push(MonitoringActivity.class, null);
            } else {
                ToastUtil.show(R.string.network_disconnected);
            }
        } else {
            this.startLoading();
            FamilyRelativeManager.getInstance().startFamilyActivity(new CommonCallback() {
                @Override
                public void callback(boolean result, Object obj) {
                    stopLoading();
                    if (result) {

                    } else {
                        ToastUtil.show(getShowReason());
                    }
                }
            });
        }
    }

    public void action_refresh_device(View view) {
    }

    @Override
    public void login(boolean success) {

    }

    @Override
    public void networkStateChanged(boolean state) {
        // On reconnect the banner is hidden and the user's activity is fetched again, so a change
        // missed while offline is picked up. On disconnect the banner is only shown.
        if (state) {
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    network.setVisibility(View.GONE);
                    FamilyRelativeManager.getInstance().reGetMyActivity();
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

    public void action_logoff(View view) {
        // Logs off and then finishes this screen.
        LoginManager.getInstance().logoff();
        finish();
    }

    public void action_select_voice(View view) {
        LogWarpper.LogD("选择声音");
        push(SoundSettingActivity.class, null);
    }



    private void closeDrawer() {
        // Closes the left drawer only if it is open; used by back presses and by onStop.
        boolean exist = drawerLayout.isDrawerOpen(leftView);
        if (exist) {
            drawerLayout.closeDrawer(leftView);
        }
    }

    private void stop_activity() {
        // On success nothing here stops loading or changes the layout. A failure stops loading and
        // shows the reason.
        FamilyRelativeManager.getInstance().quitFamilyActivity(new CommonCallback() {
            @Override
            public void callback(boolean result, Object obj) {
                if (result) {

                } else {
                    stopLoading();
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    /**
     * Switches the whole screen between activity and idle mode on the main thread. Both branches
     * end with the same swipe reset, because the groups are rebuilt in both.
     */
    private void setActivityProcessing(final boolean processing) {
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                if (processing) {
                    addFamily.setVisibility(View.GONE);
                    addDevice.setVisibility(View.GONE);

                    MainActivity.this.setTitleByResource(R.string.activity_processing);
                    MainActivity.this.activityStart.setText(R.string.my_location_title);
                    // The user's own activity offers stop; someone else's activity offers quit.
                    if (FamilyRelativeManager.getInstance().isMyActivity()) {
                        MainActivity.this.setRightButtonText(R.string.stop);
                    } else {
                        MainActivity.this.setRightButtonText(R.string.quit);
                    }

                    MainActivity.this.setRightVisible(true);

                    adaptor.clearGroupContent(FAMILY_GROUP);
                    adaptor.clearGroupContent(DEVICE_GROUP);
                    adaptor.setNot_begin_state(false);
                    // The owner is added first, and skipped in the loop below, so the owner
                    // appears once at the top of the family group.
                    RelativeCache owner = FamilyRelativeManager.getInstance().getActivityOwner();
                    if (owner != null) {
                        adaptor.addItemToGroup(FAMILY_GROUP, owner);
                    }
                    for (RelativeCache relativeCache : FamilyRelativeManager.getInstance().getActivityRelative()) {
                        if (FamilyRelativeManager.getInstance().isActivityOwner(relativeCache.getKey()) == false) {
                            adaptor.addItemToGroup(FAMILY_GROUP, relativeCache);
                        }
                    }

                    adaptor.clearGroupContent(DEVICE_GROUP);
                    // Activity devices are listed without the usable-and-nearby filter that
                    // deviceListChanged applies.
                    for (BluetoothDataCache bluetoothDataCache : FamilyRelativeManager.getInstance().getActivityDevices()) {
                        adaptor.addItemToGroup(DEVICE_GROUP, bluetoothDataCache);
                    }
                    MainActivity.this.refreshList();
                } else {
                    MainActivity.this.setTitleByResource(R.string.begin_activity_title);
                    MainActivity.this.activityStart.setText(R.string.begin_activity);
                    MainActivity.this.setRightVisible(false);

                    adaptor.clearGroupContent(FAMILY_GROUP);
                    adaptor.clearGroupContent(DEVICE_GROUP);

                    // The add-family tip shows only when the loop added no relative.
                    boolean notext = true;
                    for (RelativeCache cache : FamilyRelativeManager.getInstance().getAllRelativeExceptMe()) {
                        adaptor.addItemToGroup(FAMILY_GROUP, cache);
                        notext = false;
                    }

                    if (notext) {
                        addFamily.setVisibility(View.VISIBLE);
                    } else {
                        addFamily.setVisibility(View.GONE);
                    }

                    // The device group stays empty here; it is filled when deviceListChanged
                    // delivers the result of this request.
                    FamilyRelativeManager.getInstance().getDevices();
                    // Tells the adapter that no activity is running, the reverse of the false set
                    // in the processing branch.
                    adaptor.setNot_begin_state(true);

                    MainActivity.this.refreshList();
                }
                listView.clearSwipeSetting();
                List<Integer> headerIndexList = adaptor.getHeaderIndexList();
                for (Integer index : headerIndexList) {
                    listView.setUnSwipe(index);
                }

            }
        });
    }

    private void setting() {
        // Toggles the drawer: closes it if open, opens it otherwise.
        boolean exist = drawerLayout.isDrawerOpen(leftView);
        if (exist) {
            drawerLayout.closeDrawer(leftView);
        } else {
            drawerLayout.openDrawer(leftView);

        }
    }

    private void refreshList() {
        // Posts notifyDataSetChanged through the main-thread dispatcher, even for callers already
        // on the main thread.
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                adaptor.notifyDataSetChanged();
                LogWarpper.LogI("刷新主界面列表");
            }
        });
    }


    private void setNoDeviceOrFamilyTip() {
        // The device tip appears when the device group is empty. If there are no usable devices at
        // all it asks to bind one and shows the add icon. If usable devices exist but none is
        // listed, it says none is nearby and shows the alert icon. The family tip appears when the
        // family group is empty.
        List<Object> dlist = adaptor.getGroupContent(DEVICE_GROUP);
        List<Object> flist = adaptor.getGroupContent(FAMILY_GROUP);

        if (dlist == null || dlist.isEmpty()) {
            if (FamilyRelativeManager.getInstance().getCanUsedDevice().isEmpty()) {
                addDeviceText.setText(R.string.click_to_bind_device);
                addDeviceImg.setImageResource(R.drawable.add);
            } else {
                addDeviceText.setText(R.string.all_device_is_not_nearby);
                addDeviceImg.setImageResource(R.drawable.alert);
            }

            addDevice.setVisibility(View.VISIBLE);

        } else {
            addDevice.setVisibility(View.GONE);
        }

        if (flist == null || flist.isEmpty()) {
            addFamily.setVisibility(View.VISIBLE);
        } else {
            addFamily.setVisibility(View.GONE);
        }

    }

}
