// Stand-in for the Umeng analytics SDK's u.aly.f: reads the device's last known position from Android's LocationManager.
package u.aly;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class f {
	private final Context context;

	private f(Context context) {
		this.context = context;
	}

	public static f a(Context context) {
		return new f(context);
	}

	/**
	 * Null when the device knows no position yet.
	 */
	public ba a() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (last == null) {
			return null;
		}
		return new ba(last.getLatitude(), last.getLongitude(), last.getTime());
	}
}
