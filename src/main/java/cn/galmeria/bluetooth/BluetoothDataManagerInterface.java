/*
 * Events the data manager sends on a background dispatch, each carrying the device's shared cache
 * entry.
 */
package cn.galmeria.bluetooth;

public interface BluetoothDataManagerInterface {
	void add(BluetoothDataCache ble);
	void connected(BluetoothDataCache ble);
	void disconnected(BluetoothDataCache ble);
	void lost(BluetoothDataCache ble);
	void deviceClick(BluetoothDataCache ble);
	void readCharacteristic(BluetoothDataCache ble);
	void serviceDiscovered(BluetoothDataCache ble);
	void a2dp(boolean a2dp);
}
