/*
 * Holds a title plus two string-to-boolean maps: one keyed by family id with a notify flag, one
 * keyed by device mac with a monitor flag. Both maps start empty. The single-entry setters and the
 * merge methods write into whichever map is currently held, while the map setters replace it
 * outright.
 */
package cn.galmeria.cache;

import java.util.HashMap;
import java.util.Map;

public class FamilyActivityCache extends BaseCache{

	private String title;
	private Map<String,Boolean> familys = new HashMap<String, Boolean>();
	private Map<String,Boolean> devices = new HashMap<String, Boolean>();
	
	public FamilyActivityCache(String cacheKey, CacheContainer.CacheType type) {
		super(cacheKey, type);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<String, Boolean> getFamilys() {
		return familys;
	}

	public void setFamilys(String fid, boolean isNofity) {
		familys.put(fid, isNofity);
	}
	
	public void setFamilys(Map<String, Boolean> familys) {
		this.familys = familys;
	}
	
	/**
	 * putAll overwrites any existing ids with the incoming flags and leaves other entries
	 * untouched.
	 */
	public void mergeFamilys(Map<String, Boolean> familys){
		this.familys.putAll(familys);
	}

	/**
	 * Returns the live map, so callers' changes show up here.
	 */
	public Map<String, Boolean> getDevices() {
		return devices;
	}

	public void setDevices(Map<String, Boolean> devices) {
		this.devices = devices;
	}

	public void setDevices(String mac, boolean isMonitor) {
		this.devices.put(mac, isMonitor);
	}
	
	public void mergeDevices(Map<String,Boolean> devices){
		this.devices.putAll(devices);
	}
}
