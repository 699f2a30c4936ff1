// Stand-in for the Umeng analytics SDK's MobclickAgent: builds each report (header through u.aly.s) and logs it instead of sending it.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import u.aly.am;
import u.aly.bn;
import u.aly.q;
import u.aly.s;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	/**
	 * The page in front since onResume, and when it came there.
	 */
	private static String page;
	private static long resumeTime;

	public static void onResume(Context context) {
		page = context.getClass().getName();
		resumeTime = System.currentTimeMillis();
	}

	/**
	 * Ends the page's session and reports it.
	 */
	public static void onPause(Context context) {
		if (page == null) {
			return;
		}
		s header = new s(context);
		header.a(new am(page, resumeTime, System.currentTimeMillis()));
		page = null;
		report(context, header);
	}

	public static void onEvent(Context context, final String eventId) {
		s header = new s(context);
		header.a(new q() {
			@Override
			public void a(bn report, String appKey) {
				report.addEntry("event " + eventId);
			}
		});
		report(context, header);
	}

	public static void reportError(Context context, final Throwable error) {
		s header = new s(context);
		header.a(new q() {
			@Override
			public void a(bn report, String appKey) {
				report.addEntry("error " + Log.getStackTraceString(error));
			}
		});
		report(context, header);
	}

	/**
	 * Without an app key in the manifest nothing is reported, as the SDK does.
	 */
	private static void report(Context context, s header) {
		if (AnalyticsConfig.getAppkey(context) == null) {
			Log.e(TAG, "no UMENG_APPKEY in the manifest: not reported");
			return;
		}
		bn report = new bn();
		header.a(report);
		Log.i(TAG, "report (not sent): " + report);
	}
}
