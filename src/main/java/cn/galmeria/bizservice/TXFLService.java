/*
 * Runs as a bound, foreground service that bridges a binder client and the JavaCaller engine.
 * Binding initializes the engine once per process, starts a GPS timer and slow Bluetooth scanning,
 * and loads stored device locations. Binder calls are forwarded to the engine, and results and
 * events come back as ACTION_NOTIFY_FROM_BIZ broadcasts limited to this package. Each Bluetooth
 * sighting is saved with the current GPS fix into SharedPreferences and a static map until
 * getBluetoothLocation reports and clears them. Unbinding posts a notification whose tap goes to
 * ReOpenAppBroadcastReceiver.
 */
package cn.galmeria.bizservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.galmeria.antilost.R;
import cn.galmeria.bluetooth.AntiLostBluetoothManager4;
import cn.galmeria.map.MapGPS;

import com.alibaba.fastjson.JSONObject;
import com.caltazo.JavaCaller.EjRunnable;
import com.caltazo.JavaCaller.JavaCaller;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TXFLService extends Service {


    public static final String ACTION_NOTIFY_FROM_BIZ = "cn.galmeria.bizservice.action_notify_from_biz";
    public static final String EXTRA_GET_BIZ_DATA = "cn.galmeria.bizservice.extra_get_biz_data";
    public static final String tag = "TXFLService";
    private static Handler handler;
    /**
     * Set in onBind and read by the static on() and by the binder, so both act on the most
     * recently bound instance.
     */
    private static TXFLService impl;

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
    private static File logFile;
    private static FileWriter logFileStream;
    private Timer gpsTimer;
    private static JSONObject pong;

    public static TXFLService getInstance()
    {
        return impl;
    }

    /**
     * Mirrors the "bluetoothLocation" preferences, keyed by MAC, with values of the form
     * "lat,lon,r,seconds".
     */
    private static Map<String, String> bluetoothLocation = new HashMap<String, String>();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(tag, "启动onbind");
        // Only the first bind in a process stops and re-inits the engine. Later binds keep the
        // running engine because impl is already set.
        if(null == impl) {
            JavaCaller.getInstance().stop();
            writeLog("pid : " + pid());
            JavaCaller.getInstance().init(
                    getBaseContext(),
                    Environment.getExternalStorageDirectory().getAbsolutePath(),
                    Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // Set after the init check so the check above sees the previous value.
        impl = this;

        setGPSNormal();
        bluetoothScanSlow();

        readBluetoothLocation();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setBLEForeground(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        writeLog("txflservice destroy");
        if(null != gpsTimer) {
            gpsTimer.cancel();
            gpsTimer = null;
        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        writeLog("txflservice onunbind " + intent);

        // Posts the reopen notification before the client is gone, then takes one more GPS fix.
        pushAppKilled();

        //重启定位
        MapGPS.getInstance().startOnce();
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        writeLog("txflservice onrebind " + intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        writeLog("txflservice ontaskremoved");
        super.onTaskRemoved(rootIntent);

    }

    private void bluetoothScanNormal() {
        AntiLostBluetoothManager4.getInstance().resetIntervalScan();
        AntiLostBluetoothManager4.getInstance().timerStart();
    }

    private void bluetoothScanSlow() {
        // Passes 10000 ms and 120000 ms; onBind selects this mode, and bluetoothNormalMode(false)
        // switches back to it.
        AntiLostBluetoothManager4.getInstance().scanInterval(10 * 1000, 120*1000);
    }

    private void setGPSNormal() {
        // Cancels any previous timer so that repeated binds or mode switches never leave two
        // timers firing.
        if(null != gpsTimer) {
            gpsTimer.cancel();
            gpsTimer = null;
        }

        gpsTimer = new Timer();
        gpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MapGPS.getInstance().startOnce();
            }
        }, 10, 120 * 1000);
    }

    private void setGPSLoop() {
        // Stops the periodic timer so that only MapGPS's own loop requests fixes.
        if(null != gpsTimer) {
            gpsTimer.cancel();
            gpsTimer = null;
        }
        MapGPS.getInstance().startLoop();
    }

    public void sendScanBluetooth(int rssi, String mac)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", "bluetooth");
        jsonObject.put("rssi", rssi);
        jsonObject.put("mac", mac);
        on(jsonObject.toJSONString());

        // Pairs the MAC with whatever fix MapGPS last stored, not with a fix taken for this scan.
        recordBluetoothLocation(mac, MapGPS.getLat(), MapGPS.getLon(), MapGPS.getRadius());
    }

    public void sendGPSLocation(double lat, double lon, double r)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", "gps");
        jsonObject.put("lat", lat);
        jsonObject.put("lon", lon);
        jsonObject.put("r", r);
        on(jsonObject.toJSONString());

        Log.i(tag, "gps : " + jsonObject.toString());
    }

    private static void runInMainThread(Runnable runnable)
    {
        // Runs inline on the main thread. Otherwise it posts to a handler bound to the main
        // looper, which is created on first use.
        if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            if(null == handler) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(runnable);
        }
    }

    public static void on(final String data)
    {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                // impl is checked when the runnable runs, so data sent before any bind is dropped
                // silently.
                if(null != impl) {
                    Log.i(tag, "on : " + data);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_NOTIFY_FROM_BIZ);
                    intent.putExtra(EXTRA_GET_BIZ_DATA, data);
                    intent.setPackage(impl.getPackageName());
                    impl.sendBroadcast(intent);
                }
            }
        });
    }

    public void writeLog(String msg)
    {
        // Same lazy-open and append logic as ReOpenAppBroadcastReceiver.writeLog, but through a
        // separate static writer on the same file.
        if(logFileStream == null)
        {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            root += "/txguard/log";
            File log = new File(root);
            if(!log.exists())
                log.mkdirs();
            logFile = new File(log, "local_service.log");
            try {
                logFileStream = new FileWriter(logFile, true);
            } catch (Exception e) {
            }
        }
        try {
            Date d = new Date();
            String time = sdf.format(d);
            Log.i(tag, time + "\t" + msg + "\n");
            logFileStream.write(time + "\t" + msg + "\n");
            logFileStream.flush();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * 设置为前端运行
     */
    public void setBLEForeground(boolean foreground) {
        if(foreground)
        {
            // The notification is marked ongoing so the foreground service's entry cannot be
            // swiped away while it runs.
            Notification noti = new Notification(R.drawable.add112, "通知", System.currentTimeMillis());
            noti.flags = Notification.FLAG_ONGOING_EVENT;
            noti.setLatestEventInfo(this, "云知处", "您的云豆正处于保护中...", null);
            startForeground(97789, noti);
        }
        else
        {
            stopForeground(true);
        }
    }


    private void recordBluetoothLocation(String mac, double lat, double lon, double r)
    {
        // Skips fixes where both coordinates are near zero, e.g. (0.05, 0.02) is dropped but
        // (0.05, 121.5) is kept.
        if(Math.abs(lat) < 0.1 && Math.abs(lon) < 0.1)
            return;
        SharedPreferences settings = getSharedPreferences("bluetoothLocation", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // putString on the same key already replaces the value, so a MAC always keeps only its
        // latest entry.
        editor.remove(mac);
        // Stores seconds, not milliseconds, e.g. "31.2,121.5,30.0,<epoch seconds>", which is the
        // four-part shape that readBluetoothLocation accepts.
        String loc_str = lat+","+lon+","+r+","+(System.currentTimeMillis() / 1000);
        editor.putString(mac, loc_str);

        editor.apply();

        bluetoothLocation.put(mac, loc_str);
        Log.i(tag, "record location : "+loc_str);
    }

    private void readBluetoothLocation() {
        SharedPreferences settings = getSharedPreferences("bluetoothLocation", MODE_PRIVATE);
        Map<String, ?> locMap = settings.getAll();
        for(String k:locMap.keySet()) {
            String v = settings.getString(k, "");
            Log.i(tag, "read location : "+k+","+v);
            String[] ll = v.split(",");
            // Entries that do not split into exactly four comma-separated parts are left in
            // preferences but not loaded into the map.
            if(ll.length == 4) {
                bluetoothLocation.put(k, v);
            }
        }
    }

    /**
     * Incremented on every call, so each notification gets a new id (234, 235, ...) and does not
     * replace the previous one.
     */
    private int localID = 234;
    public void pushAppKilled() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.icon_service);
        builder.setContentTitle("云知处");
        builder.setContentText("云知处可能已经被系统关闭，为不影响您的使用，请打开云知处");
        builder.setTicker("有新消息了");
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setDefaults(Notification.DEFAULT_ALL);
        Intent intent = new Intent(this, ReOpenAppBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all these
        // notifications.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(localID++, builder.build());
    }

    private final IBizInterface.Stub binder = new IBizInterface.Stub() {
        @Override
        public void call(String id, String method, String param) throws RemoteException {
            // "ping" skips the engine and answers straight away. The static pong object is reused,
            // and its action is rewritten each time.
            if("ping".equals(method)) {
                if(null == pong) {
                    pong = new JSONObject();
                }
                pong.put("action", "pong");
                TXFLService.on(pong.toJSONString());
            } else {
                JSONObject jsonObject = null;
                // A null or empty param becomes an empty JSON object, so the engine always gets a
                // non-null argument.
                if(param != null && !"".equals(param)) {
                    jsonObject = JSONObject.parseObject(param);
                } else {
                    jsonObject = new JSONObject();
                }
                Log.i(tag, "call : " + method + "\tparam:" + param);
                JavaCaller.getInstance().async_call(id, method, jsonObject, new EjRunnable() {
                    @Override
                    public void run() {
                        Log.i(tag, "callback : " + getResult().toJSONString());
                        // The result is broadcast directly from the engine callback instead of
                        // through on(), so there is no main-thread hop and no impl check.
                        Intent intent = new Intent();
                        intent.setAction(ACTION_NOTIFY_FROM_BIZ);
                        intent.putExtra(EXTRA_GET_BIZ_DATA, getResult().toJSONString());
                        intent.setPackage(TXFLService.this.getPackageName());
                        sendBroadcast(intent);
                    }
                });
            }
        }

        @Override
        public void on(String event) throws RemoteException {
            Log.i(tag, "注册通知:" + event);
            // Registers a listener for the named event. Each non-null result is forwarded through
            // on() as a broadcast.
            JavaCaller.getInstance().on(event, new EjRunnable() {
                @Override
                public void run() {
                    if(getResult() != null) {
                        TXFLService.on(getResult().toJSONString());
                    }
                }
            });
        }

        @Override
        public void bluetoothNormalMode(boolean normal) throws RemoteException {
            if(normal)
            {
                // Acts on the last bound instance via getInstance(), not on the enclosing service.
                getInstance().bluetoothScanNormal();
            }
            else
            {
                getInstance().bluetoothScanSlow();
            }
        }

        @Override
        public void GPSNormalMode(boolean normal) throws RemoteException {
            if(normal)
            {
                // true restarts the 2-minute timer, and false hands fixes to MapGPS's continuous
                // loop.
                setGPSNormal();
            }
            else
            {
                setGPSLoop();
            }
        }

        @Override
        public void getBluetoothLocation() throws RemoteException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "bluetooth_loc");

            JSONObject loc = new JSONObject();
            loc.putAll(bluetoothLocation);
            jsonObject.put("loc", loc);

            TXFLService.on(jsonObject.toJSONString());

            // Clears the stored locations after broadcasting them, so each recorded location is
            // reported once.
            bluetoothLocation.clear();
            SharedPreferences settings = getSharedPreferences("bluetoothLocation", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.apply();
        }
    };


    private int pid()
    {
        return android.os.Process.myPid();
    }
}
