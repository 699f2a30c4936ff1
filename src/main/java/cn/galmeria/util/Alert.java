/*
 * Static alert controller for devices: do-not-disturb, vibration, sound and the last scan-check
 * time live in static fields shared by all callers. init loads them from server settings
 * asynchronously, and each setter changes the local flag and then pushes it back through BizProxy.
 * The start methods post work to the main thread that plays a ringtone and vibrates unless
 * do-not-disturb is on. start(mac) also queues the device so onCompletion can play the next queued
 * device's sound, and stop clears sound, vibration and the queue.
 */
package cn.galmeria.util;

import cn.galmeria.antilost.SoundModel;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.Manager;
import cn.galmeria.manager.UmengUtil;
import cn.galmeria.manager.biz.BizProxy;
import cn.galmeria.thread.ThreadDispatch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/****************************************************************************************
 * @ClassNname Alert
 * Alert 报警管理类
 */


public class Alert {
    /**
     * These defaults hold until the settings callback in init overwrites them, and stay in place
     * for any key the server omits.
     */
    private static boolean donotDisturb = false;
    private static boolean vibrator = true;
    private static boolean sound = true;
    /**
     * Epoch milliseconds. It stays 0 until init's callback or setLastScanCheckTime assigns it, and
     * at 0 isShouldScanCheckAgain reports true.
     */
    private static long lastScanCheckTime;
    private static boolean scanMode = false;

    /**
     * Names of the built-in ringtones; DEFAULT_VOICE is the one setDefaultAlert selects.
     */
    public static final String DEFAULT_VOICE = "默认";
    public static final String DEFAULT_VOICE_1 = "小手鼓";
    public static final String DEFAULT_VOICE_2 = "警报";

    
    public static void init(){
        
        // The request is asynchronous, so a start call made before the callback runs uses the
        // default flags.
        BizProxy.getSettings(new CommonCallback() {
            @Override
            public void callback(boolean result,Object data) {
                if(result){
                    JSONObject value = ((JSONObject) data).getJSONObject("value");
                    if(value != null){
                        if(value.containsKey("voice")) {
                            sound = Manager.getBoolean(value, "voice");
                        }
                        if(value.containsKey("vibrator")){
                            vibrator = Manager.getBoolean(value, "vibrator");
                        }
                        if(value.containsKey("disturb")){
                            // The server stores whether disturbing is allowed, so true there means
                            // do-not-disturb is off; setDonotDisturb sends the same inverted
                            // value.
                            donotDisturb = ! Manager.getBoolean(value, "disturb");
                        }
                        // Unlike the flags above, this is assigned without a containsKey check
                        // whenever a value object is present.
                        lastScanCheckTime = Manager.getLong(value,"last_scan_check_time");
                    }
                }
            }
        });

        // Obtains the SoundUtil instance and initializes VibratorUtil while the settings request
        // is still pending.
        SoundUtil.getInstance();
        VibratorUtil.Init();
    }

