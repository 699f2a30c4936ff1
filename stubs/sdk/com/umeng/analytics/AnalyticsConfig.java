// Stand-in for the Umeng analytics SDK's AnalyticsConfig: app key and channel from the manifest's meta-data.
package com.umeng.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AnalyticsConfig {
	/**
	 * Set by wrapper frameworks (e.g. game engines); the app sets none.
	 */
	public static String mWrapperType;
	public static String mWrapperVersion;
	public static int mVerticalType;
	public static String GPU_RENDERER;
	public static String GPU_VENDER;

	/**
	 * The SDK version the app's u.aly.s writes into its report header.
	 */
	private static final String SDK_VERSION = "5.5.2";

	public static String getAppkey(Context context) {
		return metaData(context, "UMENG_APPKEY");
	}

	public static String getChannel(Context context) {
		return metaData(context, "UMENG_CHANNEL");
	}

	public static String getSDKVersion() {
		return SDK_VERSION;
	}

	private static String metaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(name);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
