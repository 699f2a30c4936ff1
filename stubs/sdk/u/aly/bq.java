// Stand-in for the Umeng analytics SDK's u.aly.bq: reads the app's and device's facts from Android and Build.
package u.aly;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

public class bq {
	/**
	 * The CPU's instruction set.
	 */
	public static String a() {
		return Build.SUPPORTED_ABIS[0];
	}

	/**
	 * The app's version code, as text.
	 */
	public static String c(Context context) throws PackageManager.NameNotFoundException {
		return String.valueOf(packageInfo(context).versionCode);
	}

	public static String d(Context context) throws PackageManager.NameNotFoundException {
		return packageInfo(context).versionName;
	}

	/**
	 * The device id: Android's ANDROID_ID.
	 */
	public static String f(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The MD5 of the device id, in hex.
	 */
	public static String g(Context context) throws NoSuchAlgorithmException {
		String id = f(context);
		if (id == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes())) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * The Wi-Fi MAC address, read only when the app holds ACCESS_WIFI_STATE (null otherwise).
	 */
	public static String p(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	/**
	 * The access type ("Wi-Fi", "2G/3G" or "Unknown") and the mobile network's subtype name.
	 */
	public static String[] j(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return new String[] { "Unknown", "" };
		}
		if (network.getType() == ConnectivityManager.TYPE_WIFI) {
			return new String[] { "Wi-Fi", "" };
		}
		if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
			return new String[] { "2G/3G", network.getSubtypeName() };
		}
		return new String[] { "Unknown", "" };
	}

	/**
	 * The time zone's offset from UTC now, in whole hours.
	 */
	public static int m(Context context) {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
	}

	/**
	 * The country and language of the app's locale.
	 */
	public static String[] n(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return new String[] { locale.getCountry(), locale.getLanguage() };
	}

	/**
	 * The screen's width and height in pixels.
	 */
	public static int[] r(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/**
	 * The mobile network operator's name.
	 */
	public static String s(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony.getNetworkOperatorName();
	}

	public static String u(Context context) {
		return context.getPackageName();
	}

	private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}
}
