/*
 * Holds one student's data: name, head image path, class, gender, birthday and a list of device
 * IDs, keyed by the JSON "id" field. map() adds three pairs such as "detail.gender" to "gender" to
 * the parent's mapping. It stores the result in a static field, so the mapping is built on the
 * first call and shared by every StudentCache. Only setName and setHead report changes through
 * notifyKeypathValueChanged.
 */
package cn.galmeria.cache;

import android.graphics.drawable.Drawable;

import cn.galmeria.antilost.R;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StudentCache extends BaseCache {
	/**
	 * Static, so one mapping serves all instances, and only the first call extends super.map().
	 */
	private static HashMap<String,String> map = null;
	
	protected HashMap<String,String> map(){
		if (map != null)
			return map;

		map = super.map();
		map.putAll(new HashMap<String, String>() {
			{
				put("name", "name");
				put("detail.gender", "gender");
				put("detail.birthday","birthday");
			}
		});
		return map;
	}

	public StudentCache(String key, CacheContainer.CacheType type) {
		super(key, type);
	}
	private String head;
	private String name;
	private String classID;
	private String gender;
	private String birthday;
	private boolean hasDeviceFromSchool;
	private List<String> devices = new ArrayList<String>();
	
	
	public String getName() {
		return name;
	}

	
	public void setName(String name) {
		// Notified before assignment so the old value is passed along with the new one.
		notifyKeypathValueChanged("name", this.name, name);
		this.name = name;
	}


	public String getHead() {
		return head;
	}


	public void setHead(String head) {
		notifyKeypathValueChanged("head", this.head, head);
		this.head = head;
	}
	
	/**
	 * Derived from whether any device ID was added; the hasDeviceFromSchool field does not affect
	 * it.
	 */
	public boolean isHasDeviceFromSchool() {
		return devices.size() > 0;
	}
	
	
	public void setHasDeviceFromSchool(boolean hasDeviceFromSchool) {
		this.hasDeviceFromSchool = hasDeviceFromSchool;
	}

	/**
	 * A null head path falls back to the bundled default image loaded at 100x100; otherwise the
	 * file is loaded at the 500-pixel bound.
	 */
	public Drawable getHeadDrawable(){
		if (head == null)
			return ResourceCache.getDrawableByResource(R.drawable.head);
		else
			return ResourceCache.getDrawableByFile(head);
	}


	public String getBirthday() {
		return birthday;
	}


	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}


	public String getClassID() {
		return classID;
	}


	public void setClassID(String classID) {
		this.classID = classID;
	}


	public String getGender() {
		return gender;
	}


	public void setGender(String gender) {
		this.gender = gender;
	}


	public void addDevice(String deivceID) {
		devices.add(deivceID);
	}
	
	private void removeDevice(String deivceID) {
		devices.remove(deivceID);
	}
	
	/**
	 * Returns the live list, so changes made by the caller change this object.
	 */
	public List<String> getDevices() {
		return devices;
	}
	
	public static String createKey(JSONObject jsonObject){
		return jsonObject.getString("id");
	}

	/**
	 * Equal when the keys match; subclasses also qualify through instanceof.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		
		if (o instanceof StudentCache){
			StudentCache studentCache = (StudentCache) o;
			return studentCache.getKey().equals(this.getKey());
		}else
			return false;
		 
	}

	
}
