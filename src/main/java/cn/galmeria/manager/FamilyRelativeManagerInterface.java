/*
 * Listener for family and relative events: device loss warnings, changes to relatives, families
 * and devices, device and shared Bluetooth position updates, and activity start, stop and leave.
 */
package cn.galmeria.manager;

import cn.galmeria.antilost.LatLonRadiusModel;
import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.FamilyCache;
import cn.galmeria.cache.RelativeCache;

import java.util.List;

public interface FamilyRelativeManagerInterface
{
	public void deviceLostWarning(String deviceID);
	public void familyRelativeChanged(List<RelativeCache> relativeList);
	public void familyRelativeChanged(String relativeID, List<RelativeCache> relativeList);
	public void familyListChanged(List<FamilyCache> familyList);
	public void deviceListChanged(List<BluetoothDataCache> deviceList);
	public void deviceLocationChanged(String deviceID, double latitude, double longitude);
	public void startActivity();
	public void stopActivity();
	public void leaveActivity(String from);
	public void shareBlePositionChange(String deviceID, LatLonRadiusModel position);
}
