/*
 * Holds the cached state of one anti-lost device, keyed by the "mac" value of its JSON model, and
 * reports property changes through notifyKeypathValueChanged from BaseCache. The static map()
 * table links JSON paths such as detail.name to the fields they fill. Scan updates flow through
 * setRssi, which keeps a short window of recent readings and their sum. isOverAverageRSSI and
 * getRSSILevel read that state to decide whether the device seems out of range and which signal
 * icon getRSSIDrawable shows. Status strings and the share flag are exposed as boolean checks and
 * setters.
 */
package cn.galmeria.bluetooth;

import android.graphics.drawable.Drawable;

import cn.galmeria.antilost.R;
import cn.galmeria.cache.BaseCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.LostHistoryCache;
import cn.galmeria.cache.ResourceCache;
import cn.galmeria.manager.Manager;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BluetoothDataCache extends BaseCache {
    /**
     * Shared by every instance and filled once on the first map() call, so later calls return the
     * same table.
     */
    private static HashMap<String, String> map;

    private boolean canUse;
    private String name;
    private String img;

    private int rssi;
    private byte[] scanRecord;
    // 是否为共享给家人的
    private String share;
    private String owner;
    // 状态
    private String status;
    private String deviceID;
    private String voice;
    private String lostTime;
    private boolean monitor;
    private boolean nearby;
    private int battry;
    private boolean activitySafe;
    /**
     * Stays null until addTrace adds an entry, and again after setClue, so callers of getTrace
     * must handle null.
     */
    private List<LostHistoryCache> trace = null;
    private boolean hasDetail=false;

    public BluetoothDataCache(String key, CacheContainer.CacheType cacheType) {
        super(key, cacheType);
        // A new device stays unusable until setOwner gives it a non-empty owner; it starts out
        // activity-safe.
        canUse = false;
        activitySafe = true;
    }

    @Override
    protected HashMap<String, String> map(){
        if(map!=null) {
            return map;
        }
        map = super.map();
        // Both "owner" and "userid" fill the owner field; these entries are added to the
        // superclass table and replace any entries with the same keys.
        map.putAll(new HashMap<String, String>(){{
            put("share", "share");
            put("owner", "owner");
            put("detail.name", "name");
            put("detail.img", "img");
            put("status", "status");
            put("userid", "owner");
        }});
        return map;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Any reading above -150 marks the device nearby and fires a "nearby" change; the value then
     * joins the window and an "rssi" change is fired.
     */
    public void setRssi(int rssi) {
        if(rssi > -150) {
            setNearby(true);
        } else {
            setNearby(false);
        }
        // 保留最近的信号值，维护其总和
        if(rssiList.size() > 15) {
            rssiTotal -= rssiList.remove(0);
        }
        rssiList.add(rssi);
        rssiTotal += rssi;
        int oldRssi = this.rssi;
        this.rssi = rssi;
        notifyKeypathValueChanged("rssi", oldRssi, rssi);
    }



    public String getName() {
        // A blank or whitespace-only name falls back to a fixed default label.
        if(name==null || "".equals(name.trim())) return "云豆";
        return name;
    }

    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        notifyKeypathValueChanged("name", oldName, this.name);
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Expects the model to carry a "mac" entry; its value becomes the cache key that equals
     * compares.
     */
    public static String createKey(JSONObject model){
        return model.getString("mac");
    }
    public void setImg(String img) {
        String oldImg = this.img;
        this.img = img;
        notifyKeypathValueChanged("img", oldImg, this.img);
    }

    public String getImg() {
        return img;
    }
    private List<Integer> rssiList = new LinkedList<Integer>();
    private int rssiTotal=0;
    public int getRssiTotal() {
        return rssiTotal;
    }

    private boolean scanMode=false;
    public boolean isScanMode() {
        return scanMode;
    }

    public void setScanMode(boolean scanMode) {
        this.scanMode = scanMode;
    }

    /**
     * If no scan was recorded in the last 2000 ms, including never, since lastScanTime starts at
     * 0, a -95 reading is pushed first. Returns true when the window sum is below -1440; for
     * example, 16 readings of -95 sum to -1520 and give true, while 16 readings of -89 sum to
     * -1424 and give false.
     */
    public boolean isOverAverageRSSI() {
        if(System.currentTimeMillis()-lastScanTime > 2000) {
            setRssi(-95);
        }
        return rssiTotal < getMaxTotalRSSI();
    }

    public static int getMaxTotalRSSI() {
        return -96 * 15;
    }

    /**
     * Without an image name, the bundled device head drawable is used; otherwise the image is
     * loaded from the path that Manager.getImagePath builds.
     */
    public Drawable getHeadDrawable() {
        if(img == null || "".equals(img.trim())) {
            return ResourceCache.getDrawableByResource(R.drawable.device_head);
        }
        return ResourceCache.getHeadDrawableByFile(Manager.getImagePath(img));
    }

    private long lastScanTime;

    public long getLastScanTime() {
        return lastScanTime;
    }

    public void updateLastScanTime() {
        this.lastScanTime = System.currentTimeMillis();
    }

    public void setHasDetail(){
        this.hasDetail=true;
    }
    public boolean isHasDetailInfo(){
        return this.hasDetail;
    }

    public boolean isMonitor() {
        return monitor;
    }

    public void setMonitor(boolean monitor) {
        boolean oldMonitor = this.monitor;
        this.monitor = monitor;
        notifyKeypathValueChanged("monitor", oldMonitor, this.monitor);
    }

    /**
     * A device that is not nearby always gets level 0. Otherwise strict thresholds apply: -75 is
     * above -78, so it gets level 3, and -100 or lower gives 0.
     */
    public int getRSSILevel() {
        int level = 0;
        if(isNearby()) {
            if(rssi > -60) {
                level = 5;
            } else if(rssi > -70) {
                level = 4;
            } else if(rssi > -78) {
                level = 3;
            } else if(rssi > -88) {
                level = 2;
            } else if(rssi > -100) {
                level = 1;
            }
        }
        return level;
    }


    public Drawable getRSSIDrawable() {
        int rssiLevel = getRSSILevel();
        Drawable drawable = null;
        // Any level outside 1 to 5 falls through to the signal_0 icon.
        switch (rssiLevel){
            case 1:
                drawable=ResourceCache.getDrawableByResource(R.drawable.signal_1);
                break;
            case 2:
                drawable=ResourceCache.getDrawableByResource(R.drawable.signal_2);
                break;
            case 3:
                drawable=ResourceCache.getDrawableByResource(R.drawable.signal_3);
                break;
            case 4:
                drawable=ResourceCache.getDrawableByResource(R.drawable.signal_4);
                break;
            case 5:
                drawable=ResourceCache.getDrawableByResource(R.drawable.signal_5);
                break;
            case 0:
            default:
                drawable=ResourceCache.getDrawableByResource(R.drawable.signal_0);
        }
        return drawable;
    }

    public boolean isShareToFamily() {
        return "1".equals(share);
    }

    /**
     * Stores "1" or "0", the only values isShareToFamily treats as true and false.
     */
    public void setShareToFamily(boolean shareToFamily) {
        String oldShare = this.share;
        if(shareToFamily) {
            this.share ="1";
        } else {
            this.share ="0";
        }
        notifyKeypathValueChanged("share", oldShare, this.share);
    }
    /**
     * Drops the cached trace, so that the next one comes from the server with the new lead, and
     * always fires "clue" from false to true as a one-off signal.
     */
    public void setClue() {
        trace = null;
        notifyKeypathValueChanged("clue", false, true);
    }
    /**
     * Sets the raw string without firing a change, unlike setShareToFamily.
     */
    public void setShare(String share){
        this.share = share;
    }
    public String getOwner() {
        return owner;
    }

    /**
     * A null or empty owner is stored as null and makes the device unusable; any other value makes
     * it usable. Only "owner" is notified, not the canUse change.
     */
    public void setOwner(String owner) {
        String oldOwner = this.owner;
        if(owner==null || "".equals(owner)) {
            this.owner = null;
            setCanUse(false);
        } else {
            this.owner = owner;
            setCanUse(true);
        }
        notifyKeypathValueChanged("owner", oldOwner, this.owner);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        String oldStatus = this.status;
        this.status = status;
        notifyKeypathValueChanged("status", oldStatus, this.status);
    }
    public boolean isLostDevice() {
        return "lose".equals(this.status);
    }
    public void setLostDevice() {
        setStatus("lose");
    }
    public boolean isReport() {
        return "report".equals(this.status);
    }
    public void setReport() {
        setStatus("report");
    }

    public boolean isFindDevice() {
        return "found".equals(this.status);
    }
    public void setFindDevice() {
        setStatus("found");
    }
    public boolean isNormalDevice() {
        // A null, "normal" or blank status all count as normal.
        return this.status==null || "normal".equals(this.status) || "".equals(status.trim());
    }

    public void setNormalDevice() {
        setStatus("normal");
    }
    public boolean isDisconnected() {
        return "disconnect".equals(this.status);
    }
    /**
     * Writes the status directly, so unlike setStatus it fires no "status" change.
     */
    public void setDeviceDisconnted() {
        this.status = "disconnect";
    }

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public boolean isNearby() {
        return nearby;
    }

    public void setNearby(boolean near) {
        boolean oldNearby = nearby;
        nearby = near;
        notifyKeypathValueChanged("nearby", oldNearby, this.nearby);
    }

    public String getLostTime() {
        return lostTime;
    }

    public void setLostTime(String lostTime) {
        this.lostTime = lostTime;
    }

    public int getBattry() {
        return battry;
    }

    public void setBattry(int battry) {
        this.battry = battry;
    }

    public boolean isActivitySafe() {
        return activitySafe;
    }

    public void setActivitySafe(boolean activitySafe) {
        boolean oldSafe = this.activitySafe;
        this.activitySafe = activitySafe;
        notifyKeypathValueChanged("activitySafe", oldSafe, this.activitySafe);
    }
    public boolean isCanUse() {
        return canUse;
    }

    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
    }

    public List<LostHistoryCache> getTrace() {
        return trace;
    }

    public void addTrace(LostHistoryCache cache) {
        if(trace==null) {
            trace = new ArrayList<LostHistoryCache>();
        }
        trace.add(cache);
    }

    @Override
    public boolean equals(Object o) {
        // Two caches are equal when their keys match; null or another type is never equal, and
        // this cache's key must be non-null.
        if(o != null && (o instanceof BluetoothDataCache)) {
            BluetoothDataCache other = (BluetoothDataCache) o;
            return this.getKey().equals(other.getKey());
        }
        return false;
    }
}
