// Stand-in for the Umeng analytics SDK's u.aly.z: the app key a report is filed under.
package u.aly;

import android.content.Context;

import com.umeng.analytics.AnalyticsConfig;

public class z {
	/**
	 * The manifest's app key, null when there is none.
	 */
	public static String g(Context context) {
		return AnalyticsConfig.getAppkey(context);
	}
}