    /**
     * 开始报警
     */
    public static void start(){
        LogWarpper.LogI("开始报警");
        // The flags are read when the Runnable runs, not when start is called, so a do-not-disturb
        // set in between suppresses this alert.
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                if(false == isDonotDisturb()) {
                    if(isSound()){
                        // Always uses the global ringtone, whereas start(mac) prefers the device's
                        // own ringtone.
                        SoundModel sm = SoundUtil.getInstance().getAlertByName(getCurrentAlert());
                        SoundUtil.getInstance().playAlert(sm.getSoundFile());
                    }
                    if(isVibrator()) {
                        VibratorUtil.start();
                    }
                }
            }
        });
    }
    //报警队列
    private static List<String> deviceAlertQueue = new ArrayList<String>();

    /**
     *  开始指定mac地址设备报警
     * @param mac
     */
    public static void start(final String mac) {
        LogWarpper.LogI("开始报警：" + mac);
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                // In do-not-disturb the pending queue is emptied, so onCompletion has nothing left
                // to play.
                if(isDonotDisturb()) {
                    deviceAlertQueue.clear();
                } else {
                    if(isSound()) {
                        // The mac is queued only when sound is on. For example, start("A") then
                        // start("B") leaves the queue as [A, B], which onCompletion later drains
                        // from the head.
                        deviceAlertQueue.add(mac);
                        SoundUtil.getInstance().playAlert(getSoundByMac(mac).getSoundFile());
                    }
                    if(isVibrator()) {
                        VibratorUtil.start();
                    }
                }
            }
        });

    }

    /**
     * 停止报警
     */
    public static void stop(){
        LogWarpper.LogI("停止报警");
        // Vibration, sound and the pending queue are all cleared together inside one main-thread
        // Runnable.
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                VibratorUtil.stop();
                SoundUtil.getInstance().stopAlert();
                deviceAlertQueue.clear();
            }
        });
    }

    /**
     * 停止报警
     */
    public static void stop(String mac){
        // stop() only posts its work, so this removal runs first on the caller's thread, and the
        // posted clear then empties the whole queue anyway.
        stop();
        deviceAlertQueue.remove(mac);
    }

    /**
     * 获取免打扰状态
     * @return
     */
    public static boolean isDonotDisturb() {
        return donotDisturb;
    }

    /**
     * 设置免打扰模式
     * @param donotDisturb
     */
    public static void setDonotDisturb(boolean donotDisturb) {
        UmengUtil.event("set_distrube");
        Alert.donotDisturb = donotDisturb;

        // Turning do-not-disturb on silences any ongoing alert at once; turning it off restarts
        // nothing.
        if(donotDisturb){
            stop();
        }

        // The inverted value matches how init reads "disturb"; the callback does nothing beyond
        // the base implementation.
        BizProxy.setDisturbSettings(!donotDisturb, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                super.callback(result, data);
            }
        });
    }



    /**
     *  获取当前铃声
     * @return
     */
    public static String getCurrentAlert() {
        return SoundUtil.getInstance().getCurrentAlert();
    }

    /**
     *  设置当前铃声
     */
    public static void setCurrentAlert(String currentAlert) {
        SoundUtil.getInstance().setCurrentAlert(currentAlert);
    }

    /**
     * 设置默认铃声
     */
    public static void setDefaultAlert() {
        SoundUtil.getInstance().setCurrentAlert(DEFAULT_VOICE);
    }

    /**
     *  声音文件结束得到回调可以继续下一个设备的报警
     */
    public static void onCompletion() {
        // Runs after a sound finishes: it plays the oldest queued device's ringtone and removes
        // that device. remove(mac) drops the first equal entry, which is the head just read.
        if(!deviceAlertQueue.isEmpty()) {
            String mac = deviceAlertQueue.get(0);
            SoundUtil.getInstance().playAlert(getSoundByMac(mac).getSoundFile());
            deviceAlertQueue.remove(mac);
        }
    }

    /**
     * 得到振动报警状态
     * @return
     */
    public static boolean isVibrator() {
        return vibrator;
    }

    /**
     * 设置振动报警模式
     * @param vibrator
     */
    public static void setVibrator(boolean vibrator) {
        UmengUtil.event("set_alert_vibrator");
        Alert.vibrator = vibrator;
        // Mirrored into VibratorUtil immediately; the server update is not awaited, and the local
        // flag stays set even if it fails.
        VibratorUtil.setIsVibrator(vibrator);
        BizProxy.setVibratorSettings(vibrator, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                super.callback(result, data);
            }
        });

    }

    /**
     * 得到声音报警状态
     * @return
     */
    public static boolean isSound() {
        return sound;
    }

    /**
     * 设置声音报警模式
     * @param sound
     */
    public static void setSound(boolean sound) {
        UmengUtil.event("set_alert_voice");
        Alert.sound = sound;
        // Same pattern as setVibrator: the local flag and SoundUtil switch change at once, while
        // the server result is ignored.
        SoundUtil.getInstance().setVoiceSwitchOn(sound);
        BizProxy.setVoiceSettings(sound, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                super.callback(result, data);
            }
        });
    }

    /**
     * 是否需要再次确认扫描状态
     * @return
     */
    public static boolean isShouldScanCheckAgain(){
        long t = System.currentTimeMillis();
        // Twelve days in milliseconds is 12 * 86400 * 1000 = 1,036,800,000. That fits in an int,
        // so the int product does not overflow before it is compared with the long difference.
        return t - lastScanCheckTime > 12 * 86400 * 1000;  //超过12天
    }

    public static void setLastScanCheckTime(){
        // Stored locally first so isShouldScanCheckAgain sees it at once; the server update is
        // sent with no callback.
        lastScanCheckTime = System.currentTimeMillis();
        BizProxy.setLastScanCheckTimeSettings(null);
    }

    private static SoundModel getSoundByMac(String mac){
        // A null per-device ringtone falls back to the global current ringtone.
        String sound = SoundUtil.getInstance().getCurrentAlert(mac);
        if(sound == null)
            sound = getCurrentAlert();
        return SoundUtil.getInstance().getAlertByName(sound);
    }
}
