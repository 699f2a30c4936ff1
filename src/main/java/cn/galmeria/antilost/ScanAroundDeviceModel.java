/*
 * Joins one student record and one Bluetooth cache entry into a single list model. The student
 * supplies the name, the class ID as the detail line and the head image; the Bluetooth entry
 * supplies the device key. Both caches are fixed at construction, and each getter reads them at
 * call time.
 */
package cn.galmeria.antilost;

import android.graphics.drawable.Drawable;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.BaseModel;
import cn.galmeria.cache.StudentCache;

public class ScanAroundDeviceModel extends BaseModel
{
  private BluetoothDataCache bluetoothDataCache = null;
  private StudentCache studentCache = null;

  public ScanAroundDeviceModel(StudentCache studentCache, BluetoothDataCache bluetoothDataCache)
  {
    this.studentCache = studentCache;
    this.bluetoothDataCache = bluetoothDataCache;
  }

  public String getName()
  {
    return studentCache.getName();
  }

  public String getDetail()
  {
    return studentCache.getClassID();
  }

  public Drawable getHeadDrawable()
  {
    return studentCache.getHeadDrawable();
  }

  public String getDeviceKey()
  {
    return bluetoothDataCache.getKey();
  }
}
