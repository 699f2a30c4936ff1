/*
 * One loss event for a device: its mac, a time, a location with a radius, and a reverse-geocoded
 * address. The JSON constructor gives the event a random key and registers it in CacheContainer.
 * It asks for device details when the device is not cached yet, reads the time and coordinates,
 * and then requests an address from MapManager. The callback later fills the address through
 * setAddress, which notifies listeners. The name and head image are looked up live from the
 * device's BluetoothDataCache and fall back to defaults.
 */
package cn.galmeria.cache;

import android.graphics.drawable.Drawable;

import cn.galmeria.antilost.R;
import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.Manager;
import cn.galmeria.map.MapManager;
import cn.galmeria.ui.UIApplication;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.geocoder.RegeocodeAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LostHistoryCache extends BaseCache{
	
	private String device;
	private String time;
	private String address;   // 地址
	private double lat;
	private double lon;
	private float r;          // 半径

	public LostHistoryCache(String cacheKey, CacheContainer.CacheType type) {
		super(cacheKey, type);
	}
	
	public LostHistoryCache(JSONObject jsonObject) {
		// A random UUID key makes each parsed event its own entry, even when the same JSON is
		// parsed twice.
		this(UUID.randomUUID().toString(), CacheContainer.CacheType.LOST_HISTORY_CACHE);
		// The cache is registered before any field is read, so it is reachable while still empty.
		CacheContainer.getInstance().put(this);
		
		this.device = Manager.getString(jsonObject, "mac");
		
		// 添加设备
		if (this.device != null && !CacheContainer.getInstance().contians(this.device, CacheContainer.CacheType.BLUETOOTH_CACHE)){
			List<String> d = new ArrayList<>();
			d.add(device);
			FamilyRelativeManager.getInstance().getDeviceDetail(d, null);
		}
		
		JSONObject loc = jsonObject.getJSONObject("location");
		
		this.time = Manager.getString(jsonObject, "action_time");
		// Falls back to "time" when "action_time" is absent.
		if (this.time == null) this.time = Manager.getString(jsonObject, "time");
		this.lat = Manager.getDouble(loc, "lat");
		this.lon = Manager.getDouble(loc, "lon");
		// The radius is narrowed to float to match the r field and the getAddress call.
		this.r = (float) Manager.getDouble(loc, "radius");
		MapManager.getInstance().getAddress(lat, lon, r, new CommonCallback() {
			@Override
			public void callback(boolean result, Object data) {
				// On failure address stays null, so getAddress falls back to the coordinates.
				if (result) {
					RegeocodeAddress address = (RegeocodeAddress) data;
					setAddress(address.getFormatAddress());
				}
			}
		});
	}

	public Drawable getHeadDrawable(){
		BluetoothDataCache cache = (BluetoothDataCache)CacheContainer.getInstance().getCache(this.device, CacheContainer.CacheType.BLUETOOTH_CACHE);
		return cache != null ? cache.getHeadDrawable() : ResourceCache.getDrawableByResource(R.drawable.device_head);
	}
	
	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getName() {
		BluetoothDataCache cache = (BluetoothDataCache)CacheContainer.getInstance().getCache(this.device, CacheContainer.CacheType.BLUETOOTH_CACHE);
		return cache != null ? cache.getName() : UIApplication.getContext().getString(R.string.default_device_name);
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAddress() {
		// Example: lat 0.0005 and lon -0.0002 are both under 0.001, giving "不明地址"; lat 31.2 and
		// lon 121.5 give "31.2,121.5". Unset coordinates are 0.0, so they read as unknown too.
		if (this.address == null)
			return Math.abs(this.lat) < 0.001 && Math.abs(this.lon) < 0.001 ? "不明地址" : this.lat + "," + this.lon;
		else return address;
	}

	public void setAddress(String address) {
		String old = this.address;
		this.address = address;
		notifyKeypathValueChanged("address", old, this.address);
	}
	
	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public float getR() {
		return r;
	}
}
