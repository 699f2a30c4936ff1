// Stand-in for the Umeng analytics SDK's u.aly.d: reads the SIM from Android's TelephonyManager.
package u.aly;

import android.content.Context;
import android.telephony.TelephonyManager;

public class d {
	private final Context context;

	private d(Context context) {
		this.context = context;
	}

	public static d a(Context context) {
		return new d(context);
	}

	public az b() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return new az(telephony.getSimOperator(), telephony.getSimOperatorName());
	}
}
