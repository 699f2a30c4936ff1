// Stand-in for the Umeng analytics SDK's u.aly.aa: collects the device's ids from Android.
package u.aly;

import android.content.Context;

public class aa {
	public static ap a(Context context) {
		ap identity = new ap();
		identity.androidId(bq.f(context));
		return identity;
	}
}
