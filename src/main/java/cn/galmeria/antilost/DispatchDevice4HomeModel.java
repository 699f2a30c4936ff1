/*
 * Wraps one Bluetooth device cache for the device-assignment screen. The device's key and name are
 * read from that cache, and ChildrenManager supplies the child the device is assigned to, if any.
 * The label is worked out again on each call, so it tracks assignment changes without being set.
 */
package cn.galmeria.antilost;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.BaseModel;
import cn.galmeria.cache.ChildCache;
import cn.galmeria.manager.ChildrenManager;

//分配设备用
public class DispatchDevice4HomeModel extends BaseModel{
	
	private BluetoothDataCache bluetoothDataCache;
	private String content;//设备名称
	private ChildCache childCache;//设备被分配到的孩子的缓存对象
	
	public DispatchDevice4HomeModel(BluetoothDataCache bluetoothDataCache) {
		super();
		this.bluetoothDataCache = bluetoothDataCache;
	}
	
	/**
	 * Looks up the owner on each call and stores it in childCache as a side effect. It returns
	 * null when the device is assigned to no child.
	 */
	public String getChildKey(){
		childCache = ChildrenManager.getInstance().getDeviceOwener(bluetoothDataCache.getKey());
		return childCache != null ? childCache.getKey() : null;
	}
	
	public void setContent(String content){
		// Listeners receive the old and new values before the field changes.
		this.notifyKeypathValueChanged("content", this.content, content);
		this.content = content;
	}
	
	public String getContent(){
		// The text is built from the device name plus an assigned or unassigned suffix, chosen by
		// the owner lookup. It does not read the content field.
		return ChildrenManager.getInstance().getDeviceOwener(getKey()) == null ? bluetoothDataCache.getName() + "(未分配)" : bluetoothDataCache.getName() + "(已分配)";
	}
	
	public String getKey(){
		return bluetoothDataCache.getKey();
	}

}
