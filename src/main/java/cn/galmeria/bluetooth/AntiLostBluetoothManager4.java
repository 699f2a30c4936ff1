/*
 * Runs BLE scanning for anti-lost tags in two timer-driven modes: a continuous cycle that restarts
 * the scan every 30 seconds, and a duty cycle that scans for a set duration once per interval.
 * Both modes rely on start and stop, which switch the adapter's LE scan guarded by the static
 * scanState flag, and each Timer runs its tasks on its own background thread. Matching
 * advertisements are decoded into a UUID and a four-byte ID by the static parsers and sent with
 * their RSSI to TXFLService.sendScanBluetooth.
 */
package cn.galmeria.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import cn.galmeria.bizservice.TXFLService;

import java.util.Timer;
import java.util.TimerTask;

public class AntiLostBluetoothManager4 {
    private static boolean ble;            // 是否支持BLE蓝牙
    /**
     * Created during class initialization, so TXFLService.getInstance() must already be available
     * when this class is first used.
     */
    private static AntiLostBluetoothManager4 inst = new AntiLostBluetoothManager4();
    private BluetoothAdapter adapter;

    private static boolean scanState=false;// 是否已经开始扫描
    private Timer startTimer;
    private Timer intervalTimer;
    private Timer durationTimer;
    private Timer scanTimer;
    public final static String UUID_ANTILOST="D44A66FA-A2C6-45D9-A48B-4B66B5DE96AA";

    public AntiLostBluetoothManager4(){
        ble = TXFLService.getInstance()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if(ble){
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
    }
    public static AntiLostBluetoothManager4 getInstance(){
        return inst;
    }

    /**
     * Starts scanning at once, then every 30000 ms stops the scan and schedules a start 500 ms
     * later; for example it scans from 0 s, pauses at 30 s and resumes at 30.5 s. Any earlier
     * cycle timer is cancelled first, so only one cycle runs.
     */
    public void timerStart(){
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
                if (startTimer != null) {
                    startTimer.cancel();
                    startTimer = null;
                }
                // Replacing any pending restart means at most one start task waits per cycle.
                startTimer = new Timer();
                startTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // timerStop may have run meanwhile, while this cycle task was running.
                        if (scanTimer != null) {
                            start();
                        }
                    }
                }, 500);
            }
        }, 30000, 30000);
        start();
    }
    /**
     * Ends the continuous cycle, and after it returns the scan is off; scanInterval calls this
     * before setting up its own timers.
     */
    public void timerStop(){
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        // A restart that the cycle has scheduled would start the scan again.
        if (startTimer != null) {
            startTimer.cancel();
            startTimer = null;
        }
        stop();
    }
    /**
     * Returns true if a scan is already running, without further checks; returns false only when
     * BLE support is off or no default adapter exists.
     */
    public boolean start(){
        boolean isSupport = true;
        if (!scanState) {
            if(isBle()){
                if(adapter!=null) {
                    if(!adapter.isEnabled()) {
                        adapter.enable();
                    }
                    adapter.startLeScan(callback);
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
     * Reports true whenever BLE is supported, even when there is no adapter or no running scan.
     */
    public boolean stop(){
        boolean isSupport = false;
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
    /**
     * Overrides the detected BLE support for every caller, because ble is static; with false,
     * start, stop, enable and isEnable all skip the adapter.
     */
    public void setBle(boolean support) {
        ble = support;
    }

    /**
     * Replaces any running mode, then every interval ms starts a scan and stops it duration ms
     * later. For example, duration 5000 and interval 20000 scan from 20 to 25 s, from 40 to 45 s,
     * and so on. If duration is not less than interval, each tick cancels the pending stop before
     * it fires, so the scan stays on.
     */
    public void scanInterval(final int duration,final int interval){
        resetIntervalScan();
        timerStop();
        intervalTimer = new Timer();
        intervalTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(durationTimer != null) {
                    durationTimer.cancel();
                    durationTimer = null;
                }
                start();
                durationTimer = new Timer();
                durationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stop();
                    }
                },duration);
            }
        },interval,interval);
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
            // Runs on the scan callback's own thread; a record too short for either field yields
            // null and is skipped.
            String ibeaconUUID = getIbeaconUUID(scanRecord);
            if (UUID_ANTILOST.equals(ibeaconUUID)) {
                String id = getID(scanRecord);
                if (id != null) {
                    TXFLService.getInstance().sendScanBluetooth(rssi,id);
                }
            }
        }
    };

    /**
     * Takes scanRecord bytes 9 to 24 as the UUID, so at least 25 bytes are needed. Each byte
     * becomes two uppercase hex digits, and dashes go before bytes 4, 6, 8 and 10, giving the
     * 8-4-4-4-12 form that is compared with UUID_ANTILOST.
     */
    public static String getIbeaconUUID(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length < 9 + 16) {
            return null;
        }
        byte[] uuid = new byte[16];
        System.arraycopy(scanRecord,9,uuid,0,16);
        StringBuilder sb = new StringBuilder("");
        if (uuid != null && uuid.length > 0) {
            for (int i = 0; i < uuid.length; i++) {
                // Masking with 0xff turns a signed byte such as -1 into 255, so toHexString gives
                // "ff" and not a sign-extended "ffffffff"; a value of 10 gives "a", which is
                // padded to "0a" below.
                int v = uuid[i] & 0xff;
                String result = Integer.toHexString(v);
                if(i == 4||i==6||i==8||i==10) {
                    sb.append("-");
                }
                if (result.length() < 2) {
                    sb.append(0);
                }
                sb.append(result);
            }
            return sb.toString().toUpperCase();
        }
        return null;
    }

    /**
     * Reads the four bytes at offsets 25 to 28, so the record needs at least 29 bytes; for
     * example, bytes 0x00 0x1F 0xA0 0x05 give "001FA005".
     */
    public static String getID(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length < 25 + 4) {
            return null;
        }
        byte[] part = new byte[4];
        System.arraycopy(scanRecord,25,part,0,4);
        StringBuilder sb = new StringBuilder("");
        if (part != null && part.length > 0) {
            for (int i = 0; i < part.length; i++) {
                int v = part[i] & 0xff;
                String result = Integer.toHexString(v);
                if (result.length() < 2) {
                    sb.append(0);
                }
                sb.append(result);
            }
            return sb.toString().toUpperCase();
        }
        return null;
    }
}
