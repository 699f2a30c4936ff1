/*
 * Model for one student row in device dispatching. It pairs a StudentCache with the Bluetooth
 * device currently given to that student. It also exposes the hasDispatched and isActive flags as
 * observable keypaths, which list rows bind to.
 */
package cn.galmeria.antilost;

import android.graphics.drawable.Drawable;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.BaseModel;
import cn.galmeria.cache.StudentCache;

public class DispatchDeviceModel extends BaseModel{

	private StudentCache studentCache;
	private BluetoothDataCache bluetoothDataCache;
	private boolean hasDispatched;
	private boolean isActive;
	
	public DispatchDeviceModel(StudentCache studentCache) {
		super();
		this.studentCache = studentCache;
		
	}
	
	/**
	 * The hasDispatched flag follows the device reference: a non-null device sets it true, and
	 * null sets it false and drops the device.
	 */
	public void setDevice(BluetoothDataCache bluetoothDataCache){
		this.bluetoothDataCache = bluetoothDataCache;
		if (this.bluetoothDataCache != null){
			setHasDispatched(true);
		} else {
			setHasDispatched(false);
		}
		
	}



	public String getStuKey() {
		return studentCache.getKey();
	}
	
	public String getDeviceKey(){
		// Null while no device is attached.
		return bluetoothDataCache != null ? bluetoothDataCache.getKey() : null;
	}

	public String getName(){
		return studentCache.getName();
	}
	public boolean isHasDispatched() {
		return hasDispatched;
	}

	public void setHasDispatched(boolean hasDispatched) {
		// Notification comes before the assignment, so listeners get the previous value as older,
		// and the field still holds it until notification returns.
		this.notifyKeypathValueChanged("hasDispatched", this.hasDispatched, hasDispatched);
		this.hasDispatched = hasDispatched;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public void setActive(boolean isActive){
		// Same order as setHasDispatched: listeners are notified with the old and new values
		// before the field is updated.
		this.notifyKeypathValueChanged("isActive", this.isActive, isActive);
		this.isActive = isActive;
	}
	
	public Drawable getHeadDrawable(){	
		return studentCache.getHeadDrawable();
	}

}
