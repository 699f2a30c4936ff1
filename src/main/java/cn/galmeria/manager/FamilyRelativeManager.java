/*
 * Keeps the signed-in user's families, their members and the Bluetooth tags they can see in step
 * with a server reached through BizProxy, and runs the shared monitoring session a family can
 * start. One eager singleton registers itself as a delegate of the Bluetooth, map and login
 * managers, so scan events, location changes and network changes arrive through the interface
 * methods, while server pushes arrive through the handlers that onEvent installs. Most public
 * calls send a BizProxy request, update entries in CacheContainer and the MAC sets held here, then
 * answer a CommonCallback and pass the change to weakly held FamilyRelativeManagerInterface
 * listeners. The current user must be set with setMe before family or device calls, because they
 * read its key.
 */
package cn.galmeria.manager;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import cn.galmeria.antilost.DeviceDetailActivity;
import cn.galmeria.antilost.LatLonRadiusModel;
import cn.galmeria.antilost.ShowFamilyHelpFindDeviceActivity;
import cn.galmeria.bluetooth.AntiLostBluetoothManager3;
import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.bluetooth.BluetoothDataManager;
import cn.galmeria.bluetooth.BluetoothDataManagerInterface;
import cn.galmeria.cache.BaseCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.FamilyCache;
import cn.galmeria.cache.LostHistoryCache;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.biz.BizProxy;
import cn.galmeria.map.MapManager;
import cn.galmeria.map.MapManagerInterface;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.util.Alert;
import cn.galmeria.util.BaseActivity;
import cn.galmeria.util.Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

//这个manager作为家庭与扫描android手机中的蓝牙
public class FamilyRelativeManager extends Manager implements BluetoothDataManagerInterface, MapManagerInterface, LoginInterface {
    /**
     * Created eagerly when the class loads, so the constructor registers the delegates with the
     * Bluetooth, map and login managers once, before any caller can reach getInstance.
     */
    private static FamilyRelativeManager inst = new FamilyRelativeManager();
    /**
     * The signed-in user; setMe must have run before getFamily, the ownership checks and most push
     * handlers, which call me.getKey() directly.
     */
    private RelativeCache me;
    /**
     * The family whose owner ID equals the current user's key, or null when the user owns none;
     * removeRelative, setFamilyName and setFamilyImage refuse to act while it is null.
     */
    private FamilyCache myFamily;
    /**
     * Families the user belongs to but does not own; getFamily rebuilds it, and leaveFamily and
     * the add_user and remove_user pushes edit it in place, with contains checks keeping each
     * family in once.
     */
    private List<FamilyCache> otherFamily = new ArrayList<>();
    /**
     * MACs of tags this account may use: tags returned by the server for relatives, tags bound
     * here and tags shared to the family. sendDeviceListChangedInterface lists these ahead of the
     * others.
     */
    private Set<String> devices = new HashSet<>();
    /**
     * Snapshots of devices and otherDeivces taken at the last device-list broadcast;
     * sendDeviceListChangedInterface compares against them to skip an unforced broadcast when
     * neither set has changed.
     */
    private Set<String> allMyDevices = new HashSet<>();
    private Set<String> allOtherDevices = new HashSet<>();
    /**
     * Scanned MACs outside devices that the server reported free, plus tags unbound here;
     * isBLEFree skips MACs already in this set or in devices, which is why getDevices empties it
     * before asking again.
     */
    private Set<String> otherDeivces = new HashSet<>();
    /**
     * Lost-history list from the last successful getLostHistory, null until then; later calls hand
     * it out at once while a fresh list is fetched.
     */
    private List<LostHistoryCache> lostHistoryCaches;
    /**
     * MACs watched in the current session; startFamilyActivity and activityStartNofity fill it,
     * sendStopActivityInterface empties it, and getDeviceDetail sets each fetched tag's monitor
     * flag from membership here.
     */
    private List<String> monitorDevices = new ArrayList<>();
    /**
     * Session ID, assigned only from the "ssid" field in activityStartNofity and set back to null
     * when a session ends; isActivityProcessing is a non-null check on it.
     */
    private String aid;
    /**
     * User ID of whoever started the current session, taken from the same stanza as aid and
     * cleared together with it.
     */
    private String activityOwner;
    /**
     * User IDs taking part in the session; getActivityRelative maps them to cache entries and
     * sendStopActivityInterface resets their flags before clearing it.
     */
    private List<String> currentActivityUsers = new ArrayList<>();
    /**
     * Per MAC, the user IDs the server reports near that tag during the session;
     * registerDeviceLocation and the location push fill it and getDeviceAroundPeople reads it.
     */
    private Map<String, List<String>> currentActivityDeviceInfo = new HashMap<>();
    /**
     * MACs currently flagged out of range by lost-warning pushes; each push is compared against it
     * so alerts start only for newly listed MACs and stop for MACs no longer listed.
     */
    private List<String> lostDevice = new ArrayList<>();
    /**
     * Help-find requests keyed by MAC with the owner's user ID as value; when one of these MACs
     * shows up in a scan, reportScanedLostDevice reports the sighting or alerts the owner.
     */
    private Map<String, String> reportLostDevice = new HashMap<>();
    private Timer timer;

    public static FamilyRelativeManager getInstance() {
        return inst;
    }

