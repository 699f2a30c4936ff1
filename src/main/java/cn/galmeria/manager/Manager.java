/*
 * Shared base for the app's singleton managers: it holds a weakly referenced list of delegates
 * plus static helpers that every manager uses. Asynchronous work goes through BizProxy with an
 * anonymous CommonCallback, and its result reaches the caller through the static callback
 * overloads. Those overloads count down and decide when the caller's callback fires. Static state
 * written here is read elsewhere in the class: uriBase, set by getInfo, feeds getImagePath, and
 * isBackground, set by appEnterBackground, gates notifyLocalMsg. The JSON getters return fixed
 * defaults for absent keys instead of throwing.
 */
package cn.galmeria.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.galmeria.bluetooth.AntiLostBluetoothManager3;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.biz.BizProxy;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.UIApplication;
import cn.galmeria.util.BaseActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Manager {
    public enum BLE_STATE{
        NOT_SUPPORT, DISABLE, ENABLE
    }

    private static boolean isLoad = false;
    private static String uriBase = null;
    /**
     * Held weakly so a registered listener can be collected without unregistering. Cleared entries
     * are dropped only lazily, by addDelegate and removeDelegate. Vector synchronizes single
     * calls, not whole iterations.
     */
    protected List<WeakReference<Object>> delegates = new Vector<>();

    /**
     * Written only by appEnterBackground; notifyLocalMsg shows a notification only while it is
     * true.
     */
    protected static boolean isBackground = false;

    /**
     * Empties every cache and resets the login and family managers, so the next user starts from
     * nothing.
     */
    public static void clear(){
        CacheContainer.getInstance().clearAll();
        LoginManager.getInstance().reset();
        FamilyRelativeManager.getInstance().reset();
    }

    /**
     * Android names secondary processes "package:name", so a ':' in the name of the process
     * matching this pid means this is not the main process. If no running process matches, the
     * result stays true.
     */
    public static boolean isMainProcess(Context context) {
        boolean isMainProcess = true;
        int myPid = android.os.Process.myPid();
        android.app.ActivityManager mActivityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (android.app.ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == myPid) {
                if(appProcess.processName.contains(":")){
                    isMainProcess = false;
                    break;
                }
            }
        }
        return isMainProcess;
    }
    protected Manager(){
    }

    /**
     * Returns early when an equal live delegate is already registered. That return comes before
     * pruning, so cleared references are removed only when a new delegate is actually added.
     */
    public void addDelegate(Object delegate){
        ArrayList<WeakReference<Object>> del = new ArrayList<>();
        for(WeakReference<Object> d : delegates) {
            if(d == null || d.get() == null) {
                del.add(d);
                continue;
            }

            if(d.get().equals(delegate)){
                return;
            }
        }

        delegates.removeAll(del);
        WeakReference<Object> weakReference  = new WeakReference<>(delegate);
        delegates.add(weakReference);
    }

    /**
     * Returns a copy so callers can iterate while delegates are added or removed.
     */
    public List<WeakReference<Object>> getDelegate(){
        List<WeakReference<Object>> ret = new ArrayList<>();
        ret.addAll(delegates);
        return ret;
    }

    /**
     * Removes the first delegate equal to the argument plus any cleared references met before it.
     * The break stops pruning at that point, so cleared entries after it stay.
     */
    public void removeDelegate(Object delegate){
        ArrayList<WeakReference<Object>> del = new ArrayList<>();
        for(WeakReference<Object> d : delegates){
            if(d == null || d.get() == null) {
                del.add(d);
                continue;
            }

            if(d.get().equals(delegate)){
                del.add(d);
                break;
            }
        }

        delegates.removeAll(del);
    }

    public void getInfo(CommonCallback commonCallback){
        BizProxy.getInfo(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if(result){
                    // Stored statically for getImagePath; the response is expected to carry a
                    // myinfo object holding uri_base.
                    uriBase = ((JSONObject)data).getJSONObject("myinfo").getString("uri_base");
                    Manager.callback(commonCallback, true, null);
                }else{
                    // On failure the inner request's reason is forwarded as showReason so the
                    // caller can display it.
                    Manager.callback(commonCallback, getShowReason());
                }
            }
        });
    }

    public void notifyLocalMsg(final String msg){
        if(isBackground){
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.pushLocalNotifaction(msg);
                }
            });
        }
    }

    /**
     * NOT_SUPPORT wins when BLE is absent; otherwise the enabled flag picks ENABLE or DISABLE.
     */
    public static BLE_STATE get_ble_state(){
        return !AntiLostBluetoothManager3.getInstance().isBle() ? BLE_STATE.NOT_SUPPORT :
                AntiLostBluetoothManager3.getInstance().isEnable() ? BLE_STATE.ENABLE : BLE_STATE.DISABLE;
    }

    protected static void callback(CommonCallback commonCallback, boolean result, Object data){
        callback(commonCallback, result, data, null);
    }

    /**
     * Every call counts down once. A success reaches the caller only when isFinish() is true after
     * that countdown, so each success before that point is held back and the data of the finishing
     * one is delivered. A failure is passed on at once whatever the count. showReason is stored
     * only for a failure and only when non-null. A null callback is ignored entirely.
     */
    protected static void callback(CommonCallback commonCallback, boolean result, Object data, String showReason){
        if(commonCallback != null){

            commonCallback.countDown();
            if(!result && showReason != null){
                commonCallback.setShowReason(showReason);
            }

            if(commonCallback.isFinish()){
                commonCallback.callback(result, data);
            }else{
                if(!result) {
                    commonCallback.callback(result, data);
                }
            }
        }
    }

    protected static void callback(CommonCallback commonCallback, String showReason){
        callback(commonCallback, false, null, showReason);
    }

    protected static boolean isJSONArray(Object object){
        return object instanceof JSONArray;
    }

    /**
     * Returns an empty array when the key is missing or holds something other than an array, so
     * callers can loop without null checks. jsonObject itself must not be null here.
     */
    public static JSONArray getJSONArray(JSONObject jsonObject, String key){
        Object object = jsonObject.get(key);
        return  (object instanceof JSONArray) ? ((JSONArray)object) : new JSONArray();
    }

    /**
     * getString and getJSON give null for a null object or a missing key.
     */
    public static String getString(JSONObject jsonObject, String key){
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getString(key) : null;
    }

    public static JSONObject getJSON(JSONObject jsonObject, String key){
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getJSONObject(key) : null;
    }

    public static boolean getBoolean(JSONObject jsonObject, String key){
        return (jsonObject != null && jsonObject.containsKey(key)) ?jsonObject.getBoolean(key) : false;
    }

    /**
     * A missing key gives -1, as in getLong, so a stored -1 cannot be told apart from an absent
     * key. getDouble falls back to 0 and getBoolean to false.
     */
    public static int getInt(JSONObject jsonObject, String key){
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getIntValue(key) : -1;
    }

    public static long getLong(JSONObject jsonObject, String key){
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getLongValue(key) : -1;
    }

    public static double getDouble(JSONObject jsonObject, String key){
        return (jsonObject != null && jsonObject.containsKey(key)) ? jsonObject.getDouble(key) : 0;
    }

    /**
     * A uri containing '/' is used as is. A bare name such as "a.png" gets uriBase prefixed, so
     * getInfo must have succeeded first for the result to be usable.
     */
    public static String  getImagePath(String uri){
        return (uri == null) ? null : (uri.contains("/") ? uri : (uriBase+uri));
    }

    /**
     * Going to the background lets FamilyRelativeManager react; returning to the foreground
     * restarts the Bluetooth manager's timer.
     */
    public static void appEnterBackground(boolean background){
        isBackground = background;
        if(background){
            LogWarpper.LogI("程序进入后台");
            FamilyRelativeManager.getInstance().enterBackground();
        }else{
            LogWarpper.LogI("程序进入前台");
            AntiLostBluetoothManager3.getInstance().timerStart();
        }
    }

    /**
     * Reports true when no version is stored, when the stored one sorts before the running one, or
     * when the request fails; it reports false otherwise. The comparison is String.compareTo on
     * characters. Stored "1.2" with running "1.3" gives true, equal strings give false, and "1.10"
     * sorts before "1.9".
     */
    public static void isNewVersion(final CommonCallback commonCallback){
        BizProxy.getVersion(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if(result){
                    String version = ((JSONObject)data).getString("value");
                    if(version == null){
                        Manager.callback(commonCallback, true, null);
                    }else{
                        String appVersion = getCurrentVersion();
                        if(version.compareTo(appVersion) < 0){
                            Manager.callback(commonCallback, true, null);
                        }else{
                            Manager.callback(commonCallback, false, null);
                        }
                    }
                }else{
                    Manager.callback(commonCallback, true, null);
                }
            }
        });
    }

    /**
     * Saves the running version on the server so that a later isNewVersion reports false for it.
     * The request's result is ignored.
     */
    public static void setNewVersion(){
        final String version = getCurrentVersion();
        BizProxy.setVersion(version, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
            }
        });
    }

    /**
     * Reads this package's versionName; on any exception it logs the message and returns null.
     */
    public static String getCurrentVersion(){
        String version = null;
        try{
            PackageManager packageManager = UIApplication.getContext().getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(UIApplication.getContext().getPackageName(),0);
            version = packInfo.versionName;
            return version;
        }catch (Exception e){
            LogWarpper.LogE(e.getMessage());
        }
        return version;
    }

    public static void getOfflineMsg(){
        BizProxy.getOfflineMsg();
    }

    public static boolean isLoadLibrary(){
        return isLoad;
    }
}
