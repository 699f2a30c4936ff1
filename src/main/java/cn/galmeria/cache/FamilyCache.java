/*
 * A cached family record with a name, an image file name, an owner id and a list of RelativeCache
 * members. map() adds the family's JSON key paths to the base class's path-to-field table; the
 * table is built once and shared by every instance. Only the name and image setters report old and
 * new values through notifyKeypathValueChanged. Equality rests on the cache key, which createKey
 * takes from the JSON "id".
 */
package cn.galmeria.cache;

import android.graphics.drawable.Drawable;

import cn.galmeria.antilost.R;
import cn.galmeria.manager.Manager;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FamilyCache extends BaseCache{
	
	private String name;
	private String img;
	private String ownerID;
	private List<RelativeCache> member = new ArrayList<RelativeCache>();// 成员
	/**
	 * Static, so the first map() call fills it and every later FamilyCache reuses the same table.
	 */
	private static HashMap<String, String> map;
	
	public FamilyCache(String cacheKey, CacheContainer.CacheType type) {
		super(cacheKey, type);
	}
	
	@Override
	protected HashMap<String, String> map() {
		if (map != null) return map;
		else {
			map = super.map();
			map.putAll(new HashMap<String, String>(){
				{
					put("info.name", "name");// 名称
					put("info.owner", "ownerID");// 家长ID
					put("info.detail.img", "img");
				}
			});
			return map;
		}
	}

	public String getName() {
		// A null or empty name reads as the default label "家庭", never as null.
		if (this.name == null || "".equals(this.name)) return "家庭";
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		notifyKeypathValueChanged("name", old, this.name);
	}

	public void setImg(String img) {
		String old = this.img;
		this.img = img;
		notifyKeypathValueChanged("img", old, this.img);
	}

	/**
	 * @return 图像的名称
	 */
	public String getImg() {
		return img;
	}

	/**
	 * @return 获取图像的Drawable图像
	 */
	public Drawable getHeadDrawable(){
		// 1. 读取文件中的图像
		if (this.img != null && !"".equals(this.img)) 
			return ResourceCache.getHeadDrawableByFile(Manager.getImagePath(this.img));
		
		// 2. 如果头像文件名为空则读取默认图像
		return ResourceCache.getDrawableByResource(R.drawable.head);
	}
	
	public String getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}

	public List<RelativeCache> getMember() {
		// Hands out a copy, so callers can change the returned list without touching membership; a
		// null list yields a fresh empty one.
		return member == null ? new ArrayList<RelativeCache>() : new ArrayList<RelativeCache>(member);
	}
	
	public void clearMembers(){
		if (member != null) {
			member.clear();
		}
	}

	/**
	 * Keeps the caller's list itself, so later addMember or removeMember calls change that list
	 * too.
	 */
	public void setMember(List<RelativeCache> member) {
		this.member = member;
	}
	
	public void addMember(RelativeCache cache){
		if (this.member == null) this.member = new ArrayList<RelativeCache>();
		// contains relies on RelativeCache.equals, which compares keys, so a second object with
		// the same user id is not added.
		if (!this.member.contains(cache))
			this.member.add(cache);
	}
	
	public void removeMember(RelativeCache cache){
		if (this.member != null)
			this.member.remove(cache);
	}
	
	public void removeMember(String uid){
		if (this.member != null) {
			// The match is only remembered inside the loop and removed afterwards, because
			// removing from the list while the for-each walks it would throw
			// ConcurrentModificationException.
			RelativeCache ret = null;
			for (RelativeCache cache : this.member) {
				if (cache.getKey().equals(uid)) {
					ret = cache;
					break;
				}
			}
			if (ret != null)
				this.member.remove(ret);
		}
	}
	
	public static String createKey(JSONObject jsonObject){
		return jsonObject.getString("id");
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof FamilyCache)) {
			return false;
		}
		FamilyCache rc = (FamilyCache) o;
		// Two families are equal when their keys match, whatever their other fields hold.
		return rc.getKey().equals(getKey());
	}
}
