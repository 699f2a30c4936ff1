// Stand-in for the Umeng analytics SDK's com.umeng.analytics.e: the signed-in profile (provider, user id) of reports.
package com.umeng.analytics;

import android.content.Context;

public class e {
	/**
	 * The app never signs a profile in with the SDK, so there is none (null).
	 */
	public static String[] a(Context context) {
		return null;
	}
}
