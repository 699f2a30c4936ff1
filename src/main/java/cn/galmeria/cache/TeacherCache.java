/*
 * Holds a teacher's display name, duty, phone and head image path, keyed by the JSON "userid"
 * field. map() adds four pairs from "detail." paths to field names on top of the parent's mapping.
 * It keeps the result per instance, unlike StudentCache's shared static. The name and head setters
 * report changes through notifyKeypathValueChanged; the other setters just assign.
 */
package cn.galmeria.cache;

import android.graphics.drawable.Drawable;

import cn.galmeria.antilost.R;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class TeacherCache extends BaseCache {

	/**
	 * Per instance, so each TeacherCache extends super.map() once, on its own first call.
	 */
	private HashMap<String,String> map = null;
	
	public TeacherCache(String key, CacheContainer.CacheType type) {
		super(key, type);
	}

	public void initWithJson(JSONObject object) {
		super.initWithJson(object);
	}
	
	protected HashMap<String, String> map(){
		if (map != null)
			return map;
		
		map = super.map();
		map.putAll(new HashMap<String, String>() {
			{
				put("detail.user_show_name", "name");
				put("detail.user_duty","duty");
				put("detail.gender", "gender");
				put("detail.mobile_phone","phone");
			}
		});
		return map;
	}
	
	private String head;
	private String name;
	private String duty;
	private String phone;
	

	public String getName() {
		return name;
	}

	
	public void setName(String name) {
		// The old value is read before it is overwritten, so the notification carries both.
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
	
	public Drawable getHeadDrawable(){
		if (head == null)
			return ResourceCache.getDrawableByResource(R.drawable.head);
		else
			return ResourceCache.getDrawableByFile(head);
	}

	public static String createKey(JSONObject jsonObject){
		return jsonObject.getString("userid");
	}


	public String getPhone() {
		return phone;
	}


	public void setPhone(String phone) {
		this.phone = phone;
	}


	public String getDuty() {
		return duty;
	}


	public void setDuty(String duty) {
		this.duty = duty;
	}

	/**
	 * Requires exactly the same class, so a subclass instance is never equal, then compares keys.
	 */
	public boolean equals(Object o){
		if (o != null && o.getClass()== this.getClass()){
			TeacherCache tc = (TeacherCache) o;
			return tc.getKey().equals(this.getKey());
		}else{
			return false;
		}
	}

}
