/*
 * Relays the app's requests to a bound business service through an IBizInterface binder, and
 * dispatches the service's replies and pushed events back to app callbacks. Each public request
 * method builds a JSON parameter object and hands it to asyncCall. In a background task, asyncCall
 * checks the connection state, assigns a call id, sends the method name and JSON string through
 * the binder, and stores the callback under that id. The service's messages return through
 * callback(String). It handles the pong, bluetooth, gps and bluetooth_loc actions itself, routes
 * replies to stored callbacks by id, and routes other messages to callbacks registered per event
 * name by the on... methods. Requests do nothing until init supplies the binder; init also starts
 * a 60-second ping, and each pong arms a two-minute timer that rebinds the service.
 */
package cn.galmeria.manager.biz;

import android.os.RemoteException;

import cn.galmeria.antilost.LatLonRadiusModel;
import cn.galmeria.antilost.R;
import cn.galmeria.bizservice.IBizInterface;
import cn.galmeria.bluetooth.BluetoothDataManager;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.map.MapManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.UIApplication;
import cn.galmeria.util.Util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds only static state and static methods, so every caller in the process shares one binder,
 * one pair of callback maps and one pair of timers.
 */
public class BizProxy {

    /**
     * Values stored in connectState by setConnectState. Only DISCONNECTED is compared anywhere
     * here: it makes network-checked calls fail at once and makes login ask for offline mode,
     * while WIFI_STATE and MOBILE_STATE behave like any other value.
     */
    public static final int WIFI_STATE = 1;
    public static final int MOBILE_STATE = 2;
    public static final int DISCONNECTED = 3;

    /**
     * Binder to the business service, null until init and again after unInit. While it is null,
     * asyncCall drops requests without calling their callbacks, on only stores the callback, and
     * the direct binder calls near the end do nothing.
     */
    private static IBizInterface bizInterface;

    /**
     * Event name to the one callback registered for it, filled by on and read when a pushed
     * message names the event in aux.to. Registering again for the same event replaces the earlier
     * callback.
     */
    private static Map<String, CommonCallback> on = new HashMap<String, CommonCallback>();
    /**
     * Call id to the callback waiting for its reply. asyncCall adds an entry only after the binder
     * call returns without a RemoteException, and the reply handler removes it, so each stored
     * callback gets at most one reply.
     */
    private static Map<String, CommonCallback> callbackMap = new HashMap<String, CommonCallback>();

    /**
     * One-shot watchdog armed by each pong message; every new pong cancels the previous one and
     * starts a fresh countdown.
     */
    private static Timer bizPong;
    /**
     * Repeating ping timer created by init; a second init cancels the old timer before starting a
     * new one, so only one ping loop runs.
     */
    private static Timer bizPing;

    /**
     * Last known position per device MAC, written by the bluetooth and bluetooth_loc actions and
     * read by getLocalBluetoothLocation.
     */
    private static Map<String, LatLonRadiusModel> bluetoothLocation = new HashMap<String, LatLonRadiusModel>();

    /**
     * Starts at 0, which equals none of the three constants, so network-checked calls go through
     * until setConnectState reports DISCONNECTED.
     */
    private static int connectState;
    /**
     * Last call id handed out; asyncCall keeps the ids strictly increasing even when the clock has
     * not moved.
     */
    private static long lastCallId;

    /**
     * Latest GPS fix received through the gps action. The bluetooth action copies it into a
     * device's position only when both |lat| and |lon| exceed 0.1, so the initial zeros are never
     * stored.
     */
    private static double lat = 0, lon = 0, r = 0;

    /**
     * Each on... method registers a callback under one fixed event name. The name must match the
     * aux.to value of a pushed message for the callback to run, and the callback then receives
     * true and the message's args object.
     */
    public static void onActivityStart(CommonCallback callback){
        on("active_start", callback);
    }

    public static void onLostWarning(CommonCallback callback){
        on("lost_warn", callback);
    }

    public static void onDisconnect(CommonCallback callback) {
        on("on_disconnect", callback);
    }

    public static void onConnected(CommonCallback callback) {
        on("on_connect", callback);
    }

    public static void onNofityLost(CommonCallback callback) {
        on("on_notify_loss", callback);
    }

    public static void onLocationChenged(CommonCallback callback) {
        on("ble_pos_change", callback);
    }

    public static void onStopActivity(CommonCallback callback) {
        on("on_activity_stop", callback);
    }

    public static void onLeaveActivity(CommonCallback callback) {
        on("on_leave_activity", callback);
    }

    public static void onHelpFind(CommonCallback callback) {
        on("on_help_find", callback);
    }

    public static void onCancelHelpFind(CommonCallback callback) {
        on("on_cancel_help_find", callback);
    }

    public static void onReportFind(CommonCallback callback) {
        on("on_report_find_item", callback);
    }

    public static void onReportItem(CommonCallback callback) {
        on("on_report_item", callback);
    }

    public static void onBleChange(CommonCallback callback) { on("on_ble_change", callback); }

    public static void onFamilyChange(CommonCallback callback) { on("on_family_change", callback); }

