/*
 * A cached family member with profile fields, monitor and location-sharing flags, a vip flag and a
 * quit-activity flag. map() adds the member's JSON detail paths to the base path-to-field table;
 * the table is built once and shared by every instance. Only the name, head, monitor and
 * quitActivity setters report changes through notifyKeypathValueChanged. The head image comes from
 * a stored file name or a default resource, and setHeadDrawable loads it off the main thread
 * before applying it to an ImageView. Equality rests on the key, which createKey takes from the
 * JSON "userid".
 */
package cn.galmeria.cache;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.galmeria.antilost.R;
import cn.galmeria.manager.Manager;
import cn.galmeria.thread.ThreadDispatch;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class RelativeCache extends BaseCache {
	
	private String gender;// 性别
	private String duty;// 头衔
	private String name;
	private String phone;// 手机号码
	private String relative;// 亲属关系
	private boolean monitor;// 是否监护
	private boolean shareLocation;// 是否分享位置
	private String head;// 头像的地址
	private boolean vip = false;// 是否为vip
	private boolean quitActivity = false;// 监护人操作:被监护人是否要退出群
	/**
	 * Static: filled by the first map() call and shared by every RelativeCache.
	 */
	private static HashMap<String, String> map;
	
	public RelativeCache(String cacheKey, CacheContainer.CacheType type) {
		super(cacheKey, type);
	}
	
	@Override
	protected HashMap<String, String> map() {
		if (map != null) return map;
		else {
			map = super.map();
			map.putAll(new HashMap<String, String>(){
				{
					put("detail.gender", "gender");// 性别
					put("detail.mobile", "phone");// 手机号码
					put("detail.user_duty", "duty");// 头衔
					put("detail.name", "name");// 名称
					put("detail.img", "head");// 头像
					put("detail.vip", "vip");// vip
				}
			});
			return map;
		}
	}

	public String getName() {
		// Without a name the phone number is shown, and that can itself be null; isDefaultName
		// reports exactly this case.
		if (this.name == null || "".equals(this.name)) return getPhone();
		return name;
	}

	public boolean isDefaultName() {
		return this.name == null || "".equals(this.name);
	}
	
	public void setName(String name) {
		String old = this.name;
		this.name = name;
		notifyKeypathValueChanged("name", old, this.name);
	}

	public String getPhone() {
		return phone;
	}
	
	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		String old = this.head;
		this.head = head;
		notifyKeypathValueChanged("head", old, this.head);
	}
	
	/**
	 * @return 获取图像的Drawable图像
	 */
	public Drawable getHeadDrawable(){
		// 1. 读取文件中的图像
		if (this.head != null && !"".equals(this.head)) 
			return ResourceCache.getHeadDrawableByFile(Manager.getImagePath(this.head));
		
		// 2. 如果头像文件名为空则读取默认图像
		return ResourceCache.getDrawableByResource(R.drawable.head);
	}
	
	/**
	 * 在后台获取图像,并映射到ImageView中
	 * @param imageView
	 */
	public void setHeadDrawable(final ImageView imageView){
		// The image is read from a file on a background thread, then a second hop back to the main
		// thread is needed because Android views may only be touched there.
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				// head is read when the task runs, so a setHead call made before then decides
				// which image is loaded.
				final Drawable head = getHeadDrawable();
				ThreadDispatch.asyncMainThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageDrawable(head);
					}
				});
			}
		});
	}

	public boolean isMonitor() {
		return monitor;
	}

	public void setMonitor(boolean monitor) {
		boolean old = this.monitor;
		this.monitor = monitor;
		notifyKeypathValueChanged("monitor", old, this.monitor);
	}

	public boolean isShareLocation() {
		return shareLocation;
	}

	/**
	 * Unlike monitor, this flag changes without any notification.
	 */
	public void setShareLocation(boolean shareLocation) {
		this.shareLocation = shareLocation;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getRelative() {
		return relative;
	}

	public void setRelative(String relative) {
		this.relative = relative;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getDuty() {
		return duty;
	}

	public void setDuty(String duty) {
		this.duty = duty;
	}
	
	public boolean isQuitActivity() {
		return quitActivity;
	}

	public void setQuitActivity(boolean quitActivity) {
		boolean old = this.quitActivity;
		this.quitActivity = quitActivity;
		notifyKeypathValueChanged("quitActivity", old, this.quitActivity);
	}

	public boolean isVip() {
		return vip;
	}

	/**
	 * Plain assignment; listeners are not told of vip changes.
	 */
	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public static String createKey(JSONObject jsonObject) {
		return jsonObject.getString("userid");
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof RelativeCache)) {
			return false;
		}
		RelativeCache rc = (RelativeCache) o;
		// Two members are equal when their keys match; FamilyCache.addMember and removeMember
		// depend on this.
		return getKey().equals(rc.getKey());
	}
}
