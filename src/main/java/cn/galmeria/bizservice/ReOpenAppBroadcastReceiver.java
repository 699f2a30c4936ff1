/*
 * Logs that the broadcast arrived, then starts the launch activity of a hard-coded package in a
 * new task. This is the receiver that the service's "app may have been closed" notification
 * targets. It also offers a static process-alive check and a lazily opened log writer that appends
 * to the same log file path as the service.
 */
package cn.galmeria.bizservice;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReOpenAppBroadcastReceiver extends BroadcastReceiver {

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");

	/**
	 * 用来在点击kill掉APP后的Notification推送后需要显示云知处APP的情况
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		writeLog("recv reopen app broadcast receiver");
		// Looks up the launcher intent of a fixed package rather than this receiver's own package.
		Intent in = context.getPackageManager().getLaunchIntentForPackage("cn.galmeria.antilost");
		// FLAG_ACTIVITY_NEW_TASK is required because a receiver Context is not an Activity, so
		// startActivity needs a new task.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(in);
	}
	
    /**
     * Returns true on the first running process whose name exactly equals packageName, so a
     * process named "pkg:remote" does not match "pkg". Otherwise it returns false.
     */
    public static boolean isAppAlive(Context context, String packageName){  
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();  
        for(int i = 0; i < processInfos.size(); i++){  
            if(processInfos.get(i).processName.equals(packageName)){  
                Log.i("NotificationLaunch", String.format("the %s is running, isAppAlive return true", packageName));  
                return true;  
            }  
        }  
        Log.i("NotificationLaunch", String.format("the %s is not running, isAppAlive return false", packageName));  
        return false;  
    }  

	private static File logFile;
	private static FileWriter logFileStream;
	public void writeLog(String msg)
	{
		// The writer is opened once per process and kept in a static field. If opening fails, the
		// field stays null and the next call tries again.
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
			Log.i("reopen", time + "\t" + msg + "\n");
			// When the writer could not be opened, this line throws and the catch below only
			// prints the message. The line still reaches logcat first.
			logFileStream.write(time + "\t" + msg + "\n");
			logFileStream.flush();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
}
