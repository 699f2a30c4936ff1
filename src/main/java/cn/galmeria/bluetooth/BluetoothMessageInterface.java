/*
 * A single callback that hands an Android Intent to the implementer.
 */
package cn.galmeria.bluetooth;

import android.content.Intent;

public interface BluetoothMessageInterface {
	void message(Intent intent);
}
