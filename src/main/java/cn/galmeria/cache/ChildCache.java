package cn.galmeria.cache;

import android.graphics.drawable.Drawable;

import cn.galmeria.antilost.R;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A child kept only on this phone: name, age, sex and the devices dispatched to it.
 * ChildrenManager keys each one by a random UUID.
 */
public class ChildCache extends BaseCache {
	private String name;
	private String age;
	private boolean boy;
	private List<String> devices = new ArrayList<String>();

	public ChildCache(String key, CacheContainer.CacheType type) {
		super(key, type);
	}

	public void setName(String name) {
		notifyKeypathValueChanged("name", this.name, name);
		this.name = name;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setBoy(boolean boy) {
		this.boy = boy;
	}

	/**
	 * A child has no picture of its own, so the bundled head drawable is shown.
	 */
	public Drawable getHeadDrawable() {
		return ResourceCache.getDrawableByResource(R.drawable.head);
	}

	public void addDevice(String deivceID) {
		devices.add(deivceID);
	}

	public boolean containsDevice(String deivceID) {
		return devices.contains(deivceID);
	}

	public static String createKey(JSONObject jsonObject) {
		return jsonObject.getString("id");
	}
}
