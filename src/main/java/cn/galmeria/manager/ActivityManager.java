/*
 * Singleton that creates, lists and starts activities through BizProxy, keeps each as an
 * ActivityCache in CacheContainer, and keeps processingActivity for those started. The private
 * constructor, run by the first getInstance call, subscribes to Bluetooth scan events and to
 * server pushes for activity start and lost-device warnings. Device appearances and losses are
 * reported to the server for the processing activity that lists the device. Alarm state is kept in
 * unsafeSets and sent to delegates cast to ActivityManagerInterface.
 */
package cn.galmeria.manager;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.bluetooth.BluetoothDataManager;
import cn.galmeria.bluetooth.BluetoothDataManagerInterface;
import cn.galmeria.cache.ActivityCache;
import cn.galmeria.cache.BaseCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.StudentCache;
import cn.galmeria.cache.TeacherCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.biz.BizProxy;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.util.Alert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityManager extends Manager implements BluetoothDataManagerInterface {
    private static ActivityManager inst = null;
    /**
     * Activities in progress; both the start callback and the start push add to it, each checking
     * contains first so an activity appears once.
     */
    private List<ActivityCache> processingActivity = new ArrayList<>();
    /**
     * Devices reported lost and not yet seen again; add removes the same cache.
     */
    private List<BluetoothDataCache> lost = new ArrayList<>();
    /**
     * Last real alarm; null means no student is flagged, and a false-alarm push resets it to null.
     */
    private UnsafeSet unsafeSets;

    public static ActivityManager getInstance() {
        if (inst == null) {
            inst = new ActivityManager();
        }
        return inst;
    }

    /**
     * Asks the server to create the activity, then builds the local cache from the returned id and
     * the arguments, marks it not started, stores it, and notifies delegates before the caller's
     * callback gets the cache.
     */
    public void addActivity(final String name, final String img, final String[] teacheres,
                            final String[] classes, final CommonCallback commonCallback) {
        // The same time text goes to the server in detail and onto the local cache.
        final String time = new Date().toString();
        // Anonymous HashMap subclass holding the single "time" entry.
        Map<String, String> detail = new HashMap<String, String>() {{
            put("time", time);
        }};
        BizProxy.createActitivy(ClassManager.getInstance().getOrgID(), name, teacheres, classes, detail, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONObject jsonObject = (JSONObject) data;
                    // The new cache's key is the id from the server reply.
                    ActivityCache activityCache = new ActivityCache(jsonObject.getString("id"), CacheContainer.CacheType.ACIVITY_CACHE);
                    activityCache.setName(name);
                    if (teacheres != null) {
                        activityCache.setTeacheres(Arrays.asList(teacheres));
                    }
                    if (classes != null) {
                        activityCache.setClasses(Arrays.asList(classes));
                    }
                    activityCache.setTime(time);
                    // Also takes it out of processingActivity, though a new cache is not there
                    // yet.
                    setActivityNotStart(activityCache);
                    CacheContainer.getInstance().put(activityCache);

                    sendActivityListChangedListener();
                    Manager.callback(commonCallback, true, activityCache);
                } else {
                    Manager.callback(commonCallback, false, null);
                }
            }
        });
    }

    /**
     * Each server entry is merged into CacheContainer through update and returned in server order;
     * a reply without a data array still succeeds with an empty list.
     */
    public void getActivityList(final CommonCallback commonCallback) {
        BizProxy.getActivityList(ClassManager.getInstance().getOrgID(), "", new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    ArrayList<ActivityCache> ret = new ArrayList<>();
                    JSONArray list = Manager.getJSONArray((JSONObject) data, "data");
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            JSONObject json = list.getJSONObject(i);
                            ActivityCache ac = (ActivityCache) CacheContainer.getInstance().update(json, CacheContainer.CacheType.ACIVITY_CACHE);
                            ret.add(ac);
                        }
                    }
                    Manager.callback(commonCallback, true, ret);
                } else {
                    Manager.callback(commonCallback, false, null);
                }
            }
        });
    }

    public boolean hasProcessingActivity() {
        return !processingActivity.isEmpty();
    }

    /**
     * Only a teacher listed on the activity may start it: otherwise the callback fails with a
     * reason text and no request is sent. On success the cache is marked in progress; the caller
     * always gets null data.
     */
    public void setActivityProcessing(final ActivityCache cache, String[] macs, final CommonCallback commonCallback) {

        if (!cache.getTeacheres().contains(TeacherManager.getInstance().getMe().getKey())) {
            if (commonCallback != null) {
                commonCallback.setShowReason("你不在活动中，不能开始活动");
            }
            callback(commonCallback, false, null);
            return;
        }

        BizProxy.startActivity(cache.getKey(), macs, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    cache.setProgressing();
                    // The start push may have listed it already.
                    if (!processingActivity.contains(cache)) {
                        processingActivity.add(cache);
                    }
                }
                Manager.callback(commonCallback, result, null);
            }
        });
    }

    public void setActivityNotStart(ActivityCache cache) {
        cache.setNotBegin();
        processingActivity.remove(cache);
        if (processingActivity.isEmpty()) {
        }
    }

    private ActivityManager() {
        BluetoothDataManager.getInstance().addDelegate(this);

        BizProxy.onActivityStart(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // The push carries the activity id, its ssid and the device macs; ssid and macs
                // must be set before reportCurrentDevices, which sends the ssid, and before
                // reportBle, which matches on macs.
                final JSONObject msg = ((JSONObject) data).getJSONObject("msg");
                String aid = msg.getString("aid");
                final ActivityCache cache = (ActivityCache) CacheContainer.getInstance().
                        getCache(aid, CacheContainer.CacheType.ACIVITY_CACHE);
                cache.setSsid(msg.getString("ssid"));
                JSONArray devices = getJSONArray(msg, "devices");
                List<String> macs = new ArrayList<>();
                for (int i = 0; i < devices.size(); i++) {
                    macs.add(devices.getString(i));
                }

                cache.setMacs(macs);

                cache.setProgressing();
                if (!processingActivity.contains(cache)) {
                    processingActivity.add(cache);
                }

                reportCurrentDevices(cache);


                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> data = new HashMap<>();
                        data.put("data", cache.getKey());
                    }
                });

            }
        });

        // The warning names the activity by ssid only; if no cached activity has that ssid,
        // activityCache stays null and delegates receive null.
        BizProxy.onLostWarning(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                LogWarpper.LogD("lost warning :" + data);
                JSONObject jsonObject = (JSONObject) data;
                JSONObject msg = jsonObject.getJSONObject("msg");

                String ssid = msg.getString("ssid");
                ActivityCache activityCache = null;
                List<BaseCache> baseCaches = CacheContainer.getInstance().getList(CacheContainer.CacheType.ACIVITY_CACHE);
                for (BaseCache baseCache : baseCaches) {
                    ActivityCache activityCache1 = (ActivityCache) baseCache;
                    if (ssid.equals(activityCache1.getSsid())) {
                        activityCache = activityCache1;
                        break;
                    }
                }

                Object tmp = msg.get("devices");
                if (tmp instanceof JSONObject) {
                    // 假报警
                    sendActivitySafeChangedListener(activityCache, null, true);
                    Alert.stop();
                    unsafeSets = null;
                } else if (tmp instanceof JSONArray) {
                    // 真报警
                    JSONArray devices = (JSONArray) tmp;
                    // Maps each flagged student to the teacher who last held the device; devices
                    // with no known student are skipped, the teacher may be null if not cached,
                    // and a repeated student keeps the later teacher.
                    Map<StudentCache, TeacherCache> st = new HashMap<>();
                    for (int i = 0; i < devices.size(); i++) {
                        JSONObject device = devices.getJSONObject(i);
                        String ble = device.getString("ble");
                        String user = device.getString("last_user");
                        StudentCache studentCache = StudentManager.getInstance().getStudentByDevice(ble);
                        TeacherCache teacherCache = (TeacherCache) CacheContainer.getInstance().getCache(user, CacheContainer.CacheType.TEACHER_CACHE);
                        if (studentCache != null) {
                            st.put(studentCache, teacherCache);
                        }
                    }
                    // Replaces any earlier alarm, so getUnsafeChildren replays only the latest.
                    unsafeSets = new UnsafeSet();
                    unsafeSets.activityCache = activityCache;
                    unsafeSets.st = st;
                    sendActivitySafeChangedListener(activityCache, st, false);
                }
            }
        });
    }

    /**
     * Pairs the alarmed activity with its student-to-teacher map.
     */
    private class UnsafeSet{
        ActivityCache activityCache;
        Map<StudentCache, TeacherCache> st;
    }
    /**
     * Scanner callbacks: a lost or newly seen device is recorded in lost and reported with add
     * false or true.
     */
    @Override
    public void lost(BluetoothDataCache cache) {
        LogWarpper.LogE("丢失设备：" + cache.getKey());
        lost.add(cache);
        reportBle(cache.getKey(), false);
    }

    @Override
    public void add(BluetoothDataCache cache) {
        LogWarpper.LogE("添加设备：" + cache.getKey());
        lost.remove(cache);
        reportBle(cache.getKey(), true);
    }

    private List<ActivityCache> convertTo(List<BaseCache> list) {
        List<ActivityCache> ret = new ArrayList<>();
        for (BaseCache baseCache : list) {
            ret.add((ActivityCache) baseCache);
        }
        return ret;
    }

    /**
     * Snapshot of every cached activity, not only processing ones.
     */
    private List<ActivityCache> getActivityList() {
        List<BaseCache> list = CacheContainer.getInstance().getList(CacheContainer.CacheType.ACIVITY_CACHE);
        return convertTo(list);
    }

    /**
     * Every delegate still alive gets the full list; a delegate not implementing
     * ActivityManagerInterface would fail the cast.
     */
    private void sendActivityListChangedListener() {
        List<ActivityCache> list = getActivityList();
        for (WeakReference<Object> weakReference : delegates) {
            if (weakReference != null && weakReference.get() != null) {
                ActivityManagerInterface inter = (ActivityManagerInterface) weakReference.get();
                inter.activityListChanged(list);
            }
        }
    }

    private void sendActivitySafeChangedListener(ActivityCache activityCache, Map<StudentCache, TeacherCache> st, boolean safe) {
        for (WeakReference<Object> weakReference : delegates) {
            if (weakReference != null && weakReference.get() != null) {
                ActivityManagerInterface inter = (ActivityManagerInterface) weakReference.get();
                inter.activitySafe(activityCache, safe, st);
            }
        }
    }

    /**
     * Reports the mac only for the first processing activity whose mac list holds it; the break
     * means at most one request per event.
     */
    private void reportBle(String mac, boolean add) {
        List<BaseCache> baseCaches = CacheContainer.getInstance().getList(CacheContainer.CacheType.ACIVITY_CACHE);
        for (BaseCache baseCache : baseCaches) {
            ActivityCache activityCache = (ActivityCache) baseCache;
            if (activityCache.isProgressing() && activityCache.getMacs().contains(mac)) {
                BizProxy.reportBle(activityCache.getSsid(), new String[]{mac}, add, new CommonCallback() {
                    @Override
                    public void callback(boolean result, Object data) {
                        LogWarpper.LogD(data);
                    }
                });
                break;
            }
        }
    }

    /**
     * Collects every scanned device whose student belongs to at least one class of the activity
     * and sends them in one add report. Example: scanned A, B and C, where A's student is in the
     * activity's class, B has no student and C's student is in another class, sends [A]; with no
     * match an empty array is sent.
     */
    public void reportCurrentDevices(ActivityCache cache) {
        List<String> ret = new ArrayList<>();
        List<BluetoothDataCache> caches = BluetoothDataManager.getInstance().getAllScanDeviceCache();
        for (BluetoothDataCache deviceCache : caches) {
            StudentCache studentCache = StudentManager.getInstance().getStudentByDevice(deviceCache.getKey());
            if (studentCache != null) {
                for (String cls : cache.getClasses()) {
                    if (ClassManager.getInstance().isBelongClass(studentCache, cls)) {
                        ret.add(deviceCache.getKey());
                        break;
                    }
                }
            }
        }

        String[] strings = new String[ret.size()];
        String[] macs = ret.toArray(strings);
        BizProxy.reportBle(cache.getSsid(), macs, true, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                LogWarpper.LogD(data);
            }
        });
    }

    /**
     * Replays the current alarm state on a background thread: no stored alarm reports safe with a
     * null map, otherwise the stored map is sent with safe false, under the activityCache passed
     * in rather than the stored one.
     */
    public void getUnsafeChildren(final ActivityCache activityCache) {
        ThreadDispatch.asyncBackground(new Runnable() {
            @Override
            public void run() {
                if (unsafeSets == null) {
                    sendActivitySafeChangedListener(activityCache, null, true);
                } else {
                    sendActivitySafeChangedListener(activityCache, unsafeSets.st, false);
                }
            }
        });
    }

    /**
     * The remaining scanner callbacks are required by the interface and do nothing here.
     */
    @Override
    public void connected(BluetoothDataCache cache) {

    }

    @Override
    public void disconnected(BluetoothDataCache cache) {

    }

    @Override
    public void deviceClick(BluetoothDataCache cache) {

    }

    @Override
    public void serviceDiscovered(BluetoothDataCache cache) {

    }

    @Override
    public void readCharacteristic(BluetoothDataCache cache) {

    }

    @Override
    public void a2dp(boolean connect) {

    }
}
