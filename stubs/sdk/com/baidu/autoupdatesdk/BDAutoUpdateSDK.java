// Stand-in for the Baidu auto-update SDK: there is no update server here, so there is never an update.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.util.Log;

public class BDAutoUpdateSDK {
	/**
	 * The SDK would fetch and install a newer version without asking; here none is found.
	 */
	public static void silenceUpdateAction(Context context) {
		Log.i("BDAutoUpdateSDK", "silenceUpdateAction: no update");
	}
}
