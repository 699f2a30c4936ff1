/*
 * Controls BLE scanning for anti-lost tags through one shared instance and forwards only
 * advertisements whose iBeacon UUID equals UUID_ANTILOST. start and stop switch the adapter's LE
 * scan on and off, guarded by the static scanState flag, while timerStart and scanInterval only
 * pass true or false to BizProxy.bluetoothNormal. Each scan result is handed to
 * ThreadDispatch.asyncBluetooth, parsed with AntiLostBluetoothManager4.getIbeaconUUID and, on a
 * match, stored through BluetoothDataManager.
 */
package cn.galmeria.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.biz.BizProxy;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.UIApplication;

import java.util.Timer;

public class AntiLostBluetoothManager3 {
    private static boolean ble;            // 是否支持BLE蓝牙
    /**
     * Built during class initialization, so UIApplication.getInstance() must already return the
     * application when this class is first used.
     */
    private static AntiLostBluetoothManager3 inst = new AntiLostBluetoothManager3();
    private BluetoothAdapter adapter;

    private static boolean scanState=false;// 是否已经开始扫描
    private Timer startTimer;
    private Timer intervalTimer;
    private Timer durationTimer;
    private Timer scanTimer;
    public final static String UUID_ANTILOST="D44A66FA-A2C6-45D9-A48B-4B66B5DE96AA";

    public AntiLostBluetoothManager3(){
        // Every construction rewrites the static ble flag; the adapter is fetched only when the
        // device reports BLE support, so otherwise adapter stays null.
        ble = UIApplication.getInstance()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if(ble){
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
    }
    public static AntiLostBluetoothManager3 getInstance(){
        return inst;
    }

    public void timerStart(){
        BizProxy.bluetoothNormal(true);
    }
    public void timerStop(){
    }
    /**
     * Returns true when a scan is already running, without touching the adapter; returns false
     * only when BLE is missing or no default adapter exists.
     */
    public boolean start(){
        boolean isSupport = true;
        if (!scanState) {
            LogWarpper.log("蓝牙开始");
            if(isBle()){
                if(adapter!=null) {
                    if(!adapter.isEnabled()) {
                        adapter.enable();
                    }
                    adapter.startLeScan(callback);
                    // Setting scanState here turns later start calls into no-ops until stop clears
                    // it.
                    scanState = true;
                } else {
                    isSupport = false;
                }
            } else {
                isSupport = false;
            }
        }
        return isSupport;
    }
    /**
     * Reports true whenever BLE is supported, even if no adapter exists or nothing was scanning;
     * false only without BLE support.
     */
    public boolean stop(){
        boolean isSupport = false;

        LogWarpper.log("蓝牙停止");
        if(isBle()) {
            if(adapter != null) {
                if(scanState) {
                    adapter.stopLeScan(callback);
                    scanState = false;
                }
            }
            isSupport = true;
        }
        return isSupport;
    }

    public void enable(boolean enable) {
        if(isBle()){
            if(adapter!=null) {
                if(enable) {
                    adapter.enable();
                } else {
                    adapter.disable();
                }
            }
        }
    }

    public boolean isEnable() {
        boolean isEnabled = false;
        if(isBle()) {
            if(adapter !=null) {
                isEnabled = adapter.isEnabled();
            }
        }
        return isEnabled;
    }

    public boolean isBle(){
        return ble;
    }

    public void scanInterval(final int duration,final int interval){
        BizProxy.bluetoothNormal(false);
    }

    public void resetIntervalScan(){
        if(intervalTimer != null) {
            intervalTimer.cancel();
            intervalTimer = null;
        }
        if(durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
    }

    private BluetoothAdapter.LeScanCallback callback=new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Parsing and storing run through ThreadDispatch.asyncBluetooth instead of on the scan
            // callback's thread; device, rssi and scanRecord are captured as finals for that task.
            ThreadDispatch.asyncBluetooth(new Runnable() {
                @Override
                public void run() {
                    String ibeaconUUID = AntiLostBluetoothManager4.getIbeaconUUID(scanRecord);
                    // The constant comes first in equals, so a null UUID from a short or missing
                    // scan record simply fails the match.
                    if(UUID_ANTILOST.equals(ibeaconUUID)) {
                        BluetoothDataManager.getInstance().add(device,rssi,scanRecord);
                    }
                }
            });
        }
    };
}