    public static void onShareBlePositionChange(CommonCallback callback) {
        on("on_share_ble_change", callback);
    }

    /**
     * A null callback is ignored, so a registration cannot be cleared here. The callback is stored
     * first, and the service hears of the event only when the binder is set. A registration made
     * before init stays in the map, but the service learns of it only if on runs again after init.
     * Any exception from the binder is swallowed.
     */
    private static void on(String event, CommonCallback callback) {
        if (callback != null) {
            try {
                on.put(event, callback);
                if (bizInterface != null) {
                    bizInterface.on(event);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sends {"org_id": orgID}. Like every request sent through the three-argument asyncCall, it
     * fails at once with a network error while the state is DISCONNECTED.
     */
    public static void getClassesByOrg(String orgID, CommonCallback callback) {
        asyncCall("biz.get_all_classes", generateJson("org_id", orgID), callback);
    }

    /**
     * Same service method as the two variants below; they differ only in the childtype field,
     * which is absent here and is ble_assign or ble_unassign there.
     */
    public static void getStudentsByClassID(String orgID, String classID, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("org_id", orgID);
        jsonObject.put("classid", classID);
        asyncCall("biz.get_child_list", jsonObject, callback);
    }

    public static void getAssignDeviceStudentsByClassID(String orgID, String classID, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("org_id", orgID);
        jsonObject.put("classid", classID);
        jsonObject.put("childtype", "ble_assign");
        asyncCall("biz.get_child_list", jsonObject, callback);
    }

    public static void getUnAssignDeviceStudentsByClassID(String orgID, String classID, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("org_id", orgID);
        jsonObject.put("classid", classID);
        jsonObject.put("childtype", "ble_unassign");
        asyncCall("biz.get_child_list", jsonObject, callback);
    }

    public static void bindDeviceWithStudent(String stdID, String mac, CommonCallback callback) {
        // The assert only runs with assertions enabled. The if below is what actually stops a null
        // mac, and in that case no request is sent and the callback is never called.
        assert mac != null;
        if (mac != null) {
            JSONObject jsonObject = new JSONObject();
            // stdID is optional; when it is null the payload carries only mac.
            if (stdID != null) {
                jsonObject.put("childid", stdID);
            }
            jsonObject.put("mac", mac);
            asyncCall("biz.bind_device_child", jsonObject, callback);
        }
    }

    /**
     * Each id is wrapped in its own object, so {"a","b"} becomes children [{"id":"a"},{"id":"b"}].
     * A null array throws in the loop on the caller's thread, before anything is dispatched.
     */
    public static void getBindDeviceByStudent(String[]stdIDs, CommonCallback callback) {
        assert stdIDs != null;
        JSONObject jsonObject = new JSONObject();
        JSONArray children = new JSONArray();
        for (String id : stdIDs) {
            JSONObject item = new JSONObject();
            item.put("id", id);
            children.add(item);
        }
        jsonObject.put("children", children);
        asyncCall("biz.get_children_device", jsonObject, callback);
    }

    public static void getAllTeacheres(String orgID, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("org_id", orgID);
        asyncCall("biz.get_all_teachers", jsonObject, callback);
    }

    /**
     * Both arrays are put into the payload as they are; detail is sent only when it has at least
     * one entry.
     */
    public static void createActitivy(String orgID, String title, String[] tids, String[] classIDs,
            Map<String, String> detail, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("org_id", orgID);
        jsonObject.put("name", title);
        jsonObject.put("teachers", tids);
        jsonObject.put("classes", classIDs);
        if (detail != null && !detail.isEmpty()) {
            jsonObject.put("detail", detail);
        }
        asyncCall("biz.create_activity", jsonObject, callback);
    }

    public static void getActivityList(String orgID, String tid, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("org_id", orgID);
        asyncCall("biz.get_activity_list", jsonObject, callback);
    }

    public static void getVerifyCode(String mobile, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mobile", mobile);
        asyncCall("biz.get_verify_code", jsonObject, callback);
    }

    /**
     * Passes considerNetwork false, so the request reaches the service even while disconnected;
     * the same holds for every method below that passes false.
     */
    public static void getLoginHistory(CommonCallback callback) {
        asyncCall("biz.get_login_history", null, false, callback);
    }

    /**
     * The connection state is read on the caller's thread. When it is DISCONNECTED the payload is
     * {"offline": true}; otherwise no payload is sent. Either way the network check is skipped, so
     * login is never refused locally.
     */
    public static void login(CommonCallback callback) {
        if (getConnectState() == DISCONNECTED){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("offline", true);
            asyncCall("biz.login", jsonObject, false, callback);
        } else {
            asyncCall("biz.login", null, false, callback);
        }
    }

    public static void verifyPhoneNumber(String code, CommonCallback callback) {
        asyncCall("biz.verify_phone_number", generateJson("code", code), callback);
    }

    /**
     * A null or empty MAC array returns before dispatch, and the callback is never called. isAdd
     * picks whether the MACs go under add or remove; only one of the two is sent.
     */
    public static void reportBle(String activitySession, String[] bleMac, boolean isAdd,CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        if (bleMac == null || bleMac.length == 0) {
            return;
        }
        if (isAdd) {
            jsonObject.put("add", bleMac);
        } else {
            jsonObject.put("remove", bleMac);
        }
        jsonObject.put("ssid", activitySession);
        asyncCall("biz.report_ble", jsonObject, callback);
    }

    /**
     * devices is left out entirely when it is null or empty, rather than sent as an empty list.
     */
    public static void startActivity(String activityID, String[] devices, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("activity", activityID);
        if (devices != null && devices.length > 0) {
            jsonObject.put("devices", devices);
        }
        asyncCall("biz.start_activity", jsonObject, callback);
    }

    /**
     * Fire-and-forget: no callback is stored, so the service's reply is only logged when it
     * arrives.
     */
    public static void setAutoConnect(boolean autoConnect) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("will_auto_connect", autoConnect);
        asyncCall("biz.set_auto_connect", jsonObject, null);
    }

    public static void getOfflineMsg() {
        asyncCall("get_offline", null, null);
    }

    @Deprecated
    public static void getFamilyActivityList(CommonCallback callback) {
        asyncCall("biz.get_family_activity_list", null, callback);
    }

    @Deprecated
    public static void copyFamilyActivity(String title, Map<String, Boolean> familyIDs,
                                          Map<String, Boolean> macs, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", title);
        jsonObject.put("family", familyIDs);
        jsonObject.put("devices", macs);
        asyncCall("biz.copy_family_activity", jsonObject, callback);
    }

    @Deprecated
    public static void setFamilyActivity(String aid, String title,
                                         Map<String, Boolean> familyIDs, Map<String, Boolean> macs,
                                         CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", aid);
        if (title != null) {
            jsonObject.put("title", title);
        }
        if (familyIDs != null) {
            jsonObject.put("family", familyIDs);
        }
        if (macs != null) {
            jsonObject.put("devices", macs);
        }
        asyncCall("biz.copy_family_activity",jsonObject, callback);
    }

    public static void getFamily(CommonCallback callback) {
        asyncCall("biz.get_family", null, false, callback);
    }

    /**
     * generateJson pairs the arguments in order, giving {"family": fid, "mobile": mobile, "name":
     * name}.
     */
    public static void addFamilyMember(String fid, String mobile, String name, CommonCallback callback) {
        asyncCall("biz.add_family_member",
                generateJson("family", fid, "mobile", mobile, "name", name), callback);
    }

    /**
     * The image, when given, is nested as detail.img; with a null img the payload holds only the
     * name.
     */
    public static void createFamily(String familyName, String img, CommonCallback callback) {
        JSONObject jsonObject = generateJson("name", familyName);
        if (img != null) {
            JSONObject detail = new JSONObject();
            detail.put("img", img);
            jsonObject.put("detail",detail);
        }
        asyncCall("biz.create_family", jsonObject, callback);
    }

    public static void setFamilyName(String fid, String familyName,  CommonCallback callback) {
        asyncCall("biz.set_family_info",
                generateJson("family", fid, "name", familyName), callback);
    }

    /**
     * setFamilyName sends the name at the top level, but the image goes inside a detail object;
     * both use the same service method.
     */
    public static void setFamilyImage(String fid, String img, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        JSONObject detail = new JSONObject();
        detail.put("img", img);
        jsonObject.put("detail", detail);
        jsonObject.put("family", fid);
        asyncCall("biz.set_family_info", jsonObject, callback);
    }

    public static void leaveFamily(String fid, CommonCallback callback) {
        asyncCall("biz.leave_family", generateJson("family", fid), false, callback);
    }

    public static void removeFamilyMember(String fid, String mid, CommonCallback callback) {
        asyncCall("biz.remove_family_member",
                generateJson("family", fid, "remove", mid), callback);
    }

    /**
     * detail is always sent, even when both arguments are null and it is empty; setVolunteer below
     * uses the same method with only detail.volunteer.
     */
    public static void setUserInfo(String name, String img, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        JSONObject detail = new JSONObject();
        if (name != null) {
            detail.put("name", name);
        }
        if (img != null) {
            detail.put("img", img);
        }
        jsonObject.put("detail", detail);
        asyncCall("biz.set_user_info", jsonObject, callback);
    }

    public static void setVolunteer(boolean volunteer, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        JSONObject detail = new JSONObject();
        detail.put("volunteer", volunteer);
        jsonObject.put("detail", detail);
        asyncCall("biz.set_user_info", jsonObject, callback);
    }

    public static void bindDevice(String mac, CommonCallback callback) {
        asyncCall("biz.occupy_ble", generateJson("mac", mac), callback);
    }

    public static void unbindDevice(String mac, CommonCallback callback) {
        asyncCall("biz.release_ble", generateJson("mac", mac), callback);
    }

    /**
     * info is always sent and may be empty; shareDevice uses the same service method with a
     * top-level share flag in place of info.
     */
    public static void setBLEInfo(String mac, String name, String img, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        JSONObject info = new JSONObject();
        if (name != null) {
            info.put("name", name);
        }
        if (img != null) {
            info.put("img", img);
        }
        jsonObject.put("info", info);
        jsonObject.put("mac", mac);
        asyncCall("biz.set_ble_info", jsonObject, callback);
    }

    public static void getLostHistory(CommonCallback callback) {
        asyncCall("biz.get_lost_history", null, callback);
    }

    public static void getInfo(CommonCallback callback) {
        asyncCall("biz.get_info", null, false, callback);
    }

    public static void getAvailableDevices(String userid[], CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userlist", userid);
        asyncCall("get_family_ble", jsonObject, false, callback);
    }

    /**
     * Unlike the other reporters, a position near zero is not dropped: the location object is
     * still sent, with integer zeros.
     */
    public static void reportLost(String mac, double lat, double lon, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mac", mac);
        JSONObject loc = new JSONObject();
        // Both coordinates must be within 0.00001 of zero. Lat 0.000003 and lon -0.000002 give
        // {lat:0, lon:0}, while lat 0.000003 with lon 30 is sent unchanged.
        if ((Math.abs(lat) < 0.00001) && (Math.abs(lon) < 0.00001)) {
            loc.put("lat", 0);
            loc.put("lon", 0);
        } else {
            loc.put("lat", lat);
            loc.put("lon", lon);
        }
        jsonObject.put("location", loc);
        asyncCall("biz.report_lose", jsonObject, callback);
    }

    public static void cancelReportLost(String mac, CommonCallback callback) {
        asyncCall("biz.cancel_lose", generateJson("mac", mac), callback);
    }

    /**
     * Both overloads send the same devices field; this one takes an array, the next one a List.
     */
    public static void isBLEFree(String[] macs, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("devices", macs);
        asyncCall("biz.get_free_ble", jsonObject, callback);
    }

    public static void isBLEFree(List<String> macs, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("devices", macs);
        asyncCall("biz.get_free_ble", jsonObject, callback);
    }

    /**
     * Needs a non-empty user list and a non-empty MAC-to-owner map; otherwise it returns before
     * dispatch without calling the callback. It shares the start_activity method with
     * startActivity but skips the network check.
     */
    public static void startFamilyActivity(String[] userids, Map<String, String> macAndOwner,
                                           CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        if (userids == null || userids.length == 0) {
            return;
        }
        if (macAndOwner == null || macAndOwner.isEmpty()) {
            return;
        }
        jsonObject.put("userlist", userids);
        jsonObject.put("devices", macAndOwner);

        asyncCall("biz.start_activity", jsonObject, false, callback);
    }

    public static void quitFamilyActivity(String aid, CommonCallback callback) {
        asyncCall("biz.stop_activity", generateJson("ssid", aid), false, callback);
    }

    /**
     * Sends with no callback and without the network check. Unlike reportFamilyLocation, a
     * near-zero position does not stop the report; it only leaves out the location object.
     */
    public static void reportFamilyBle(String activitySession, String[] bleMac, boolean isAdd,
                                       double lat, double lon, double radius) {
        JSONObject jsonObject = new JSONObject();
        if (bleMac == null || bleMac.length == 0) {
            return;
        }
        if (isAdd) {
            jsonObject.put("add", bleMac);
        } else {
            jsonObject.put("remove", bleMac);
        }
        jsonObject.put("ssid", activitySession);

        // The threshold here is 0.001 on both axes. Lat 0.0005 with lon 0.0002 sends no location,
        // while lat 0.0005 with lon 50 sends one.
        if ((Math.abs(lat) < 0.001) && (Math.abs(lon) < 0.001)) {

        } else {
            JSONObject loc = new JSONObject();
            loc.put("lat", lat);
            loc.put("lon", lon);
            loc.put("radius", radius);
            jsonObject.put("location", loc);
        }
        asyncCall("biz.report_ble", jsonObject, false, null);
    }

    /**
     * In this List form, add and remove are each sent only when non-empty, so both can appear in
     * one report. With both empty, the payload holds just ssid and possibly location.
     */
    public static void reportFamilyBle(String ssid, List<String> add,
                                       List<String> remove, double lat, double lon, double radius) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ssid", ssid);
        if (add != null && !add.isEmpty()) {
            jsonObject.put("add", add);
        }

        if (remove != null && !remove.isEmpty()) {
            jsonObject.put("remove", remove);
        }

        if ((Math.abs(lat) < 0.001) && (Math.abs(lon) < 0.001)) {

        } else {
            JSONObject loc = new JSONObject();
            loc.put("lat", lat);
            loc.put("lon", lon);
            loc.put("radius", radius);
            jsonObject.put("location", loc);
        }

        asyncCall("biz.report_ble", jsonObject, false, null);
    }

    /**
     * Drops the report entirely when both coordinates are within 0.001 of zero, and then the
     * callback is never called.
     */
    public static void reportFamilyLocation(double lat, double lon, double radius, CommonCallback callback) {
        if ((Math.abs(lat) < 0.001) && (Math.abs(lon) < 0.001)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        JSONObject loc = new JSONObject();
        loc.put("lat", lat);
        loc.put("lon", lon);
        loc.put("radius", radius);
        jsonObject.put("location", loc);
        asyncCall("biz.report_user_trace", jsonObject, callback);
    }

    public static void registerActivity(String aid, CommonCallback callback) {
        asyncCall("biz.subscribe_activity", generateJson("ssid", aid), callback);
    }

    public static void unregisterActivity(String aid, CommonCallback callback) {
        asyncCall("biz.unsubscribe_activity", generateJson("ssid", aid), callback);
    }

    public static void getUseDetail(String uid, CommonCallback callback) {
        asyncCall("biz.get_user_info", generateJson("userid", uid), callback);
    }

    public static void getMyActivity(CommonCallback callback) {
        asyncCall("biz.get_my_activity", null, callback);
    }

    /**
     * A null or empty list returns without dispatch or callback.
     */
    public static void getDeviceDetail(List<String> mac, CommonCallback callback) {
        if (mac == null || mac.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("devices", mac);
        asyncCall("biz.get_ble_info", jsonObject, callback);
    }

    /**
     * Same service method as setBLEInfo, carrying a share flag in place of an info object.
     */
    public static void shareDevice(String mac, boolean share, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mac", mac);
        jsonObject.put("share", share);
        asyncCall("biz.set_ble_info", jsonObject, callback);
    }

    /**
     * Sent without the network check and without a callback, so its result is only logged.
     */
    public static void logoff() {
        asyncCall("biz.logoff", null, false, null);
    }

    /**
     * The alert, version, settings and help-find methods below all skip the network check, so they
     * reach the service while offline.
     */
    public static void getAlerts(CommonCallback callback) {
        asyncCall("biz.get_alerts", null, false, callback);
    }

    public static void addAlert(String name, String file, CommonCallback callback) {
        asyncCall("biz.add_alert", generateJson("name", name, "file", file), false, callback);
    }

    public static void removeAlert(String name, CommonCallback callback) {
        asyncCall("biz.remove_alert", generateJson("name", name), false, callback);
    }

    public static void setCurrentAlert(String mac, String name, CommonCallback callback) {
        asyncCall("biz.set_current_alert", generateJson("name", name, "mac", mac), false, callback);
    }

    public static void getCurrentAlert(CommonCallback callback) {
        asyncCall("biz.get_current_alert", null, false, callback);
    }

    public static void getVersion(CommonCallback callback) {
        asyncCall("biz.get_version", null, false, callback);
    }

    public static void setVersion(String version, CommonCallback callback) {
        asyncCall("biz.set_version", generateJson("version", version), false, callback);
    }

    public static void getSettings(CommonCallback callback) {
        asyncCall("biz.get_settings", null, false, callback);
    }

    /**
     * The voice, vibrator and disturb setters share one method and differ only in the name field;
     * value is the boolean.
     */
    public static void setVoiceSettings(boolean on, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "voice");
        jsonObject.put("value", on);
        asyncCall("biz.set_settings", jsonObject, false, callback);
    }

    /**
     * The timestamp is taken in milliseconds on the caller's thread when this method runs, not
     * when the background task sends it.
     */
    public static void setLastScanCheckTimeSettings(CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "last_scan_check_time");
        jsonObject.put("value", System.currentTimeMillis());
        asyncCall("biz.set_settings", jsonObject, false, callback);
    }


    public static void setVibratorSettings(boolean on, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "vibrator");
        jsonObject.put("value", on);
        asyncCall("biz.set_settings", jsonObject, false, callback);
    }

    public static void setDisturbSettings(boolean on, CommonCallback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "disturb");
        jsonObject.put("value", on);
        asyncCall("biz.set_settings", jsonObject, false, callback);
    }

