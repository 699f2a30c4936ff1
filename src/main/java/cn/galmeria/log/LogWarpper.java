/*
 * Logging helper around android.util.Log. The public LogV to LogE calls hand each message to a
 * background task, which drops it below level and otherwise prints it under the fixed tag "log".
 * WARN and ERROR messages also go to log(Object), which appends a timestamped line to
 * txguard/log/local.log through a writer kept in a static field, then echoes the text at INFO. The
 * static block runs once, setting isEmulator and building the timestamp format.
 */
package cn.galmeria.log;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.UIApplication;
import cn.galmeria.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志类
 * 
 */
public final class LogWarpper {
	/**
	 * Minimum priority that is printed; with the DEBUG default, VERBOSE messages are dropped and
	 * everything from DEBUG up passes.
	 */
	public static int level = Log.DEBUG;
	public static final int OUTPUT_CONSOLE = 0;
	public static final int OUTPUT_FILE = 1;
	public static int OUTPUT_STYLE = OUTPUT_CONSOLE;
	private static FileWriter localLogFileWrite;
	private static File localLogFile;
	private static NSLoggerClient nsLoggerClient;
	private static boolean isEmulator = false;
	private static SimpleDateFormat sdf;

	static {
		TelephonyManager tm = (TelephonyManager) UIApplication.getContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		String imei = null;
		// Newer platforms, or a missing phone-state permission, refuse the device id.
		try {
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
		}
		// A missing id, or the placeholder string compared here, sets isEmulator.
		if (imei == null || imei.equals("000000000000000")) {
			isEmulator = true;
		} else {
			isEmulator = false;
		}

		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
	}

	private static String getTAG(int depth) {
		StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
		StackTraceElement stackTraceElement = stackTraceElements[depth];
		return stackTraceElement.toString();
	}

	/**
	 * Filters by level, then prints with the tag "log"; depth is not used. Only WARN and ERROR
	 * also reach the file, and since that path echoes at INFO, the echo cannot loop back to the
	 * file.
	 */
	private static void log(int type, int depth, String str) {
		if (type < level) {
			return;
		}
		final String tag = "log";
		switch (type) {
		case Log.VERBOSE:
			Log.v(tag, str);
			break;
		case Log.DEBUG:
			Log.d(tag, str);
			break;
		case Log.INFO:
			Log.i(tag, str);
			break;
		case Log.WARN:
			Log.w(tag, str);
			log(tag + str);
			break;
		case Log.ERROR:
			Log.e(tag, str);
			log(tag + str);
			break;
		default:
			break;
		}
	}

	/**
	 * Conversion to text happens inside the background task, so toString runs later on another
	 * thread.
	 */
	private static void log(final int type, final int depth, final Object object) {
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				log(type, depth, getString(object));
			}
		});
	}

	/**
	 * VERBOSE:Log.v(tag,str);
	 * 
	 * @param object
	 */
	public static void LogV(Object object) {
		log(Log.VERBOSE, 3, object);
	}

	/**
	 * DEBUG:Log.d(tag,str);
	 * 
	 * @param object
	 */
	public static void LogD(Object object) {
		log(Log.DEBUG, 3, object);
	}

	/**
	 * INFO:Log.i(tag,str);
	 * 
	 * @param object
	 */
	public static void LogI(Object object) {
		log(Log.INFO, 3, object);
	}

	/**
	 * WARN:Log.w(tag,str);
	 * 
	 * @param object
	 */
	public static void LogW(Object object) {
		log(Log.WARN, 3, object);
	}

	/**
	 * ERROR:Log.e(tag,str);
	 * 
	 * @param object
	 */
	public static void LogE(Object object) {
		log(Log.ERROR, 3, object);
	}

	/**
	 * Both branches end in the same ERROR call.
	 */
	public static void LogE (boolean showOuter, Object object) {
		if (showOuter) {
			log(Log.ERROR, 3, object);
		} else {
			LogE (object);
		}
	}

	/**
	 * 日志记录至本地
	 * 
	 * @param object
	 */
	public static void log(final Object object) {
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				if (localLogFileWrite == null) {
					File userDir = new File(FileUtil.getUserDirectory() + "/txguard/log/");
					// Without the directory nothing is written and the writer stays null, so the
					// next call tries again.
					if (userDir.exists() == false) {
						return;
					}
					localLogFile = new File(FileUtil.getUserDirectory() + "/txguard/log/local.log");
					try {
						if (localLogFile.exists() == false) {
							localLogFile.createNewFile();
						}
						// Append mode keeps earlier lines, and the writer stays open for all later
						// calls.
						localLogFileWrite = new FileWriter(localLogFile, true);
					} catch (IOException e) {
						return;
					}
				}
				if (object != null && localLogFileWrite != null) {
					try {
						Date now = new Date();
						String dateText = sdf.format(now);
						// Each line is timestamp, tab, text, newline, flushed at once so it
						// reaches the file even while the writer stays open.
						localLogFileWrite.write(dateText + "\t" + object.toString() + "\n");
						localLogFileWrite.flush();
					} catch (IOException e) {
						
					}
					LogI(object);
				}
			}
		});
	}

	private static String getString(Object obj) {
		return obj == null ? "null" : obj.toString();
	}

}