    /**
     * Seeds reportLostDevice from the server's help-find list, a JSON object keyed by MAC whose
     * values carry the owner. The map is cleared only once a "value" object is present, so a
     * failed call keeps what was there, and entries whose value is not an object are skipped.
     */
    public void init() {
        BizProxy.getHelpFindDevice(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONObject value = Manager.getJSON((JSONObject) data, "value");
                    if (value != null) {
                        reportLostDevice.clear();
                        Set<String> keys = value.keySet();
                        for (String key : keys) {
                            JSONObject val = Manager.getJSON(value, key);
                            if (val != null) {
                                String time = Manager.getString(val, "time");
                                String owner = Manager.getString(val, "owner");
                                reportLostDevice.put(key, owner);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Drops session state, other families and the usable-device set; me, myFamily, otherDeivces
     * and the monitored lists are left as they are.
     */
    public void reset() {
        otherFamily.clear();
        aid = null;
        activityOwner = null;
        devices.clear();
    }

    /**
     * Reloads the family tree: each family in the reply's "family" array is merged into the cache
     * and becomes myFamily when its owner is the current user, otherwise it joins otherFamily.
     * Each family's members are rebuilt from its "member" array. On success
     * BizProxy.setDeviceToken is called with the user's key, the caller is answered, and then
     * listeners get the merged member list; reportSystemInfo runs as soon as the request is sent,
     * not after the reply.
     */
    public void getFamily(final CommonCallback commonCallback) {
        BizProxy.getFamily(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                copy(commonCallback);

                if (result) {
                    // Both are reset before parsing, so a family missing from the reply drops out
                    // of the lists, and myFamily stays null when no owned family is returned.
                    otherFamily.clear();
                    myFamily = null;
                    JSONArray family = ((JSONObject) data).getJSONArray("family");
                    if (family != null) {
                        for (int i = 0; i < family.size(); i++) {
                            JSONObject fitem = family.getJSONObject(i);
                            FamilyCache familyCache = (FamilyCache) CacheContainer.getInstance().
                                    update(fitem, CacheContainer.CacheType.FAMILY_CACHE);
                            if (me.getKey().equals(familyCache.getOwnerID())) {
                                myFamily = familyCache;
                            } else if (!otherFamily.contains(familyCache)) {
                                otherFamily.add(familyCache);
                            }

                            JSONArray member = fitem.getJSONArray("member");
                            // Members are cleared before the reply's list is added, so someone who
                            // left on the server no longer appears in this family.
                            familyCache.clearMembers();
                            if (member != null) {
                                for (int j = 0; j < member.size(); j++) {
                                    RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance()
                                            .update(member.getJSONObject(j), CacheContainer.CacheType.RELATIVE_CACHE);
                                    familyCache.addMember(relativeCache);
                                }
                            }
                        }
                    }

                    //设置一些环境变量
                    BizProxy.setDeviceToken("android_token", me.getKey());
                    Manager.callback(commonCallback, true, null);

                    sendRelativeListChangedInterface();
                } else {
                    Manager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });

        reportSystemInfo();
    }
    /**
     * Returns the cached family's member list; the family ID must already be in the cache.
     */
    public List<RelativeCache> getRelative(String fid) {
        FamilyCache familyCache = (FamilyCache) CacheContainer.getInstance().getCache(fid, CacheContainer.CacheType.FAMILY_CACHE);
        return familyCache.getMember();
    }
    public List<FamilyCache> getOtherFamily() {
        return otherFamily;
    }
    public FamilyCache getMyFamily() {
        return myFamily;
    }
    /**
     * Merges the members of the owned and joined families through a HashSet, so a relative in two
     * families appears once, then appends me when no family listed it. Example: myFamily {me, A}
     * and otherFamily [{B, A}] give A, B and me in hash order, so me is not necessarily last.
     */
    public List<RelativeCache> getAllRelative() {
        Set<RelativeCache> ret = new HashSet<>();
        if (myFamily != null) {
            ret.addAll(myFamily.getMember());
        }
        if (otherFamily != null) {
            for (BaseCache baseCache : otherFamily) {
                if (baseCache instanceof FamilyCache) {
                    FamilyCache familyCache = (FamilyCache) baseCache;
                    ret.addAll(familyCache.getMember());
                }
            }
        }
        List<RelativeCache> tmp = new ArrayList<>();
        tmp.addAll(ret);
        if(!tmp.contains(me)) {
            tmp.add(me);
        }
        return tmp;
    }
    /**
     * List.remove returns true while a match is left, so the empty loop body repeats until every
     * copy of me is gone from the merged list.
     */
    public List<RelativeCache> getAllRelativeExceptMe() {
        List<RelativeCache> all = getAllRelative();
        while (all.remove(me)) {
            ;
        }
        return all;
    }

    /**
     * Checks the ID against the merged relative list, which includes me, so the current user's own
     * ID returns true; a null ID returns false.
     */
    public boolean isBelongToFamily(String rid) {
        boolean ret = false;
        if (rid != null) {
            List<RelativeCache> all = getAllRelative();
            for (RelativeCache relativeCache : all) {
                if (relativeCache.getKey().equals(rid)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * True only when the family is cached and its owner ID equals userid; a null argument or an
     * uncached family gives false.
     */
    public boolean isFamilyOwner(String familyID, String userid) {
        boolean ret = false;
        if (familyID != null && userid != null) {
            FamilyCache cache = (FamilyCache) CacheContainer.getInstance().getCache(familyID, CacheContainer.CacheType.FAMILY_CACHE);
            if (cache != null) {
                ret = userid.equals(cache.getOwnerID());
            }
        }
        return ret;
    }

    /**
     * Records an analytics event, then updates the name on the server; the cached me is renamed
     * only after success and is returned to the caller.
     */
    public void setMyName(final String name, final CommonCallback commonCallback) {
        UmengUtil.event("set_my_name");

        BizProxy.setUserInfo(name, null, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    me.setName(name);
                    FamilyRelativeManager.callback(commonCallback, true, me);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }
    /**
     * Sends only the image; on success the server's "detail.img" value, not the argument, becomes
     * the cached head, and a null or empty value leaves the old head in place.
     */
    public void setMyImg(final String img, final CommonCallback commonCallback) {
        UmengUtil.event("set_my_head");

        BizProxy.setUserInfo(null, img, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    String img = ((JSONObject) data).getJSONObject("detail").getString("img");
                    if (img != null && !"".equals(img)) {
                        me.setHead(img);
                    }
                    FamilyRelativeManager.callback(commonCallback, true, me);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }
    /**
     * Asks the server which tags the relatives other than me can use and rebuilds devices from the
     * "ble" array, marking each cached tag usable. Separately, and without waiting for that reply,
     * it collects every tag in the current scan into otherDeivces, requests their details and asks
     * isBLEFree which are unowned; listeners are notified after the steps.
     */
    public void getDevices(final CommonCallback commonCallback) {
        List<RelativeCache> list = getAllRelativeExceptMe();

        String[] userid = new String[list.size()];
        int i = 0;
        for (BaseCache baseCache : list) {
            userid[i] = baseCache.getKey();
            i++;
        }
        BizProxy.getAvailableDevices(userid, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Cleared before the result is checked, so a failed request leaves devices empty
                // until the next successful load.
                devices.clear();
                if (result) {
                    List<BluetoothDataCache> ret = new ArrayList<>();
                    JSONArray bles = FamilyRelativeManager.getJSONArray((JSONObject) data, "ble");
                    if (!bles.isEmpty()) {
                        for (int i = 0; i < bles.size(); i++) {
                            JSONObject item = bles.getJSONObject(i);
                            BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().update(item, CacheContainer.CacheType.BLUETOOTH_CACHE);
                            bluetoothDataCache.setCanUse(true);
                            ret.add(bluetoothDataCache);
                            if (!devices.contains(bluetoothDataCache.getKey())) {
                                devices.add(bluetoothDataCache.getKey());
                            }
                        }
                    }

                    FamilyRelativeManager.callback(commonCallback, true, ret);
                    sendDeviceListChangedInterface();
                } else {
                     FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });

        List<BluetoothDataCache> blues = BluetoothDataManager.getInstance().getAllScanDeviceCache();
        for (BluetoothDataCache blue : blues) {
            otherDeivces.add(blue.getKey());
        }

        // Details are requested for all scanned tags, then the set is emptied before isBLEFree,
        // because isBLEFree ignores MACs already in otherDeivces and would return without asking
        // the server; only the MACs reported free are added back.
        if (!otherDeivces.isEmpty()) {
            List<String> olist = new ArrayList<>();
            olist.addAll(otherDeivces);
            getDeviceDetail(olist, null);
            String[] macs = new String[otherDeivces.size()];
            int k = 0;
            for (String mac : otherDeivces) {
                macs[k++] = mac;
            }
            otherDeivces.clear();//检查这些设备是否可用
            isBLEFree(macs, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    sendDeviceListChangedInterface();
                }
            });

            // This unforced send goes out only if the sets differ from the last broadcast
            // snapshot; the isBLEFree callback sends again after the free MACs are back.
            sendDeviceListChangedInterface();
        }

    }

    //向服务器重新请求某个人的设备列表
    private void getDevice(final String uid, final CommonCallback commonCallback) {
        // Same parsing as getDevices but for one user and without touching devices, leaving the
        // caller to decide what to do with the returned caches; an empty "ble" array answers with
        // an empty list.
        BizProxy.getAvailableDevices(new String[]{uid}, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    List<BluetoothDataCache> ret = new ArrayList<>();
                    JSONArray bles = FamilyRelativeManager.getJSONArray((JSONObject) data, "ble");
                    if (bles.isEmpty()) {
                        FamilyRelativeManager.callback(commonCallback, true, ret);
                    } else {
                        for (int i = 0; i < bles.size(); i++) {
                            JSONObject item = bles.getJSONObject(i);
                            BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().update(item, CacheContainer.CacheType.BLUETOOTH_CACHE);
                            bluetoothDataCache.setCanUse(true);
                            ret.add(bluetoothDataCache);
                        }

                        FamilyRelativeManager.callback(commonCallback, true, ret);
                    }
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }
    /**
     * Forces a device-list broadcast from a background thread, bypassing the unchanged-set check,
     * so listeners receive the current list even when no set moved.
     */
    public void getDevices() {
        ThreadDispatch.asyncBackground(new Runnable() {
            @Override
            public void run() {
                sendDeviceListChangedInterface(true);
            }
        });
    }

    /**
     * Copies devices and filters out MACs whose cache entry is not marked usable; each MAC in
     * devices is expected to have a cache entry.
     */
    public List<String> getCanUsedDevice() {
        List<String> ret = new ArrayList<>();
        ret.addAll(devices);
        List<String> del = new ArrayList<>();
        for (String mac : ret) {
            BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
            if (!bluetoothDataCache.isCanUse()) {
                del.add(mac);
            }
        }
        ret.removeAll(del);
        return ret;
    }
    /**
     * On a background thread, matches every help-find MAC against the current scan results and
     * passes the first matching cache, with the owner recorded for that MAC, to
     * reportScanedLostDevice; nothing runs when no help-find requests are held.
     */
    public void reportFindDevice() {
        ThreadDispatch.asyncBackground(new Runnable() {
            @Override
            public void run() {
                if (!reportLostDevice.isEmpty()) {
                    List<BluetoothDataCache> list = BluetoothDataManager.getInstance().getAllScanDeviceCache();

                    Set<String> keys = reportLostDevice.keySet();
                    for (String mac : keys) {
                        for (BluetoothDataCache bluetoothDataCache : list) {
                            if (bluetoothDataCache.getKey().equals(mac)) {
                                reportScanedLostDevice(bluetoothDataCache, reportLostDevice.get(bluetoothDataCache.getKey()));
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    public void unregisterDeviceList() {
    }

    /**
     * False when the MAC has no cache entry; otherwise compares the tag's owner with the current
     * user's key.
     */
    public boolean isBelongToMe(String mac) {
        boolean ret = false;
        if (CacheContainer.getInstance().contians(mac, CacheContainer.CacheType.BLUETOOTH_CACHE)) {
            BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
            ret = me.getKey().equals(bluetoothDataCache.getOwner());
        }
        return ret;

    }
    /**
     * A tag counts as free when its owner is null or empty; the MAC must be cached.
     */
    public boolean isFree(String mac) {
        BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
        return (bluetoothDataCache.getOwner() == null || "".equals(bluetoothDataCache.getOwner()));
    }
    /**
     * True for a non-null owner that differs from the current user's key; the MAC must be cached.
     */
    public boolean isBelongToOther(String mac) {
        BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
        return (bluetoothDataCache.getOwner() != null && !me.getKey().equals(bluetoothDataCache.getOwner()));
    }
    /**
     * Adds a member by phone and name. On success the returned user ID is looked up: an unknown
     * user is created from the given name and phone, cached, attached to the family, and announced
     * once its detail request returns; a known user is attached and announced at once. The
     * member's tags are then fetched and merged into devices. The caller is answered right after
     * these requests are sent, before they finish.
     */
    public void addRelative(final String fid, final String phone, final String name, final CommonCallback commonCallback) {
        UmengUtil.event("add_member_to_family");

        BizProxy.showFamily();
        BizProxy.addFamilyMember(fid, phone, name, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    String uid = Manager.getString((JSONObject) data, "userid");
                    RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().getCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
                    if (relativeCache == null) {
                        relativeCache = new RelativeCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
                        relativeCache.setName(name);
                        relativeCache.setPhone(phone);

                        CacheContainer.getInstance().put(relativeCache);
                        // The family must be cached under fid.
                        FamilyCache familyCache = (FamilyCache) CacheContainer.getInstance().getCache(fid, CacheContainer.CacheType.FAMILY_CACHE);
                        familyCache.addMember(relativeCache);

                        getUserDetail(uid, new CommonCallback() {
                            @Override
                            public void callback(boolean result, Object data) {
                                sendRelativeListChangedInterface(fid);
                                sendRelativeListChangedInterface();
                            }
                        });
                    } else {
                        FamilyCache familyCache = (FamilyCache) CacheContainer.getInstance().getCache(fid, CacheContainer.CacheType.FAMILY_CACHE);
                        familyCache.addMember(relativeCache);
                        sendRelativeListChangedInterface(fid);
                        sendRelativeListChangedInterface();
                    }
                    //某几个设备被分享到这个家庭
                    getDevice(uid, new CommonCallback() {
                        @Override
                        public void callback(boolean result, Object data) {
                            // Each returned MAC joins devices, which ignores repeats; a failed
                            // lookup leaves devices as it was.
                            if (result) {
                                List<BluetoothDataCache> bluetoothDataCaches = (List<BluetoothDataCache>) data;
                                for(BluetoothDataCache cache : bluetoothDataCaches) {
                                    if (!devices.contains(cache.getKey())) {
                                        devices.add(cache.getKey());
                                    }
                                }
                                sendDeviceListChangedInterface();
                            }
                        }
                    });
                    FamilyRelativeManager.callback(commonCallback, true, null);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }

                BizProxy.showFamily();
            }
        });
    }
    /**
     * Only members of the family the user owns can be removed; with no owned family or a null
     * member ID the caller gets the fixed refusal message and no request is sent. On success the
     * member leaves myFamily and both the merged and per-family member lists are re-sent.
     */
    public void removeRelative(final String mid, final CommonCallback commonCallback) {
        if (myFamily == null || mid == null) {
            FamilyRelativeManager.callback(commonCallback, false, null, "你不能从家庭中删除");
            return;
        }

        UmengUtil.event("remove_member_from_family");

        BizProxy.showFamily();
        BizProxy.removeFamilyMember(myFamily.getKey(), mid, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    RelativeCache cache = (RelativeCache) CacheContainer.getInstance().getCache(mid, CacheContainer.CacheType.RELATIVE_CACHE);
                    myFamily.removeMember(cache);

                    sendRelativeListChangedInterface();
                    sendRelativeListChangedInterface(myFamily.getKey());
                    FamilyRelativeManager.callback(commonCallback, true, null);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }

                BizProxy.showFamily();
            }
        });
    }

    /**
     * When no user is set it calls BaseActivity.quitapp() and returns null.
     */
    public RelativeCache getMe() {
        if (me == null) {
            BaseActivity.quitapp();
            return me;
        }
        return me;
    }
    public void setMe(RelativeCache me) {
        this.me = me;
    }

    /**
     * Creates a family owned by the current user: the reply's "family" field becomes its ID, the
     * optional "detail.img" its image, and me its first member. The new cache replaces myFamily,
     * and listeners get the family list with it first.
     */
    public void addFamily(final String name, String img, final CommonCallback commonCallback) {
        UmengUtil.event("create_my_family");

        BizProxy.createFamily(name, img, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONObject jsonObject = (JSONObject) data;
                    String id = jsonObject.getString("family");
                    JSONObject detail = Manager.getJSON(jsonObject, "detail");
                    myFamily = new FamilyCache(id, CacheContainer.CacheType.FAMILY_CACHE);
                    myFamily.setName(name);
                    if (detail != null) {
                        myFamily.setImg(detail.getString("img"));
                    }
                    myFamily.addMember(me);
                    CacheContainer.getInstance().put(myFamily);

                    sendFamilyListChangedInterface();
                    FamilyRelativeManager.callback(commonCallback, true, myFamily);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }
    /**
     * Renames the owned family; with no owned family the caller gets the fixed refusal message and
     * no request is sent. The cached name changes only after the server accepts it.
     */
    public void setFamilyName(final String name, final CommonCallback commonCallback) {
        if (myFamily == null) {
            FamilyRelativeManager.callback(commonCallback, false, null, "您不能设置其他家庭的名字");
            return;
        }

        UmengUtil.event("set_family_name");

        BizProxy.setFamilyName(myFamily.getKey(), name, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    myFamily.setName(name);
                    FamilyRelativeManager.callback(commonCallback, true, myFamily);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }
    /**
     * Changes the owned family's image; the URI stored is the one in the reply's "detail.img", and
     * a reply without "detail" leaves the cached image alone. With no owned family it refuses
     * before any request.
     */
    public void setFamilyImage(final String img, final CommonCallback commonCallback) {
        if (myFamily == null) {
            FamilyRelativeManager.callback(commonCallback, false, null, "您不能设置其他家庭的名字");
            return;
        }

        UmengUtil.event("set_family_head");

        BizProxy.setFamilyImage(myFamily.getKey(), img, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONObject detail = ((JSONObject) data).getJSONObject("detail");
                    if (detail != null) {
                        String uri = detail.getString("img");
                        myFamily.setImg(uri);
                    }
                    FamilyRelativeManager.callback(commonCallback, true, myFamily);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }
    /**
     * Answers with the cached list first when one exists and still refreshes from the server, so
     * the callback can fire twice: once with the old list and once with the new. Each refresh
     * assigns a new list instead of editing the one already handed out.
     */
    public void getLostHistory(final CommonCallback commonCallback) {
        if (lostHistoryCaches != null) {
            FamilyRelativeManager.callback(commonCallback, true, lostHistoryCaches);
        }

        BizProxy.getLostHistory(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONArray logs = Manager.getJSONArray((JSONObject) data, "logs");
                    lostHistoryCaches = new ArrayList<>();
                    for (int i = 0; i < logs.size(); i++) {
                        JSONObject item = logs.getJSONObject(i);
                        LostHistoryCache cache = new LostHistoryCache(item);
                        lostHistoryCaches.add(cache);
                    }

                    FamilyRelativeManager.callback(commonCallback, true, lostHistoryCaches);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }
    /**
     * Binds or unbinds a tag for the current user; the MAC must be cached. Binding a tag already
     * mine succeeds without a request; on success the tag becomes mine and usable and moves from
     * otherDeivces to devices. Unbinding a tag with no owner succeeds at once; on success the tag
     * turns unusable and ownerless and moves back to otherDeivces. Both success paths force a
     * device-list broadcast.
     */
    public void bindDevice(final String mac,boolean bind, final CommonCallback commonCallback) {
        final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);

        if (bind) { //绑定设备
            //如果设备已经属于我，直接返回成功
            if (isBelongToMe(mac)) {
                FamilyRelativeManager.callback(commonCallback, true, null);
                return;
            }

            UmengUtil.event("bind_device");

            BizProxy.bindDevice(mac, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    if (result) {
                        bluetoothDataCache.setOwner(me.getKey());
                        bluetoothDataCache.setCanUse(true);
                        devices.add(mac);
                        otherDeivces.remove(mac);
                        FamilyRelativeManager.callback(commonCallback, true, null);

                        sendDeviceListChangedInterface(true);
                    } else {
                        // On any failure whose reason is not "timeout" (compared
                        // case-insensitively) the MAC is dropped from otherDeivces and listeners
                        // are told; after a timeout it stays listed.
                        if (!"timeout".equalsIgnoreCase(getReason())) {
                            otherDeivces.remove(mac);
                            sendDeviceListChangedInterface();
                        }
                        FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                    }
                }
            });
        } else { //解绑设备
            if (bluetoothDataCache.getOwner() == null) {
                //设备本身没有主人
                FamilyRelativeManager.callback(commonCallback, true, null);
                return;
            }

            UmengUtil.event("unbind_device");

            BizProxy.unbindDevice(mac, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    if (result) {
                        bluetoothDataCache.setCanUse(false);
                        bluetoothDataCache.setOwner(null);
                        devices.remove(mac);
                        otherDeivces.add(mac);
                        sendDeviceListChangedInterface(true);
                        FamilyRelativeManager.callback(commonCallback, true, null);
                    } else {
                        FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                    }
                }
            });
        }
    }
    /**
     * Only a tag owned by the current user can be reported lost, and one already marked lost is
     * refused; both refusals return before any request. The report carries MapManager's current
     * latitude and longitude, and the cached tag is marked lost only once the server accepts it.
     */
    public void reportLost(final String mac, final CommonCallback commonCallback) {
        if (isBelongToMe(mac)) {
            BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
            if (bluetoothDataCache != null) {
                if (bluetoothDataCache.isLostDevice()) { //如果已经是挂失云豆了
                    FamilyRelativeManager.callback(commonCallback, "云豆已经挂失");
                    return;
                }
            }
        } else {
            FamilyRelativeManager.callback(commonCallback, "您只能挂失属于自己的云豆");
            return;
        }

        UmengUtil.event("report_device_lost");

        BizProxy.reportLost(mac, MapManager.getLat(), MapManager.getLon(), new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                    bluetoothDataCache.setLostDevice();

                    FamilyRelativeManager.callback(commonCallback, true, null);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }
    /**
     * Sends the tag, prv and the phone's position with its radius; on success the caller gets the
     * reply's "verifier_num" as an int.
     */
    public void verifyDevice(String mac, String prv, final CommonCallback commonCallback) {
        BizProxy.verifyDevice(mac, prv, MapManager.getLat(), MapManager.getLon(), MapManager.getRadius(), new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    int count = Manager.getInt((JSONObject) data, "verifier_num");
                    FamilyRelativeManager.callback(commonCallback, true, count);
                } else {
                    copy(commonCallback);
                    FamilyRelativeManager.callback(commonCallback, getShowReason());
                }
            }
        });
    }
    /**
     * Reports the tag as found, with its RSSI and the phone's position; the MAC must be cached
     * since its RSSI is read before sending. Whatever the server answers, the tag is marked normal
     * and removed from the local help-find map and from BizProxy's list, and the server's result
     * is passed on.
     */
    public void reportDeviceFind(final String mac, String owner, final CommonCallback commonCallback) {
        UmengUtil.event("find_my_device");

        final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
        BizProxy.reportFindDevice(mac, owner, bluetoothDataCache.getRssi(), MapManager.getLat(), MapManager.getLon(), MapManager.getRadius(), new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                copy(commonCallback);
                bluetoothDataCache.setNormalDevice();
                reportLostDevice.remove(mac);
                BizProxy.removeHelpFindDevice(mac);
                FamilyRelativeManager.callback(commonCallback, result, null);
            }
        });
    }
    /**
     * Fetches where the tag was last reported. A position whose latitude and longitude are both
     * within 0.1 of zero counts as none: lat 0.05, lon -0.02 gives the no-location message, while
     * lat 31.2, lon 0.05 is returned as a model. On a failed request the model from
     * BizProxy.getLocalBluetoothLocation is used instead, credited to the current user.
     */
    public void getDeviceLastLocation(final String mac, final CommonCallback commonCallback) {
        BizProxy.getDeviceLastPosition(mac, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONObject jsonObject = (JSONObject) data;
                    if (jsonObject != null) {
                        String time = Manager.getString(jsonObject, "time");
                        String uid = Manager.getString(jsonObject, "reporter");
                        JSONObject loc = Manager.getJSON(jsonObject, "location");
                        double lat = Manager.getDouble(loc, "lat");
                        double lon = Manager.getDouble(loc, "lon");
                        //如果不合法
                        if (Math.abs(lat) < 0.1 && Math.abs(lon) < 0.1) {
                            FamilyRelativeManager.callback(commonCallback, "该云豆没有最近位置信息");
                        } else {
                            float radius = (float) Manager.getDouble(loc, "radius");

                            LatLonRadiusModel model = new LatLonRadiusModel();
                            model.lat = lat;
                            model.lon = lon;
                            model.radius = radius;
                            model.lastUser = uid;
                            model.time = time;
                            FamilyRelativeManager.callback(commonCallback, true, model);
                        }
                    }
                } else {
                    LatLonRadiusModel model = BizProxy.getLocalBluetoothLocation(mac);
                    if (model != null) {
                        model.lastUser = getMe().getKey();
                        FamilyRelativeManager.callback(commonCallback, true, model);
                    } else {
                        FamilyRelativeManager.callback(commonCallback, getShowReason());
                    }
                }
            }
        });
    }
    /**
     * Withdraws a loss report; only after the server agrees is the tag marked normal and removed
     * from both help-find lists. The MAC must be cached.
     */
    public void cancelReportLost(final String mac, final CommonCallback commonCallback) {
        UmengUtil.event("cancel_report_device_lost");

        BizProxy.cancelReportLost(mac, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                    bluetoothDataCache.setNormalDevice();
                    reportLostDevice.remove(mac);
                    BizProxy.removeHelpFindDevice(mac);
                    FamilyRelativeManager.callback(commonCallback, true, null);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }
    /**
     * Once a trace is cached it is returned without asking the server again, until a new lead
     * (setClue) drops it.
     */
    public void getReportTrace(final String mac, final CommonCallback commonCallback) {
        final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
        if (bluetoothDataCache.getTrace() != null) {
            FamilyRelativeManager.callback(commonCallback, true, bluetoothDataCache.getTrace());
        } else {
            BizProxy.getReportTrace(mac, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    if (result) {
                        // Each trace entry is tagged with the MAC and its time converted by
                        // Util.getTimeByTimestamp before being appended to the cache; an empty
                        // array still answers success with whatever trace the cache holds. The MAC
                        // must be cached.
                        JSONArray trace = FamilyRelativeManager.getJSONArray((JSONObject) data, "trace");
                        if (!trace.isEmpty()) {
                            for (int i = 0; i < trace.size(); i++) {
                                JSONObject t = trace.getJSONObject(i);
                                LostHistoryCache lostHistoryCache = new LostHistoryCache(t);
                                lostHistoryCache.setDevice(mac);
                                lostHistoryCache.setTime(Util.getTimeByTimestamp(lostHistoryCache.getTime()));
                                bluetoothDataCache.addTrace(lostHistoryCache);
                            }
                        }
                        FamilyRelativeManager.callback(commonCallback, true, bluetoothDataCache.getTrace());
                    } else {
                        FamilyRelativeManager.callback(commonCallback, getShowReason());
                    }
                }
            });
        }
    }
    /**
     * Renames a tag. A missing cache entry or null name returns with no callback at all, and an
     * unchanged name succeeds without a request. setBLEInfo takes name and image together, so the
     * current image is sent to keep it.
     */
    public void setDeviceName(final String mac, final String name, final CommonCallback commonCallback) {
        final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
        if (bluetoothDataCache == null || name == null) {
            return;
        }

        if (name.equals(bluetoothDataCache.getName())) {
            FamilyRelativeManager.callback(commonCallback, true, bluetoothDataCache);
        } else {
            UmengUtil.event("set_device_name");

            BizProxy.setBLEInfo(mac, name, bluetoothDataCache.getImg(), new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    if (result) {
                        bluetoothDataCache.setName(name);
                        FamilyRelativeManager.callback(commonCallback, true, bluetoothDataCache);
                    } else {
                        FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                    }
                }
            });
        }
    }
    /**
     * Mirrors setDeviceName for the image: the current name is sent alongside so it stays as it
     * is, and the cached image changes only after success.
     */
    public void setDeviceImg(final String mac, final String img, final CommonCallback commonCallback) {
        final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
        if (bluetoothDataCache == null || img == null) {
            return;
        }

        if (img.equals(bluetoothDataCache.getImg())) {
            FamilyRelativeManager.callback(commonCallback, true, bluetoothDataCache);
        } else {
            UmengUtil.event("set_device_head");

            BizProxy.setBLEInfo(mac, bluetoothDataCache.getName(), img, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    if (result) {
                        bluetoothDataCache.setImg(img);
                        FamilyRelativeManager.callback(commonCallback, true, bluetoothDataCache);
                    } else {
                        FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                    }
                }
            });
        }
    }
    /**
     * Asks which of the given MACs are unowned. MACs already in devices or otherDeivces are
     * filtered out first; if none remain the caller gets success with null data and no request is
     * sent, and a null array gets no callback. Each MAC in "free_device" gets a cache entry if
     * needed, is marked unusable and ownerless, joins otherDeivces and has its details requested;
     * the caller receives those caches.
     */
    public void isBLEFree(String[] macs, final CommonCallback commonCallback) {
        if (macs != null) {
            List<String> tmp = new ArrayList<>();
            for (String m : macs) {
                if(!devices.contains(m) && !otherDeivces.contains(m)) {
                    tmp.add(m);
                }
            }
            if (tmp.isEmpty()) { //如果这里面没有符合的设备
                FamilyRelativeManager.callback(commonCallback, true, null);
                return;
            }
            BizProxy.isBLEFree(tmp, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    if (result) {
                        JSONArray free = Manager.getJSONArray((JSONObject) data, "free_device");
                        List<BluetoothDataCache> ret = new ArrayList<>();
                        if (free != null) {
                            List<String> needDetail = new ArrayList<>();
                            for (int i = 0; i < free.size(); i++) {
                                String m = free.getString(i);
                                needDetail.add(m);
                                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(m, CacheContainer.CacheType.BLUETOOTH_CACHE);
                                if (bluetoothDataCache == null) {
                                    bluetoothDataCache = new BluetoothDataCache(m, CacheContainer.CacheType.BLUETOOTH_CACHE);
                                    CacheContainer.getInstance().put(bluetoothDataCache);
                                }
                                bluetoothDataCache.setCanUse(false);
                                bluetoothDataCache.setOwner(null);

                                ret.add(bluetoothDataCache);

                                otherDeivces.add(m);
                            }
                            getDeviceDetail(needDetail, null);
                        }
                        FamilyRelativeManager.callback(commonCallback, true, ret);
                    } else {
                        FamilyRelativeManager.callback(commonCallback, getShowReason());
                    }
                }
            });
        }
    }
    /**
     * Starts a monitoring session. Participants are every relative with the monitor flag in any
     * cached family, each once, plus me; watched tags are the flagged ones in devices and
     * otherDeivces. Both lists are stored before the request, and the session ID comes later
     * through activityStartNofity, not from this reply. With no watched tag the caller gets the
     * fixed message and nothing is sent. When me is null nothing happens, not even a callback.
     */
    public void startFamilyActivity(final CommonCallback commonCallback) {
        if (me != null) {
            List<BaseCache> list = CacheContainer.getInstance().getList(CacheContainer.CacheType.FAMILY_CACHE);
            List<String> userid = new ArrayList<>();
            for (BaseCache baseCache : list) {
                FamilyCache familyCache = (FamilyCache) baseCache;
                for (RelativeCache relativeCache : familyCache.getMember()) {
                    if (relativeCache.isMonitor() && !userid.contains(relativeCache.getKey())) {
                        userid.add(relativeCache.getKey());
                    }
                }
            }
            if(!userid.contains(me.getKey())) {
                userid.add(me.getKey());
            }

            List<String> macs = new ArrayList<>();
            for (String mac : devices) {
                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                if (bluetoothDataCache.isMonitor() && !macs.contains(mac)) {
                    macs.add(mac);
                }
            }
            for (String mac : otherDeivces) {
                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                if (bluetoothDataCache.isMonitor() && !macs.contains(mac)) {
                    macs.add(mac);
                }
            }

            currentActivityUsers.clear();
            currentActivityUsers.addAll(userid);
            String[] userIDs = new String[userid.size()];
            userIDs = userid.toArray(userIDs);
            monitorDevices.clear();
            monitorDevices.addAll(macs);
            // Maps each watched MAC to its owner ID for the request; an unbound tag maps to a null
            // owner.
            Map<String, String> macAndOwner = new HashMap<>();
            for (String mac : macs) {
                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                macAndOwner.put(mac, bluetoothDataCache.getOwner());
            }

            if (macAndOwner.isEmpty()) {
                FamilyRelativeManager.callback(commonCallback, false, null, "至少选择一个设备进行监控");
            } else {
                // The analytics events tell one participant from several and one tag from several.
                if (userIDs.length == 1) {
                    UmengUtil.event("begin_single_activity");
                } else {
                    UmengUtil.event("begin_multi_activity");
                }
                if (macAndOwner.size() == 1) {
                    UmengUtil.event("begin_activity_with_single_device");
                } else {
                    UmengUtil.event("begin_activity_with_multi_device");
                }

                BizProxy.startFamilyActivity(userIDs, macAndOwner, new CommonCallback() {
                    @Override
                    public void callback(boolean result, Object data) {
                        if (!result) {
                            JSONObject jsonObject = (JSONObject) data;
                            // For the "user in other sessions" reason, the reply's "usrlist" IDs
                            // become cached relative names, skipping IDs not in the cache, joined
                            // with a comma by Util.join in front of the fixed text to form the
                            // reason shown to the caller.
                            if ("user in other sessions".equals(getReason())) {
                                JSONArray users = Manager.getJSONArray(jsonObject, "usrlist");
                                List<String> ulist = new ArrayList<>();
                                if (!users.isEmpty()) {
                                    for (int i = 0; i < users.size(); i++) {
                                        String uid = users.getString(i);
                                        RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().getCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
                                        if (relativeCache != null) {
                                            ulist.add(relativeCache.getName());
                                        }
                                    }
                                }
                                String names = Util.join(ulist, ",");
                                setShowReason(names + "已经在其他活动中，不能参加您这个活动");
                            }
                        }
                        FamilyRelativeManager.callback(commonCallback, result, null, getShowReason());
                    }
                });
            }
        }

    }
    /**
     * With no session the caller gets a refusal. Otherwise the caller gets success as soon as the
     * request is sent; when the reply arrives, whatever its result, local session state is
     * cleared, Bluetooth is set to the short period and listeners are told the session stopped.
     */
    public void quitFamilyActivity(final CommonCallback commonCallback) {
        if (aid == null) {
            FamilyRelativeManager.callback(commonCallback, false, null, "活动没有开始");
        } else {
            BizProxy.quitFamilyActivity(aid, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    // aid may already be null when a stop or leave push was handled first; the
                    // check keeps the teardown from running twice.
                    if (aid != null) {
                        aid = null;
                        activityOwner = null;
                        BluetoothDataManager.getInstance().setShortPeriod();
                        sendStopActivityInterface();
                    }
                }
            });
            FamilyRelativeManager.callback(commonCallback, true, null);
        }
    }

    /**
     * Leaves a family. For the owned one myFamily is cleared; for any other, which must be cached,
     * me is removed from its members and it leaves otherFamily. Listeners then get the new family
     * list; a null fid is refused before any request.
     */
    public void leaveFamily(final String fid, final CommonCallback commonCallback) {
        if (fid == null) {
            FamilyRelativeManager.callback(commonCallback, false, null, "家庭不存在");
            return;
        }

        UmengUtil.event("quit_from_family");

        BizProxy.leaveFamily(fid, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    FamilyCache familyCache = (FamilyCache) CacheContainer.getInstance().getCache(fid, CacheContainer.CacheType.FAMILY_CACHE);
                    if (myFamily != null && myFamily.equals(familyCache)) {
                        myFamily = null;
                    } else {
                        familyCache.removeMember(me);
                        otherFamily.remove(familyCache);
                    }

                    sendFamilyListChangedInterface();

                    FamilyRelativeManager.callback(commonCallback, true, null);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                }
            }
        });
    }

    /**
     * Fetches details only for MACs without a cache entry, or not in devices and not yet detailed.
     * A null or empty list yields a failure callback with no data. When nothing needs fetching, the
     * callback gets the cache entries for the whole list; otherwise it gets only the freshly
     * fetched entries.
     */
    public void getDeviceDetail(List<String> mac, final CommonCallback commonCallback) {
        if (mac == null || mac.isEmpty()) {
            FamilyRelativeManager.callback(commonCallback, false, null);
        } else {
            final List<BluetoothDataCache> all = new ArrayList<>();
            final List<String> need = new ArrayList<>();
            for (String m : mac) {
                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(m, CacheContainer.CacheType.BLUETOOTH_CACHE);
                // A MAC in devices that has a cache entry is never refetched, whether or not its
                // details were loaded; a MAC outside devices is fetched until its details are
                // marked loaded.
                if (bluetoothDataCache == null || (!devices.contains(m) && !bluetoothDataCache.isHasDetailInfo())) {
                    need.add(m);
                }
                // A null entry is added for an uncached MAC, but such a MAC always lands in need,
                // so this list only reaches the caller when every entry is non-null.
                all.add(bluetoothDataCache);
            }
            if (need.isEmpty()) {
                FamilyRelativeManager.callback(commonCallback, true, all);
            } else {
                BizProxy.getDeviceDetail(need, new CommonCallback() {
                    @Override
                    public void callback(boolean result, Object data) {
                        if (result) {
                            // This local shadows the devices field inside the callback; the field
                            // itself is not touched here.
                            JSONArray devices = Manager.getJSONArray((JSONObject) data, "info");
                            List<BluetoothDataCache> ret = new ArrayList<>();
                            for (int i = 0; i < devices.size(); i++) {
                                JSONObject de = devices.getJSONObject(i);
                                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().update(de, CacheContainer.CacheType.BLUETOOTH_CACHE);
                                bluetoothDataCache.setHasDetail();
                                // Each fetched entry's monitor flag is rewritten from
                                // monitorDevices, so the flag follows the session's watched list.
                                if (monitorDevices != null && monitorDevices.contains(bluetoothDataCache.getKey())) {
                                    bluetoothDataCache.setMonitor(true);
                                } else {
                                    bluetoothDataCache.setMonitor(false);
                                }
                                ret.add(bluetoothDataCache);
                            }
                            FamilyRelativeManager.callback(commonCallback, true, ret);
                        } else {
                            FamilyRelativeManager.callback(commonCallback, false, null, getShowReason());
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and any change they make
     * alters the session's watched list.
     */
    public List<String> getMonitorDevices() {
        return monitorDevices;
    }
    /**
     * Subscribes to the current session after clearing the per-tag user map. The reply's
     * "info.stanza.devices" object maps each MAC to a record: when its "num" is above zero the
     * "users" array is stored for getDeviceAroundPeople, and a present "location" is sent to
     * listeners as a position update.
     */
    public void registerDeviceLocation() {
        UmengUtil.event("monitor_device_map");

        currentActivityDeviceInfo.clear();
        BizProxy.registerActivity(aid, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONObject info = ((JSONObject) data).getJSONObject("info");
                    if (info != null) {
                        JSONObject stanza = info.getJSONObject("stanza");
                        if (stanza != null) {
                            JSONObject devices = stanza.getJSONObject("devices");
                            if (devices != null) {
                                Set<String> keys = devices.keySet();
                                for (String mac : keys) {
                                    JSONObject val = devices.getJSONObject(mac);
                                    JSONObject loc = val.getJSONObject("location");

                                    // num is unboxed to an int, so each device record is expected
                                    // to carry it.
                                    int num = val.getInteger("num");
                                    if(num > 0) {
                                        List<String> u = new ArrayList<String>();
                                        JSONArray users = Manager.getJSONArray(val, "users");
                                        for(int i =0;i<users.size();i++) {
                                            u.add(users.getString(i));
                                        }
                                        currentActivityDeviceInfo.put(mac, u);
                                    }
                                    if (loc != null) {
                                        sendDeviceLocationChangedInterface(mac, loc.getDouble("lat"), loc.getDouble("lon"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Unsubscribes from the current session; the reply is ignored.
     */
    public void unRegisterDeviceLocation() {
        BizProxy.unregisterActivity(aid, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {

            }
        });
    }
    /**
     * Asks for a running session. When one exists its stanza goes through activityStartNofity,
     * which sets aid and owner and starts monitoring, and the caller gets success; a successful
     * reply with no "activity" produces no callback.
     */
    public void getMyActivity(final CommonCallback commonCallback) {
        BizProxy.getMyActivity(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONObject activity  = ((JSONObject) data).getJSONObject("activity");
                    if (activity != null) {
                        JSONObject stanza = activity.getJSONObject("stanza");
                        activityStartNofity(stanza);
                        FamilyRelativeManager.callback(commonCallback, true, null);
                    }
                } else {
                    FamilyRelativeManager.callback(commonCallback, getShowReason());
                }
            }
        });
    }
    /**
     * Re-reads the running session, then tells the server which watched tags the phone sees now.
     * Each watched MAC found in the current scan goes to add and its scan entry is taken out so it
     * is not matched again; every other watched MAC goes to remove. Example: watched [A, B] and
     * scanned [A, C] send add [A] and remove [B].
     */
    public void reGetMyActivity() {
        getMyActivity(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    List<BluetoothDataCache> scaned = new ArrayList<>();
                    scaned.addAll(BluetoothDataManager.getInstance().getAllScanDeviceCache());

                    List<String> add = new ArrayList<>();
                    List<String> remove = new ArrayList<>();

                    for (String mac : monitorDevices) {
                        BluetoothDataCache find = null;
                        for (BluetoothDataCache bluetoothDataCache : scaned) {
                            if (bluetoothDataCache.getKey().equals(mac)) {
                                find = bluetoothDataCache;
                                add.add(mac);
                                break;
                            }
                        }
                        if (find != null) {
                            scaned.remove(find);
                        } else {
                            remove.add(mac);
                        }
                    }
                    BizProxy.reportFamilyBle(aid, add, remove, MapManager.getLat(), MapManager.getLon(), MapManager.getRadius());
                    sendDeviceListChangedInterface();
                } else {
                    // Reached when the lookup fails; a successful reply without a session never
                    // calls back here, so that case leaves aid as it was.
                    aid = null;
                    sendStopActivityInterface();
                }
            }
        });
    }

    /**
     * Merges the profile in the reply's "info" object into the relative cache and returns the
     * merged entry.
     */
    public void getUserDetail(String uid, final CommonCallback commonCallback) {
        BizProxy.getUseDetail(uid, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONObject info = ((JSONObject) data).getJSONObject("info");
                    RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().update(info, CacheContainer.CacheType.RELATIVE_CACHE);

                    FamilyRelativeManager.callback(commonCallback, result, relativeCache);
                } else {
                    FamilyRelativeManager.callback(commonCallback, result, null, getShowReason());
                }
            }
        });
    }

    /**
     * Sets whether a tag is shared with the family; the MAC must be cached. Asking for the state
     * it already has fails at once without a request, and the cached flag changes only on success.
     */
    public void shareDevice(final String mac, final boolean share, final CommonCallback commonCallback) {
        final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance()
                .getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
        if ( bluetoothDataCache.isShareToFamily() == share ) {
            FamilyRelativeManager.callback(commonCallback, false, null);
        } else {
            UmengUtil.event("share_device_to_family");

            BizProxy.shareDevice(mac, share, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    if (result) {
                        bluetoothDataCache.setShareToFamily(share);
                    }
                    FamilyRelativeManager.callback(commonCallback, result, null, getShowReason());
                }
            });
        }
    }

    /**
     * Turns volunteer help on or off. Nothing is sent and no callback runs when me is null or
     * already has that value; otherwise the local flag changes before the request and the caller
     * is told success whatever the server replies.
     */
    public void setVolunteer(final boolean volunteer, final CommonCallback commonCallback) {
        if (me != null && volunteer != me.isVip()) {
            if (me != null) {
                me.setVip(volunteer);
            }
            if (volunteer) {
                UmengUtil.event("open_assistence");
            } else {
                UmengUtil.event("close_assistence");
            }

            BizProxy.setVolunteer(volunteer, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    FamilyRelativeManager.callback(commonCallback, true, null);
                }
            });
        }
    }

    /**
     * Records which mode was chosen as an analytics event; no request is sent and the callback is
     * not called.
     */
    public void setDeviceMode(boolean scanMode, final CommonCallback commonCallback) {
        if (scanMode) {
            UmengUtil.event("set_device_near_mode");
        } else {
            UmengUtil.event("set_device_normal_mode");
        }
    }

    /**
     * Maps session user IDs to relative cache entries in order; an ID not in the cache gives a
     * null element.
     */
    public List<RelativeCache> getActivityRelative() {
        List<RelativeCache> ret = new ArrayList<>();
        for (String uid : currentActivityUsers) {
            BaseCache baseCache = CacheContainer.getInstance().getCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
            ret.add((RelativeCache) baseCache);
        }
        return ret;
    }
    /**
     * Maps watched MACs to Bluetooth cache entries in order; a MAC not in the cache gives a null
     * element.
     */
    public List<BluetoothDataCache> getActivityDevices() {
        List<BluetoothDataCache> ret = new ArrayList<>();
        for (String mac : monitorDevices) {
            BaseCache baseCache = CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
            ret.add((BluetoothDataCache) baseCache);
        }
        return ret;
    }
    public boolean isActivityProcessing() {
        return aid != null;
    }
    /**
     * Outside a session, passes 10000 and 120000 to the Bluetooth manager's scanInterval; during a
     * session the scan timing is left to setLongPeiod and setShortPeriod.
     */
    public void enterBackground() {
        if (!isActivityProcessing()) {
            AntiLostBluetoothManager3.getInstance().scanInterval(10000, 120000);
        }
    }

    /**
     * True only when a session owner is recorded, a user is set, and the two IDs match.
     */
    public boolean isMyActivity() {
        return activityOwner != null && me != null && me.getKey().equals(activityOwner);
    }
    public boolean isActivityOwner(String owner) {
        return activityOwner != null && owner != null ? activityOwner.equals(owner) : false;
    }

    /**
     * Null when no session owner is recorded; otherwise the owner's relative cache entry, which is
     * itself null when that user is not cached.
     */
    public RelativeCache getActivityOwner() {
        return activityOwner != null ? (RelativeCache) CacheContainer.getInstance().getCache(activityOwner, CacheContainer.CacheType.RELATIVE_CACHE) : null;
    }
    /**
     * Hands the reply's "info" object about the tag's latest report to the caller as raw JSON.
     */
    public void getNewReportInfo(String mac, final CommonCallback commonCallback) {
        BizProxy.getNewReportInfo(mac, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    JSONObject info = Manager.getJSON((JSONObject) data, "info");
                    FamilyRelativeManager.callback(commonCallback, true, info);
                } else {
                    copy(commonCallback);
                    FamilyRelativeManager.callback(commonCallback, getShowReason());
                }
            }
        });
    }
    /**
     * Sends the reset with no callback, so no caller learns its outcome.
     */
    public void resetNewReportInfo(String mac) {
        BizProxy.resetNewReportInfo(mac, null);
    }
    /**
     * Returns a new empty list for an unknown MAC so callers can iterate without a null check; a
     * known MAC returns the stored list itself.
     */
    public List<String> getDeviceAroundPeople(String mac) {
        List<String> list = currentActivityDeviceInfo.get(mac);
        return list == null ? new ArrayList<String>() : list;
    }
    /**
     * Acts on the reply's type rather than its result flag: a JSON object answers success, with
     * helper_num and found_times stored on the callback through setData, and anything else answers
     * failure.
     */
    public void getStatistic(final CommonCallback commonCallback) {
        BizProxy.getStatistic(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (data instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) data;
                    int user_num = Manager.getInt(jsonObject, "user_num");
                    int helpNum = Manager.getInt(jsonObject, "helper_num");
                    int lost_items = Manager.getInt(jsonObject, "lost_items");
                    int report_times = Manager.getInt(jsonObject, "report_times");
                    int foundItems = Manager.getInt(jsonObject, "found_times");
                    commonCallback.setData("helper_num", helpNum);
                    commonCallback.setData("found_times", foundItems);
                    FamilyRelativeManager.callback(commonCallback, true, null);
                } else {
                    FamilyRelativeManager.callback(commonCallback, false, null);
                }
            }
        });
    }

    /**
     * Called when a scanned tag disappears. A tag listed in devices or otherDeivces forces a
     * device-list broadcast, and during a session a watched tag is reported to the server as no
     * longer seen, with the phone's position.
     */
    @Override
    public void lost(BluetoothDataCache cache) {
        LogWarpper.LogI("丢失设备：" + cache.getKey());
        if (devices.contains(cache.getKey())
                || otherDeivces.contains(cache.getKey())) {
            sendDeviceListChangedInterface(true);
        }
        if (isActivityProcessing() && monitorDevices.contains(cache.getKey())) {
            BizProxy.reportFamilyBle(aid, new String[] {cache.getKey()},false , MapManager.getLat(), MapManager.getLon(), MapManager.getRadius());
        }
    }
    /**
     * Called when a tag appears in the scan. isBLEFree is asked about it and the broadcast is
     * forced in either case, since isBLEFree calls back at once for an already listed MAC; during
     * a session a watched tag is reported as seen; a tag on the help-find map is handled at once;
     * and the tag's position is sent straight to the server.
     */
    @Override
    public void add(BluetoothDataCache cache) {
        LogWarpper.LogI("扫描到设备：" + cache.getKey());
        isBLEFree(new String[] {cache.getKey()}, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                sendDeviceListChangedInterface(true);
            }
        });
        if (isActivityProcessing() && monitorDevices.contains(cache.getKey())) {
            BizProxy.reportFamilyBle(aid, new String[] {cache.getKey()},true, MapManager.getLat(), MapManager.getLon(), MapManager.getRadius());
        }

        if (reportLostDevice.containsKey(cache.getKey())) {
            reportScanedLostDevice(cache, reportLostDevice.get(cache.getKey()));
        }

        List<String> list = new ArrayList<>();
        list.add(cache.getKey());
        //发现设备，立即汇报该设备位置
        BizProxy.reportShareDevicePosition(list, MapManager.getLat(), MapManager.getLon(), MapManager.getRadius());
    }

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

    /**
     * State shared across locationChanged calls: lat and lon hold the coordinates last sent, and
     * each time field holds the milliseconds of the last send of its kind. All start at zero, so
     * the first qualifying move sends every report that applies.
     */
    static double lat = 0;
    static double lon = 0;
    static long reportTime = 0;
    static long reportShareTime = 0;
    static long reportUserTime = 0;
    @Override
    public void locationChanged() {
        // Runs only when the phone moved more than 0.00005 degrees in latitude or longitude since
        // the last sent position: 30.00000 to 30.00004 is ignored, 30.00000 to 30.00006 qualifies.
        // The user's position goes out at most every 6 seconds during a session and every 15
        // minutes otherwise, nearby tags at most every 15 seconds. The baseline moves only when
        // something was sent, so small moves inside the wait windows keep being measured from the
        // last sent point.
        double lat_differ = Math.abs(MapManager.getLat() - lat);
        double lon_differ = Math.abs(MapManager.getLon() - lon);
        if (lat_differ > 0.00005 || lon_differ > 0.00005) {
            long time = System.currentTimeMillis();
            boolean isSend = false;
            if (isActivityProcessing()) {
                if (time - reportTime > 6 * 1000) {
                    reportTime = time;
                    BizProxy.reportFamilyLocation(MapManager.getLat(), MapManager.getLon(), MapManager.getRadius(), new CommonCallback() {
                        @Override
                        public void callback(boolean result, Object data) {

                        }
                    });

                    isSend = true;
                }
            } else {
                if (time - reportUserTime >= 15 * 60 * 1000) {
                    reportUserTime = time;
                    BizProxy.reportFamilyLocation(MapManager.getLat(), MapManager.getLon(), MapManager.getRadius(), new CommonCallback() {
                        @Override
                        public void callback(boolean result, Object data) {

                        }
                    });

                    isSend = true;
                }
            }

            if (time - reportShareTime > 15 * 1000) {
                reportShareTime = time;

                List<String> macs = new ArrayList<>();
                // Only tags in devices that the cache marks nearby are included; the list may be
                // empty and is still sent.
                for (String mac : devices) {
                    BluetoothDataCache cache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                    if (cache.isNearby()) {
                        macs.add(cache.getKey());
                    }
                }

                isSend = true;
                BizProxy.reportShareDevicePosition(macs, MapManager.getLat(), MapManager.getLon(), MapManager.getRadius());
            }

            if (isSend) {
                lat = MapManager.getLat();
                lon = MapManager.getLon();
            }
        }
    }

    @Override
    public void login(boolean success) {

    }

    @Override
    public void networkStateChanged(boolean connected) {
        // After the network comes back for a logged-in user, reloads families and then, once that
        // reply is in, the device list; BizProxy.getAllBluetoothLocation is requested alongside.
        if (LoginManager.getInstance().isLogin() && connected) {
            getFamily(new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    getDevices(null);

                }
            });
            BizProxy.getAllBluetoothLocation();
        }

    }

    @Override
    public void appInitSuccess() {
        // Installs the push handlers when the app reports it has initialised.
        onEvent();
    }

    @Override
    public void a2dp(boolean connect) {

    }

    /**
     * Registers the singleton as a delegate of the Bluetooth, map and login managers so their
     * callbacks reach the interface methods here.
     */
    private FamilyRelativeManager(){
        BluetoothDataManager.getInstance().addDelegate(this);
        MapManager.getInstance().addDelegate(this);
        LoginManager.getInstance().addDelegate(this);
    }
    /**
     * Tells the server which watched tags are currently scanned or connected, all as present; it
     * needs aid set and monitorDevices filled, which activityStartNofity does before calling it.
     */
    private void reportCurrentDevices() {
        List<String> ret = new ArrayList<>();
        List<BluetoothDataCache> caches = BluetoothDataManager.getInstance().getAllScanAndConnectedDevice();
        for (BluetoothDataCache cache : caches) {
            if (monitorDevices.contains(cache.getKey())) {
                ret.add(cache.getKey());
            }
        }
        String[] strings = new String[ret.size()];
        strings = ret.toArray(strings);

        BizProxy.reportFamilyBle(aid, strings, true, MapManager.getLat(), MapManager.getLon(), MapManager.getRadius());
    }

    /**
     * Flattens the members of every cached family, not only myFamily and otherFamily, into one
     * list without removing repeats, and hands it to each live listener; cleared references and
     * delegates of other types are skipped.
     */
    private void sendRelativeListChangedInterface() {
        List<RelativeCache> ret = new ArrayList<>();
        List<BaseCache> list = CacheContainer.getInstance().getList(CacheContainer.CacheType.FAMILY_CACHE);
        for (BaseCache baseCache : list) {
            if (baseCache instanceof FamilyCache) {
                FamilyCache familyCache = (FamilyCache) baseCache;
                ret.addAll(familyCache.getMember());
            }
        }

        for (WeakReference<Object> weakReference : getDelegate()) {
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                familyRelativeManagerInterface.familyRelativeChanged(ret);
            }
        }
    }
    private void sendFamilyListChangedInterface() {
        // Listeners receive only the families held in myFamily and otherFamily, not every cached
        // family.
        for (WeakReference<Object> weakReference : getDelegate()) {
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                // Each listener gets a list of its own.
                List<FamilyCache> ret = new ArrayList<>();
                if (myFamily != null) { //我的家庭要放在第一个
                    ret.add(myFamily);
                }
                ret.addAll(otherFamily);
                familyRelativeManagerInterface.familyListChanged(ret);
            }
        }
    }
    /**
     * The family must be cached under fid; every listener receives the same member list object.
     */
    private void sendRelativeListChangedInterface(String fid) {
        FamilyCache familyCache = (FamilyCache) CacheContainer.getInstance().getCache(fid, CacheContainer.CacheType.FAMILY_CACHE);
        for (WeakReference<Object> weakReference : getDelegate()) {
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                familyRelativeManagerInterface.familyRelativeChanged(fid, familyCache.getMember());
            }
        }
    }
    /**
     * Logs the position and forwards it to each live listener.
     */
    private void sendDeviceLocationChangedInterface(String mac, double lat, double lon) {
        LogWarpper.log("设备：" + mac + "的纬度位置：" + lat + ", 经度：" + lon);
        for (WeakReference<Object> weakReference : getDelegate()) {
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                familyRelativeManagerInterface.deviceLocationChanged(mac, lat, lon);
            }
        }
    }

    //mac和last_user都为空，表示全部安全
    private void sendDeviceLostInterface(String mac, String last_user) {
        if (mac == null && last_user == null) {
            LogWarpper.log("设备全部安全");
        } else {
            LogWarpper.log("设备：" + mac + "丢失, last_user:" + last_user);
        }
        // Listeners receive only the MAC; last_user is used for the log line alone, and a null MAC
        // is passed through as the all-clear.
        for (WeakReference<Object> weakReference : getDelegate()) {
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                familyRelativeManagerInterface.deviceLostWarning(mac);
            }
        }

    }

    /**
     * Forwards one tag's shared-position model to each live listener.
     */
    private void sendShareBlePositionChangeInterface(String mac, LatLonRadiusModel model) {
        for (WeakReference<Object> weakReference : getDelegate()) {
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                familyRelativeManagerInterface.shareBlePositionChange(mac, model);
            }
        }
    }

    private void sendDeviceListChangedInterface() {
        sendDeviceListChangedInterface(false);
    }
    /**
     * Builds the combined list, devices first then otherDeivces, each cache once. Unless forced,
     * it returns when both sets equal the snapshots from the last broadcast; otherwise it takes
     * new snapshots before notifying, so an unforced call made while unknown MACs are still being
     * fetched returns early. Unknown MACs are fetched through getDeviceDetail and appended before
     * listeners hear of the list; with none unknown they are told at once.
     */
    private void sendDeviceListChangedInterface(boolean isDirectlySend) {
        List<BluetoothDataCache> ret = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (String mac : devices) {
            BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
            if (bluetoothDataCache == null) {
                unknown.add(mac);
            } else if (!ret.contains(bluetoothDataCache)) {
                ret.add(bluetoothDataCache);
            }
        }

        for (String mac : otherDeivces) {
            BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
            if (bluetoothDataCache == null) {
                unknown.add(mac);
            } else if (!ret.contains(bluetoothDataCache)) {
                ret.add(bluetoothDataCache);
            }
        }

        // Example: devices {A}, otherDeivces {B} and snapshots {A} and {B} return here; binding B
        // moves it into devices, so the sets differ, and bindDevice forces the send anyway.
        if (!isDirectlySend && Util.isSetEqual(devices, allMyDevices) && Util.isSetEqual(otherDeivces, allOtherDevices)) {
            return;
        }

        allMyDevices.clear();
        allOtherDevices.clear();
        allMyDevices.addAll(devices);
        allOtherDevices.addAll(otherDeivces);

        if (!unknown.isEmpty()) {
            LogWarpper.LogI("共有设备数量：" + ret.size());
            getDeviceDetail(unknown, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    // On a failed fetch data is null and the list goes out without the unknown
                    // MACs.
                    if (data != null) {
                        List<BluetoothDataCache> bluetoothDataCaches = (List<BluetoothDataCache>) data;
                        ret.addAll(bluetoothDataCaches);
                    }
                    LogWarpper.LogI("显示设备数量：" + ret.size());
                    for (WeakReference<Object> weakReference : getDelegate()) {
                        if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                            FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                            familyRelativeManagerInterface.deviceListChanged(ret);
                        }
                    }
                }
            });
        }  else {
            for (WeakReference<Object> weakReference : getDelegate()) {
                if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                    FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                    familyRelativeManagerInterface.deviceListChanged(ret);
                }
            }
        }
    }

    private void sendStartActivityInterface() {
        // A session's out-of-range tracking starts from empty before listeners are told.
        lostDevice.clear();
        for (WeakReference<Object> weakReference : getDelegate()) {
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                familyRelativeManagerInterface.startActivity();
            }
        }
    }
    /**
     * Stops every alert, clears the out-of-range list, calls MapManager.startOnce(), and resets
     * flags before clearing the lists: watched tags become unmonitored and safe, participants
     * unmonitored and not quit. Each MAC and user ID in the lists must have a cache entry.
     * Listeners hear of the stop last, after the state is gone.
     */
    private void sendStopActivityInterface() {
        Alert.stop();
        lostDevice.clear();
        MapManager.getInstance().startOnce();
        for (String mac : monitorDevices) {
            BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
            bluetoothDataCache.setMonitor(false);
            bluetoothDataCache.setActivitySafe(true);
        }
        monitorDevices.clear();
        for (String uid : currentActivityUsers) {
            RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().getCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
            relativeCache.setMonitor(false);
            relativeCache.setQuitActivity(false);
        }
        currentActivityUsers.clear();
        currentActivityDeviceInfo.clear();

        for (WeakReference<Object> weakReference : getDelegate()) {
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                familyRelativeManagerInterface.stopActivity();
            }
        }
    }
    /**
     * Marks the departing user as quit when cached, then tells listeners the ID even when it is
     * not cached.
     */
    private void sendLeaveActivityInterface(String uid) {
        RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().getCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
        if (relativeCache != null) {
            relativeCache.setQuitActivity(true);
        }
        for (WeakReference<Object> weakReference : getDelegate()) {
            if (weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyRelativeManagerInterface) {
                FamilyRelativeManagerInterface familyRelativeManagerInterface = (FamilyRelativeManagerInterface) weakReference.get();
                familyRelativeManagerInterface.leaveActivity(uid);
            }
        }
    }

    /**
     * Adopts a session described by a server stanza: sets aid from "ssid" and the owner, rebuilds
     * monitorDevices and currentActivityUsers, creates cache entries for unknown tags and users
     * and requests their details, broadcasts the device list, switches Bluetooth to the long
     * period, reports which watched tags are present, tells listeners the session started and
     * calls MapManager.startLoop(). "devices" may be an array of MACs or an object keyed by MAC
     * with per-tag records.
     */
    private void activityStartNofity(JSONObject activity) {
        // Both lists are cleared first so a new stanza replaces the previous session instead of
        // adding to it.
        currentActivityUsers.clear();
        monitorDevices.clear();

        aid = activity.getString("ssid");
        activityOwner = activity.getString("owner");

        if (activity.get("devices") instanceof JSONArray) {
            JSONArray devices = Manager.getJSONArray(activity, "devices");
            if (!devices.isEmpty()) {
                for (int i = 0; i < devices.size(); i++) {
                    final String mac = devices.getString(i);
                    monitorDevices.add(mac);
                    List<String> uninfo = new ArrayList<>();
                    final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                    if (bluetoothDataCache != null) {
                        bluetoothDataCache.setMonitor(true);
                        bluetoothDataCache.setActivitySafe(true);
                    } else {
                        uninfo.add(mac);
                        BluetoothDataCache newCache = new BluetoothDataCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                        CacheContainer.getInstance().put(newCache);
                        newCache.setMonitor(true);
                    }
                    // Called once per MAC with a list of at most one entry; an empty list makes no
                    // request.
                    getDeviceDetail(uninfo, null);
                }
            }
        } else if(activity.get("devices") instanceof JSONObject) {
            JSONObject devices = activity.getJSONObject("devices");
            Set<String> keys = devices.keySet();
            for (final String mac : keys) {
                monitorDevices.add(mac);
                List<String> uninfo = new ArrayList<>();
                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                if (bluetoothDataCache != null) {
                    bluetoothDataCache.setMonitor(true);
                    bluetoothDataCache.setActivitySafe(true);
                    // In the object form an existing entry is also refetched when its details were
                    // never loaded; the array form refetches only MACs with no cache entry.
                    if (!bluetoothDataCache.isHasDetailInfo()) {
                        uninfo.add(mac);
                    }
                } else {
                    uninfo.add(mac);
                    bluetoothDataCache = new BluetoothDataCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                    CacheContainer.getInstance().put(bluetoothDataCache);
                    bluetoothDataCache.setMonitor(true);
                    bluetoothDataCache.setActivitySafe(true);
                }

                // An empty "users" array means no participant reports the tag, so it counts as
                // safe only when this phone sees it nearby; with any reporter it is safe. Example:
                // users [] and not nearby marks it unsafe.
                JSONArray users = Manager.getJSONArray(devices.getJSONObject(mac), "users");
                if (users.isEmpty()) {
                    if (bluetoothDataCache.isNearby()) { //如果在附近
                        bluetoothDataCache.setActivitySafe(true);
                    } else { //如果不在附近
                        bluetoothDataCache.setActivitySafe(false);
                    }
                } else {
                    bluetoothDataCache.setActivitySafe(true);
                }
                getDeviceDetail(uninfo, new CommonCallback() {
                    @Override
                    public void callback(boolean result, Object data) {
                        if (data != null) {
                            sendDeviceListChangedInterface();
                        }
                    }
                });
            }

        }
        // Unknown participants get a bare cache entry so later lookups find one, and every
        // participant's profile is requested again; that request's result is ignored.
        JSONArray users = Manager.getJSONArray(activity, "users");
        if (!users.isEmpty()) {
            for (int i = 0; i <users.size(); i++) {
                String uid = users.getString(i);
                currentActivityUsers.add(uid);

                if (!CacheContainer.getInstance().contians(uid, CacheContainer.CacheType.RELATIVE_CACHE)) { //log:没有这个家庭成员
                    RelativeCache relativeCache = new RelativeCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
                    CacheContainer.getInstance().put(relativeCache);
                }
                getUserDetail(uid, new CommonCallback() {
                    @Override
                    public void callback(boolean result, Object data) {

                    }
                });
            }
        }

        sendDeviceListChangedInterface();

        // aid and monitorDevices are set above before reportCurrentDevices sends them, and
        // listeners learn of the start only after the lists are ready.
        BluetoothDataManager.getInstance().setLongPeiod();
        reportCurrentDevices();

        sendStartActivityInterface();
        MapManager.getInstance().startLoop();
    }
    /**
     * Handles a help-find tag seen in the scan; nothing happens while me is null. If the current
     * user owns it, the lost-tag page opens on the main thread with a note that it is nearby.
     * Otherwise its details are requested and the sighting is reported with RSSI and position; a
     * "not lost item" refusal drops it from reportLostDevice so later scans skip it, and on
     * success the page opens only when the owner is a family member other than me.
     */
    private void reportScanedLostDevice(final BluetoothDataCache bluetoothDataCache, final String owner) {
        if (me != null) {
            if (me.getKey().equals(owner)) { //如果自己是物主
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = "您丢失的 " + bluetoothDataCache.getName() + " 就在附近，请仔细查找";
                        Map<String, String> val = new HashMap<>();
                        val.put("data", bluetoothDataCache.getKey());
                        val.put("owner", owner);
                        val.put("text", title);
                        BaseActivity.pushActivity(ShowFamilyHelpFindDeviceActivity.class, val);
                    }
                });
            } else { //如果自己不是物主
                List<String> d = new ArrayList<>();
                d.add(bluetoothDataCache.getKey());
                getDeviceDetail(d, null);
                BizProxy.reportScanedDevice(bluetoothDataCache.getKey(), owner, bluetoothDataCache.getRssi(),
                        MapManager.getLat(), MapManager.getLon(), MapManager.getRadius(), new CommonCallback() {
                            @Override
                            public void callback(boolean result, Object data) {
                                if (!result) {
                                    if ("not lost item".equals(getReason())) {
                                        reportLostDevice.remove(bluetoothDataCache.getKey());
                                    }
                                } else {
                                    ThreadDispatch.asyncMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isBelongToFamily(owner) && !me.getKey().equals(owner)) {
                                                Map<String, String> val = new HashMap<>();
                                                val.put("data", bluetoothDataCache.getKey());
                                                val.put("owner", owner);
                                                BaseActivity.pushActivity(ShowFamilyHelpFindDeviceActivity.class, val);
                                            }
                                        }
                                    });
                                }
                            }
                        });
            }
        }
    }

    private void reportSystemInfo() {
    }

    /**
     * Registers the server push handlers, each reading its event from the "stanza" inside the
     * push's "msg" object.
     */
    public void onEvent() {
        //有人开启了活动
        BizProxy.onActivityStart(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Session started by anyone: the starter's name goes into a local notice when
                // cached, and the stanza is adopted as the current session.
                JSONObject msg = ((JSONObject) data).getJSONObject("msg");
                if (msg != null) {
                    JSONObject stanza = msg.getJSONObject("stanza");
                    String owner = stanza.getString("owner");
                    RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().getCache(owner, CacheContainer.CacheType.RELATIVE_CACHE);
                    if (relativeCache != null) {
                        notifyLocalMsg(relativeCache.getName() + " 开启了活动");
                    }
                    activityStartNofity(stanza);
                }
            }
        });

        //监控中的云豆超出范围通知
        BizProxy.onLostWarning(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Out-of-range pushes. An object under "devices" means all watched tags are safe:
                // each is reset, listeners get the all-clear and every alert stops. An array lists
                // the tags now out of range and is compared with lostDevice. Example: lostDevice
                // [A, B] and a push of [B, C] raise an alert only for C, mark A safe and stop its
                // alert, and leave B's alert running.
                LogWarpper.log("lost warning :" + data);
                JSONObject jsonObject = (JSONObject) data;
                JSONObject msg = jsonObject.getJSONObject("msg");
                JSONObject stanza = msg.getJSONObject("stanza");
                if (stanza != null) {
                    Object tmp = stanza.get("devices");
                    if (tmp instanceof JSONObject) { //如果是安全状态
                        for (String mac : monitorDevices) {
                            BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                            bluetoothDataCache.setActivitySafe(true);
                        }
                        sendDeviceLostInterface(null, null);

                        lostDevice.clear();
                        Alert.stop();
                    } else if (tmp instanceof JSONArray) { //如果出现危险
                        JSONArray devices = (JSONArray)tmp;

                        List<String> newTmp = new ArrayList<>();
                        for (int i = 0; i < devices.size(); i++) {
                            JSONObject device = devices.getJSONObject(i);
                            String ble = device.getString("ble");
                            // Only MACs not already flagged get the listener warning and
                            // Alert.start, so a repeated push does not restart alerts.
                            if (!lostDevice.contains(ble)) {
                                String user = device.getString("last_user");
                                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(ble, CacheContainer.CacheType.BLUETOOTH_CACHE);
                                bluetoothDataCache.setActivitySafe(false);
                                sendDeviceLostInterface(ble, user);
                                Alert.start(ble);
                            }
                            newTmp.add(ble);
                        }

                        List<String> unlostTmp = new ArrayList<>();
                        for (String lost : lostDevice) {
                            if (!newTmp.contains(lost)) {
                                unlostTmp.add(lost);
                                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(lost, CacheContainer.CacheType.BLUETOOTH_CACHE);
                                bluetoothDataCache.setActivitySafe(true);

                                Alert.stop(lost);
                            }
                        }
                        lostDevice.removeAll(unlostTmp);
                        lostDevice.addAll(newTmp);

                        // The notice names every listed tag that has a cache entry, new or not,
                        // followed by the fixed text.
                        StringBuffer tip = new StringBuffer();
                        for (String m : newTmp) {
                            BluetoothDataCache cache = (BluetoothDataCache) CacheContainer.getInstance().getCache(m, CacheContainer.CacheType.BLUETOOTH_CACHE);
                            if (cache != null) {
                                tip.append(cache.getName());
                                tip.append(" ");
                            }
                        }
                        tip.append("超出安全范围！");

                        notifyLocalMsg(tip.toString());
                    }
                }
            }
        });

        //监控中设备的位置变化
        BizProxy.onLocationChenged(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Session position pushes: one location and one participant list apply to every
                // MAC in "mac"; each MAC's nearby users are replaced with that list and listeners
                // get the position. Participants missing from the cache have their profiles
                // requested.
                JSONObject msg = Manager.getJSON((JSONObject) data, "msg");
                if (msg != null) {
                    JSONObject stanza = Manager.getJSON(msg, "stanza");
                    if (stanza != null) {
                        JSONArray macs = Manager.getJSONArray(stanza, "mac");
                        JSONObject loc = Manager.getJSON(stanza, "location");
                        double lat = loc.getDouble("lat");
                        double lon = loc.getDouble("lon");

                        JSONArray users = Manager.getJSONArray(stanza, "users");
                        List<String> userList = new ArrayList<>();
                        for (int i = 0; i < users.size(); i++) {
                            String uid = users.getString(i);
                            userList.add(uid);

                            if (CacheContainer.getInstance().getCache(uid, CacheContainer.CacheType.RELATIVE_CACHE) == null) {
                                getUserDetail(uid, null);
                            }
                        }

                        for (int i = 0; i < macs.size(); i++) {
                            String m = macs.getString(i);

                            // The same list object is stored under every MAC in this push.
                            currentActivityDeviceInfo.put(m, userList);
                            sendDeviceLocationChangedInterface(m, lat, lon);
                        }
                    }
                }
            }
        });

        //活动停止通知
        BizProxy.onStopActivity(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Tears down only when a session is recorded, the same guard quitFamilyActivity
                // uses, so a stop already handled locally is not repeated.
                if (result) {
                    if (aid != null) {
                        aid = null;

                        activityOwner = null;

                        BluetoothDataManager.getInstance().setShortPeriod();
                        notifyLocalMsg("活动已经结束");
                        sendStopActivityInterface();
                    }
                }

            }
        });

        //有用户离开活动
        BizProxy.onLeaveActivity(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // A participant left. When it is the current user the session is cleared locally,
                // without the scan-period change the stop push makes; another user is named in a
                // notice when cached and marked as quit.
                if (result) {
                    JSONObject stanza = ((JSONObject) data).getJSONObject("msg").getJSONObject("stanza");
                    if (stanza != null) {
                        String uid = stanza.getString("userid");
                        if (me.getKey().equals(uid)) { //如果自己离开了活动
                            aid = null;

                            activityOwner = null;

                            sendStopActivityInterface();
                        } else {
                            RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().getCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
                            if (relativeCache != null) { //如果是别人离开了活动
                                notifyLocalMsg(relativeCache.getName() + " 离开了活动");
                            }
                            sendLeaveActivityInterface(uid);
                        }
                    }
                }
            }
        });

        //设备共享状态变化
        BizProxy.onBleChange(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Share-state change: the stanza is merged into the cache, a shared tag moves into
                // devices and out of otherDeivces, an unshared one the other way, and a broadcast
                // is forced.
                JSONObject msg = ((JSONObject)data).getJSONObject("msg");
                if (msg != null) {
                    JSONObject stanza = msg.getJSONObject("stanza");
                    if (stanza != null) {
                        BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().
                                update(stanza, CacheContainer.CacheType.BLUETOOTH_CACHE);
                        if (bluetoothDataCache.isShareToFamily()) {
                            if (!devices.contains(bluetoothDataCache.getKey())) {
                                devices.add(bluetoothDataCache.getKey());
                            }
                            otherDeivces.remove(bluetoothDataCache.getKey());
                        } else {
                            devices.remove(bluetoothDataCache.getKey());
                            otherDeivces.add(bluetoothDataCache.getKey());
                        }

                        sendDeviceListChangedInterface(true);
                    }
                }
            }
        });

        //有设备挂失，请求协助查找
        BizProxy.onHelpFind(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Help-find request: the MAC and owner are recorded locally and with BizProxy the
                // first time only, and if the tag is in the current scan it is reported straight
                // away, even for a repeated request.
                LogWarpper.LogI(data);
                JSONObject msg = ((JSONObject)data).getJSONObject("msg");
                if (msg != null) {
                    JSONObject stanza = msg.getJSONObject("stanza");
                    if (stanza != null) {
                         String mac = Manager.getString(stanza, "mac");
                         if (mac != null) {
                             final String owner = Manager.getString(stanza, "owner");
                             if(!reportLostDevice.containsKey(mac)) {
                                 reportLostDevice.put(mac, owner);
                                 BizProxy.addHelpFindDevice(mac, owner);
                             }

                             final List<BluetoothDataCache> list = BluetoothDataManager.getInstance().getAllScanDeviceCache();
                             for (final BluetoothDataCache bluetoothDataCache : list) {
                                 if (bluetoothDataCache.getKey().equals(mac)) {
                                    reportScanedLostDevice(bluetoothDataCache, owner);
                                    break;
                                 }
                             }
                         }
                    }
                }
            }
        });

        //取消协助查找
        BizProxy.onCancelHelpFind(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Withdrawn help-find request; only the local map entry is removed here.
                JSONObject msg = ((JSONObject)data).getJSONObject("msg");
                if (msg != null) {
                    JSONObject stanza = msg.getJSONObject("stanza");
                    if (stanza != null) {
                        String mac = Manager.getString(stanza, "mac");
                        if (mac != null) {
                            reportLostDevice.remove(mac);
                        }
                    }
                }
            }
        });

        //有人发现了挂失物品, 这时候发现者的信息就会推送过来
        BizProxy.onReportFind(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Someone found a tag this user reported lost. The finder's name and phone come
                // from the relative cache, with fixed fallback text when the finder or tag is not
                // cached; a cached tag is set back to normal and removed from both help-find
                // lists. The push time is formatted by Util.getTimeByTimestamp, falling back to
                // fixed text when that returns null. A notice is posted and a dialog offers to
                // call the finder.
                JSONObject jsonObject = (JSONObject) data;
                JSONObject msg = jsonObject.getJSONObject("msg");
                if (msg != null) {
                    String msgTime = Manager.getString(msg, "msg_time");
                    JSONObject sender = Manager.getJSON(msg, "sender");
                    String from = Manager.getString(sender, "from");
                    JSONObject stanza = msg.getJSONObject("stanza");
                    if (stanza != null) {
                        JSONObject loc = Manager.getJSON(stanza, "location");
                        double lat = Manager.getDouble(loc, "lat");
                        double lon = Manager.getDouble(loc, "lon");
                        String mac = Manager.getString(stanza, "mac");

                        RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().getCache(from, CacheContainer.CacheType.RELATIVE_CACHE);
                        String name = "你的家属";
                        if (relativeCache != null) {
                            name = relativeCache.getName();
                        }
                        final String phone = relativeCache != null ? relativeCache.getPhone() : null;

                        BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                        String deviceName = "物品";
                        if (bluetoothDataCache != null) {
                            deviceName = bluetoothDataCache.getName();
                            bluetoothDataCache.setNormalDevice();
                            reportLostDevice.remove(bluetoothDataCache.getKey());
                            BizProxy.removeHelpFindDevice(mac);
                        }
                        String formatTime = Util.getTimeByTimestamp(msgTime);
                        if (formatTime == null) {
                            formatTime = "最近";
                        }

                        String title = "你挂失的 " + deviceName + " 已经被 " + name + " 在 " + formatTime + " 找到，请尽快联系！";
                        notifyLocalMsg(title);
                        final BluetoothDataCache finalBluetoothDataCache = bluetoothDataCache;
                        Drawable head = bluetoothDataCache != null ? bluetoothDataCache.getHeadDrawable() : null;
                        BaseActivity.createNotifyMeFindDeviceDialog(title, null, "去电", head, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On choice 1 the finder's phone is dialled; it is null when the
                                // finder is not cached.
                                if (which == 1) { //选择去电号码的时候
                                    BaseActivity.call_(phone);

                                    if (finalBluetoothDataCache != null) {
                                        // The nearby flag is set to its opposite and straight
                                        // back, so it ends with its earlier value after two
                                        // writes.
                                        boolean nearby = finalBluetoothDataCache.isNearby();
                                        finalBluetoothDataCache.setNearby(nearby ? false : true);
                                        finalBluetoothDataCache.setNearby(nearby);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });


        //挂失的物品有了新的线索
        BizProxy.onReportItem(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // New lead on a lost tag: a cached tag gets setClue and supplies its name, and a
                // notice plus a dialog are shown on the main thread; choosing option 0 opens the
                // tag's detail page only if the MAC is still cached.
                JSONObject msg = ((JSONObject)data).getJSONObject("msg");
                if (msg != null) {
                    JSONObject stanza = msg.getJSONObject("stanza");
                    if (stanza != null) {
                        final String mac = Manager.getString(stanza, "mac");
                        if (mac != null) {
                            final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                            String name = "云豆";
                            if (bluetoothDataCache != null) {
                                name = bluetoothDataCache.getName();
                                bluetoothDataCache.setClue();
                            }
                            final String title = "你挂失的 " + name + " 有了新的线索, 请点击查看";
                            notifyLocalMsg(title);
                            ThreadDispatch.asyncMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Drawable head = null;
                                    if (bluetoothDataCache != null) {
                                        head = bluetoothDataCache.getHeadDrawable();
                                    }
                                    BaseActivity.createNotifyMeFindDeviceDialog(title, null, null, head, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (i == 0) {
                                                LogWarpper.LogI("进入设备详情");
                                                Map<String, String> data = new HashMap<>();
                                                data.put("data", mac);
                                                if (CacheContainer.getInstance().contians(mac, CacheContainer.CacheType.BLUETOOTH_CACHE)) {
                                                    BaseActivity.pushActivity(DeviceDetailActivity.class, data);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });


        //家庭成员发生改变
        BizProxy.onFamilyChange(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Family membership and profile pushes, chosen by "act": remove_user, add_user,
                // family_info_change and user_info_change; other values are ignored.
                LogWarpper.LogI("family change " + data.toString());
                JSONObject jsonObject = (JSONObject) data;
                JSONObject msg = jsonObject.getJSONObject("msg");
                if (msg != null) {
                    JSONObject stanza = msg.getJSONObject("stanza");
                    if (stanza != null) {
                        String act = Manager.getString(stanza, "act");
                        if ("remove_user".equals(act)) {
                            String fid = Manager.getString(stanza, "fid");
                            JSONObject member = Manager.getJSON(stanza, "member");
                            String uid = Manager.getString(member, "userid");

                            FamilyCache familyCache = (FamilyCache) CacheContainer.getInstance().getCache(fid, CacheContainer.CacheType.FAMILY_CACHE);

                            // Members of every known family are gathered first; after the removal,
                            // tags in devices whose owner is no longer among them are dropped.
                            // When the current user is removed the whole family's members leave
                            // that pool, otherwise just the removed user does. Example: devices {X
                            // owned by U, Y owned by V} and U removed from the only family listing
                            // U gives devices {Y}.
                            List<RelativeCache> list = new ArrayList<>();
                            if (myFamily != null) {
                                list.addAll(myFamily.getMember());
                            }
                            for (FamilyCache fc : otherFamily) {
                                list.addAll(fc.getMember());
                            }
                            if (me.getKey().equals(uid)) { //如果我被删除了
                                otherFamily.remove(familyCache);
                                sendFamilyListChangedInterface();

                                for (RelativeCache rc : familyCache.getMember()) {
                                    list.remove(rc);
                                }
                            } else {
                                RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().getCache(uid, CacheContainer.CacheType.RELATIVE_CACHE);
                                // List.remove drops one occurrence, so a member also listed by
                                // another known family stays in the pool and keeps their tags.
                                list.remove(relativeCache);
                            }
                            // The family's member list is trimmed even when the current user was
                            // the one removed, and listeners get both the per-family and merged
                            // lists.
                            if (familyCache != null) {
                                familyCache.removeMember(uid);
                                sendRelativeListChangedInterface(fid);
                                sendRelativeListChangedInterface();
                            }

                            Set<RelativeCache> set = new HashSet<>();
                            set.addAll(list);
                            List<String> del = new ArrayList<>();
                            for (String mac : devices) {
                                BluetoothDataCache bluetoothDataCache = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
                                boolean find = false;
                                for (RelativeCache rc : set) {
                                    // Each MAC in devices must have a cached entry with a non-null
                                    // owner here.
                                    if (bluetoothDataCache.getOwner().equals(rc.getKey())) {
                                        find = true;
                                        break;
                                    }
                                }
                                if (!find) {
                                    del.add(mac);
                                }
                            }
                            devices.removeAll(del);
                            sendDeviceListChangedInterface();
                        } else if ("add_user".equals(act)) {
                            String fid = Manager.getString(stanza, "fid");
                            JSONObject member = Manager.getJSON(stanza, "member");
                            String uid = Manager.getString(member, "userid");
                            // When the current user joins, the family in the stanza is cached,
                            // added to otherFamily if absent, and its members rebuilt from the
                            // stanza; when someone else joins, the family is created bare if
                            // unknown, added to otherFamily if absent, and that member attached.
                            // Either way the device list is reloaded afterwards.
                            if (me.getKey().equals(uid)) { //如果是我来进入群
                                JSONObject family = Manager.getJSON(stanza, "family");
                                FamilyCache familyCache = (FamilyCache) CacheContainer.getInstance().update(family, CacheContainer.CacheType.FAMILY_CACHE);

                                if (!otherFamily.contains(familyCache)) {
                                    otherFamily.add(familyCache);
                                    sendFamilyListChangedInterface();
                                }

                                JSONArray memberJson = family.getJSONArray("member");

                                familyCache.clearMembers();
                                if (memberJson != null) {
                                    for (int j = 0; j < memberJson.size(); j++) {
                                        RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().update(memberJson.getJSONObject(j), CacheContainer.CacheType.RELATIVE_CACHE);
                                        familyCache.addMember(relativeCache);
                                    }
                                }

                                sendRelativeListChangedInterface(familyCache.getKey());
                                sendRelativeListChangedInterface();
                            } else {
                                FamilyCache familyCache;
                                if (CacheContainer.getInstance().contians(fid, CacheContainer.CacheType.FAMILY_CACHE)) {
                                    familyCache = (FamilyCache) CacheContainer.getInstance().getCache(fid, CacheContainer.CacheType.FAMILY_CACHE);
                                } else {
                                    familyCache = new FamilyCache(fid, CacheContainer.CacheType.FAMILY_CACHE);
                                    CacheContainer.getInstance().put(familyCache);
                                }

                                if (!otherFamily.contains(familyCache)) {
                                    otherFamily.add(familyCache);
                                    sendFamilyListChangedInterface();
                                }

                                RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().update(member, CacheContainer.CacheType.RELATIVE_CACHE);
                                familyCache.addMember(relativeCache);

                                sendRelativeListChangedInterface(familyCache.getKey());
                                sendRelativeListChangedInterface();
                            }

                            getDevices(new CommonCallback() {
                                @Override
                                public void callback(boolean result, Object data) {
                                    sendDeviceListChangedInterface();
                                }
                            });
                        } else if ("family_info_change".equals(act)) {
                            // Profile-only changes merge the stanza (family) or its "info" object
                            // (user) into the cache without notifying listeners.
                            CacheContainer.getInstance().update(stanza, CacheContainer.CacheType.FAMILY_CACHE);
                        } else if ("user_info_change".equals(act)) {
                            JSONObject info = Manager.getJSON(stanza, "info");
                            CacheContainer.getInstance().update(info, CacheContainer.CacheType.RELATIVE_CACHE);
                        }
                    }
                }
            }
        });

        BizProxy.onShareBlePositionChange(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                // Shared-tag position pushes: one location, reporter and time, formatted by
                // Util.getTimeByTimestamp, are copied into a separate model for each MAC in "macs"
                // and sent to listeners; pushes without MACs or a location are ignored.
                if (result && data != null) {
                    JSONObject jsonObject = (JSONObject) data;
                    JSONObject msg = Manager.getJSON(jsonObject, "msg");
                    if (msg != null) {
                        JSONObject stanza = Manager.getJSON(msg, "stanza");
                        if (stanza != null) {
                            JSONArray macs = Manager.getJSONArray(stanza, "macs");
                            if (macs != null && !macs.isEmpty()) {
                                JSONObject loc = Manager.getJSON(stanza, "location");
                                if (loc != null) {
                                    String user = Manager.getString(stanza, "last_user");
                                    double lat = Manager.getDouble(loc, "lat");
                                    double lon = Manager.getDouble(loc, "lon");
                                    float r = (float) Manager.getDouble(loc, "radius");
                                    String t = Manager.getString(stanza, "time");
                                    String time = Util.getTimeByTimestamp(t);
                                    for (int i = 0; i < macs.size(); i++) {
                                        String mac = macs.getString(i);
                                        LatLonRadiusModel model = new LatLonRadiusModel();
                                        model.lastUser = user;
                                        model.lat = lat;
                                        model.lon = lon;
                                        model.radius = r;
                                        model.time = time;
                                        sendShareBlePositionChangeInterface(mac, model);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

}