    public static void getStatistic(CommonCallback callback) {
        asyncCall("biz.get_statistic_info", null, callback);
    }

    public static void getReportTrace(String mac, CommonCallback callback) {
        asyncCall("biz.get_report_trace", generateJson("mac", mac), callback);
    }

    /**
     * Returns without dispatch when both coordinates are within 0.001 of zero. Otherwise it sends
     * mac, rssi, owner and a location object with radius. reportFindDevice below builds the same
     * payload for a different service method.
     */
    public static void reportScanedDevice(String mac, String owner, double rssi, double lat,
                                          double lon, double r, CommonCallback callback) {
        if ((Math.abs(lat) < 0.001) && (Math.abs(lon) < 0.001)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mac", mac);
        jsonObject.put("rssi", rssi);
        jsonObject.put("owner", owner);
        JSONObject loc = new JSONObject();
        loc.put("lat", lat);
        loc.put("lon", lon);
        loc.put("radius", r);
        jsonObject.put("location", loc);
        asyncCall("biz.report_item", jsonObject, callback);
    }

    public static void reportFindDevice(String mac, String owner, double rssi, double lat,
                                        double lon, double r, CommonCallback callback) {
        if ((Math.abs(lat) < 0.001) && (Math.abs(lon) < 0.001)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mac", mac);
        jsonObject.put("rssi", rssi);
        jsonObject.put("owner", owner);
        JSONObject loc = new JSONObject();
        loc.put("lat", lat);
        loc.put("lon", lon);
        loc.put("radius", r);
        jsonObject.put("location", loc);
        asyncCall("biz.report_find_item", jsonObject, callback);
    }

    /**
     * Neither help-find change takes a callback, so their replies are only logged.
     */
    public static void addHelpFindDevice(String mac, String owner) {
        asyncCall("biz.add_help_find_device", generateJson("mac", mac, "owner", owner), false, null);
    }

    public static void removeHelpFindDevice(String mac) {
        asyncCall("biz.remove_help_find_device", generateJson("mac", mac), false, null);
    }

    public static void getHelpFindDevice(CommonCallback callback) {
        asyncCall("biz.get_help_find_device", null, false, callback);
    }

    public static void getNewReportInfo(String mac, CommonCallback callback) {
        asyncCall("biz.get_report_info", generateJson("mac", mac), false, callback);
    }

    public static void resetNewReportInfo(String mac, CommonCallback callback) {
        asyncCall("biz.reset_report_info", generateJson("mac", mac), false, callback);
    }

    /**
     * Goes through the network check but has no callback, so while disconnected it is dropped
     * without any notice.
     */
    public static void setDeviceToken(String token, String userid) {
        asyncCall("biz.set_device_token", generateJson("token", token, "userid", userid), null);
    }

    public static void reportSystemInfo(String phoneName, String version, int cpuNum, int minFreq,
                                        int maxFreq, float load) {
    }

    public static void showFamily() {
    }

    /**
     * Needs a position away from zero and at least one MAC; otherwise nothing is sent. The
     * overload below adds a time field and is the one the bluetooth_loc handler calls.
     */
    public static void reportShareDevicePosition(List<String> macs, double lat, double lon, double r) {
        if ((Math.abs(lat) < 0.001) && (Math.abs(lon) < 0.001)) {
            return;
        }
        if (macs == null || macs.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("macs", macs);
        JSONObject loc = new JSONObject();
        loc.put("lat", lat);
        loc.put("lon", lon);
        loc.put("radius", r);
        jsonObject.put("location", loc);
        asyncCall("biz.report_share_pos", jsonObject, null);
    }

    public static void reportShareDevicePosition(List<String> macs, double lat, double lon, double r, long time) {
        if ((Math.abs(lat) < 0.001) && (Math.abs(lon) < 0.001)) {
            return;
        }
        if (macs == null || macs.isEmpty()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("macs", macs);
        JSONObject loc = new JSONObject();
        loc.put("lat", lat);
        loc.put("lon", lon);
        loc.put("radius", r);
        jsonObject.put("location", loc);
        jsonObject.put("time", time);
        asyncCall("biz.report_share_pos", jsonObject, null);
    }

    public static void getDeviceLastPosition(String mac, CommonCallback callback) {
        asyncCall("biz.get_last_pos", generateJson("mac", mac), callback);
    }

    /**
     * Sends the location as given, with no near-zero check, so a (0, 0) fix is reported as it is.
     */
    public static void verifyDevice(String mac, String prv, double lat, double lon, double r, CommonCallback callback) {
        JSONObject tmp = new JSONObject();
        tmp.put("mac", mac);
        tmp.put("prv", prv);
        JSONObject loc = new JSONObject();
        loc.put("lat", lat);
        loc.put("lon", lon);
        loc.put("radius", r);
        tmp.put("location", loc);
        asyncCall("biz.anti_forgery", tmp, callback);
    }


    public static void log(String msg) {
    }

    // Arguments are read as alternating key/value pairs.
    private static JSONObject generateJson(String ...args) {
        // With an odd count, the last key has no value and is dropped: ("a","1","b") gives
        // {"a":"1"}.
        JSONObject jsonObject = new JSONObject();
        String key = null;
        for(String string : args) {
            if(key == null) {
                key = string;
            } else {
                jsonObject.put(key, string);
                key = null;
            }
        }
        return jsonObject;
    }

    /**
     * A reply counts as success only when its result field is exactly the string success; a null
     * object, or a missing or different result, is a failure.
     */
    private static boolean isSuccess(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        return "success".equals(jsonObject.getString("result"));
    }

    /**
     * Logs the whole reply first, even when no callback waits for it; this is how replies to
     * fire-and-forget calls and unknown ids end up only in the log.
     */
    private static void callback(final JSONObject jsonObject, final CommonCallback callback) {
        LogWarpper.LogI(jsonObject);
        if (callback != null) {
            // The service's payload sits under ret. When ret is missing the call is treated as a
            // failure, and the callback receives null.
            final JSONObject ret = jsonObject.getJSONObject("ret");
            if (isSuccess(ret)) {
                try {
                    callback.callback(true, ret);
                } catch (Exception e) {
                    LogWarpper.LogE(e.toString() + "\n" + ret);
                }
            } else {
                // The service's trans and reason fields are copied into the callback before it
                // runs, so the callback can read them during callback(false, ...). An exception
                // thrown by the callback in either branch is logged, not rethrown.
                if (ret != null) {
                    String reasonTrans = ret.getString("trans");
                    callback.setShowReason(reasonTrans);
                    String reason = ret.getString("reason");
                    callback.setReason(reason);
                }
                try {
                    callback.callback(false, ret);
                } catch (Exception e) {
                    LogWarpper.LogE(e.getMessage());
                }
            }
        }
    }

    /**
     * Defaults to considerNetwork true, so requests built with it are refused locally while the
     * state is DISCONNECTED.
     */
    private static void asyncCall(final String method, final JSONObject param, final CommonCallback callback) {
        asyncCall(method, param, true, callback);
    }

    /**
     * The request is wrapped in a task handed to ThreadDispatch.asyncBackground. The binder and
     * the connection state are read inside that task, not when this method is called, and a null
     * binder at that point drops the request without calling its callback.
     */
    private static void asyncCall(final String method, final JSONObject param, final boolean considerNetwork, final CommonCallback commonCallback) {
        ThreadDispatch.asyncBackground(new Runnable() {
            @Override
            public void run() {
                if (bizInterface != null) {
                    // While disconnected, the callback gets false with reason set to
                    // network_problem, and receives the localized error string rather than a JSON
                    // object; nothing is sent to the service.
                    if (considerNetwork && getConnectState() == DISCONNECTED) {
                        if (commonCallback != null) {
                            commonCallback.setShowReason(UIApplication.getContext().getString(R.string.common_network_error));
                            commonCallback.setReason("network_problem");
                            commonCallback.callback(false, UIApplication.getContext().getString(R.string.common_network_error));
                        }
                        return;
                    } else {
                        String pString = null;
                        // A null param is passed to the binder as a null string, which is how
                        // methods without arguments are called.
                        if (param != null) {
                            pString = param.toJSONString();
                            LogWarpper.LogI("call " + method + ", param " + pString);
                        } else {
                            LogWarpper.LogI("call " + method + ", param null");
                        }

                        // The call id is used to match the service's reply to this callback. It is the
                        // time in milliseconds, moved on by one when two calls fall in the same one.
                        lastCallId = Math.max(System.currentTimeMillis(), lastCallId + 1);
                        // Ids come from the clock but never repeat: two calls made within
                        // millisecond 5000 get ids 5000 and 5001.
                        String id = String.valueOf(lastCallId);
                        try {
                            if (bizInterface != null) {
                                // The callback is stored only after call returns normally; if the
                                // binder call throws RemoteException, the error is logged and the
                                // callback is never called.
                                bizInterface.call(id, method, pString);
                                if (commonCallback != null) {
                                    callbackMap.put(id, commonCallback);
                                }
                            }
                        } catch (RemoteException e) {
                            LogWarpper.LogE(e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Unlike the requests, this and the next two calls go to the binder directly on the caller's
     * thread, without the network check, and any RemoteException is ignored.
     */
    public static void bluetoothNormal(boolean normal) {
        if (bizInterface != null) {
            try {
                bizInterface.bluetoothNormalMode(normal);
            } catch (RemoteException e) {
            }
        }
    }

    public static void gpsNormal(boolean normal) {
        if (bizInterface != null) {
            try {
                bizInterface.GPSNormalMode(normal);
            } catch (RemoteException e) {

            }
        }
    }

    public static void getAllBluetoothLocation() {
        if (bizInterface != null) {
            try {
                bizInterface.getBluetoothLocation();
            } catch (RemoteException e) {

            }
        }
    }

    /**
     * Stores the binder and starts pinging. The first ping goes out 60 seconds later and then one
     * every 60 seconds, skipping the network check and with no callback. Calling init again
     * replaces the timer rather than adding another.
     */
    public static void init(IBizInterface biz) {
        bizInterface = biz;
        if (bizPing != null) {
            bizPing.cancel();
            bizPing = null;
        }

        bizPing = new Timer();
        bizPing.schedule(new TimerTask() {
            @Override
            public void run() {
                asyncCall("ping",null, false, null);
            }
        },60000,60000);
    }

    /**
     * Only clears the binder; the ping timer keeps firing, but asyncCall drops each ping while the
     * binder is null.
     */
    public static void unInit() {
        bizInterface = null;
    }

    /**
     * Entry point for every message from the service. The raw string is parsed in a background
     * task; a parse failure or any other exception during handling is caught, and only its message
     * is logged.
     */
    public static void callback(final String data) {
        ThreadDispatch.asyncBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    LogWarpper.log("recv callback : " + data);
                    JSONObject jsonObject = JSONObject.parseObject(data);
                    if (jsonObject.containsKey("action")) {
                        String action = jsonObject.getString("action");
                        // Messages carrying one of the four local actions are handled here and
                        // then return; a message whose action is anything else falls through to
                        // the reply and event handling below.
                        if ("pong".equals(action)) {
                            // Rebind the service if no further pong arrives in time.
                            if (bizPong != null) {
                                bizPong.cancel();
                                bizPong = null;
                            }
                            // The deadline is 120000 ms, twice the 60-second ping period set in
                            // init. A pong arriving within it cancels this timer and starts a new
                            // one.
                            bizPong = new Timer();
                            bizPong.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    UIApplication.getInstance().bindBizService();
                                }
                            }, 120000);
                            return;
                        } else if ("bluetooth".equals(action)) {
                            LogWarpper.LogI("bluetooth scan from service : " + data);
                            // The scan goes to BluetoothDataManager whenever mac and rssi are
                            // present; the device's position entry is written only when the shared
                            // GPS fix is away from zero.
                            if (jsonObject.containsKey("rssi") && jsonObject.containsKey("mac")) {
                                int rssi = jsonObject.getInteger("rssi");
                                String mac = jsonObject.getString("mac");

                                BluetoothDataManager.getInstance().add(mac, rssi);
                                if ((Math.abs(lat) > 0.1) && (Math.abs(lon) > 0.1)) {
                                    LatLonRadiusModel model =  new LatLonRadiusModel();
                                    model.lat = lat;
                                    model.lon = lon;
                                    model.radius = (float) r;
                                    model.time = Util.getCurrentTime();
                                    bluetoothLocation.put(mac, model);
                                }
                            }
                            return;
                        } else if ("gps".equals(action)) {
                            LogWarpper.LogI("gps from service : " + data);
                            // Updates the shared fix that the bluetooth branch reads and passes it
                            // on to MapManager; a message without both lat and lon changes
                            // nothing.
                            if (jsonObject.containsKey("lat") && jsonObject.containsKey("lon")) {
                                lat = jsonObject.getDouble("lat");
                                lon = jsonObject.getDouble("lon");
                                r = jsonObject.getDouble("r");
                                MapManager.getInstance().setLocation(lat, lon, r);
                            }
                            return;
                        } else if ("bluetooth_loc".equals(action)) {
                            if (jsonObject.containsKey("loc")) {
                                JSONObject loc = jsonObject.getJSONObject("loc");
                                for (String mac : loc.keySet()) {
                                    // Each entry is "lat,lon,radius,timestamp".
                                    String l = loc.getString(mac);
                                    String[] loc_arr = l.split(",");
                                    if (loc_arr.length == 4) {
                                        // These locals shadow the static lat, lon and r, so device
                                        // positions from this branch never replace the GPS fix.
                                        double lat = Double.parseDouble(loc_arr[0]);
                                        double lon = Double.parseDouble(loc_arr[1]);
                                        double r = Double.parseDouble(loc_arr[2]);
                                        long time = Long.parseLong(loc_arr[3]);

                                        // Millisecond timestamps are converted to seconds.
                                        if (time > 10000000000L) {
                                            time /= 1000L;
                                        }

                                        List<String> macs = new ArrayList<String>();
                                        macs.add(mac);

                                        LatLonRadiusModel model =  new LatLonRadiusModel();
                                        model.lat = lat;
                                        model.lon = lon;
                                        model.radius = (float) r;
                                        model.time = Util.getTimeByTimestamp(Long.toString(time));
                                        bluetoothLocation.put(mac, model);
                                        // Forwards the single position with the time in seconds.
                                        // That call drops it when both coordinates are within
                                        // 0.001 of zero, but the local entry above is stored
                                        // regardless.
                                        reportShareDevicePosition(macs, lat, lon, r, time);
                                    }
                                }
                            }
                            return;
                        }
                    }

                    // Replies carry txfl_type "call" and echo the call id in aux.id; the reply takes
                    // its callback out of the map. An id with no stored callback is only logged.
                    // Any other message is an event named by aux.to, and its callback always
                    // receives true with the "args" object.
                    if (jsonObject.containsKey("txfl_type") && "call".equals(jsonObject.getString("txfl_type"))) {
                        // A reply without aux throws here, and the outer handler catches and logs
                        // it.
                        JSONObject aux = jsonObject.getJSONObject("aux");
                        if (aux.containsKey("id")) {
                            String id = aux.getString("id");
                            if (id != null) {
                                callback(jsonObject, callbackMap.remove(id));
                            }
                        }
                    } else {
                        // When args is absent, the event callback still receives true, with null.
                        // Exceptions thrown by the callback are caught by the outer handler.
                        JSONObject aux = jsonObject.getJSONObject("aux");
                        JSONObject args = jsonObject.getJSONObject("args");
                        String event = aux.getString("to");
                        CommonCallback callback = on.get(event);
                        if (callback != null) {
                            callback.callback(true, args);
                        }
                    }
                } catch (Exception e) {
                    LogWarpper.log(e.getMessage());
                }
            }
        });
    }

    /**
     * Returns null for a MAC with no stored position.
     */
    public static LatLonRadiusModel getLocalBluetoothLocation(String mac) {
        return bluetoothLocation.get(mac);
    }

    public static int getConnectState() {
        return connectState;
    }

    /**
     * Read by login on the caller's thread and by asyncCall inside its background task, so a
     * change also affects requests whose task has not yet run.
     */
    public static void setConnectState(int coonectState) {
        connectState = coonectState;
    }
}
