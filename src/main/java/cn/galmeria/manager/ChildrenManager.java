/*
 * Singleton keeping children and relatives in local lists and in CacheContainer, with random UUID
 * keys and no server calls. getAllChildren and getAllRelative create their list on first use and
 * must run before addChildren or addRelative, which append to it. Each add then notifies delegates
 * cast to ChildrenManagerInterface with the live list.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.BaseCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.ChildCache;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChildrenManager extends Manager {

	private static ChildrenManager inst = null;

	/**
	 * Null until getAllChildren runs.
	 */
	private List<ChildCache> list;
	private List<RelativeCache> relativeCacheList;
	private List<RelativeCache> aroundRelativeCacheList;

	public static ChildrenManager getInstance() {
		if (inst == null) {
			inst = new ChildrenManager();
		}
		return inst;
	}

	private ChildrenManager() {

	}
	
	/**
	 * Answers synchronously with the same list instance each time, so callers see later additions.
	 */
	public void getAllChildren(final CommonCallback commonCallback) {
		if (list != null) {
			callback(commonCallback, true, list);
		} else {
			list = new ArrayList<ChildCache>();
			callback(commonCallback, true, list);
		}
	}



	public void addChildren(String childname, String age, boolean sex, final CommonCallback commonCallback) {
		// Keys are random UUIDs, so each call adds a new child even for an identical name.
		ChildCache childCache = new ChildCache(UUID.randomUUID().toString(), CacheContainer.CacheType.CHILD_CACHE);
		childCache.setName(childname);
		childCache.setAge(age);
		childCache.setBoy(sex);
		CacheContainer.getInstance().put(childCache);
		list.add(childCache);
		callback(commonCallback, true, null);
		// The caller's callback runs before delegates are told, unlike addRelative.
		sendChildrenListChangedDelegate();
	}



	/**
	 * Only records the mac on the child; getDeviceOwener later finds the child by it.
	 */
	public void dispatchDevice(String mac, ChildCache childCache) {
		childCache.addDevice(mac);
	}

	/**
	 * Returns the first cached child whose device set has the key; a null key or no match gives
	 * null.
	 */
	public ChildCache getDeviceOwener(String key) {
		if (key != null) {
			List<BaseCache> list = CacheContainer.getInstance().getList(CacheContainer.CacheType.CHILD_CACHE);
			for (BaseCache cache : list) {
				if (cache instanceof ChildCache) {
					ChildCache childCache = (ChildCache) cache;
					if (childCache.containsDevice(key)) {
						return childCache;
					}
				}
			}
		}
		return null;
	}

	public void addRelative(String phone, String name, final CommonCallback commonCallback) {
		RelativeCache relativeCache = new RelativeCache(UUID.randomUUID().toString(), CacheContainer.CacheType.RELATIVE_CACHE);
		relativeCache.setPhone(phone);
		relativeCache.setRelative(name);
		CacheContainer.getInstance().put(relativeCache);
		relativeCacheList.add(relativeCache);

		sendRelativeListChangedDelegate();

		callback(commonCallback, true, null);
	}

	public void getAllRelative(CommonCallback commonCallback) {
		if (relativeCacheList != null) {
			callback(commonCallback, true, relativeCacheList);
		} else {
			relativeCacheList = new ArrayList<RelativeCache>();
			callback(commonCallback, true, relativeCacheList);
		}
	}

	public List<RelativeCache> getAllRelative() {
		return relativeCacheList;
	}

	/**
	 * Refills aroundRelativeCacheList with the current relatives but returns relativeCacheList
	 * itself; with no relatives yet it returns a new empty list.
	 */
	public List<RelativeCache> getAroundRelative() {

		if (aroundRelativeCacheList == null) {
			aroundRelativeCacheList = new ArrayList<RelativeCache>();
		}

		aroundRelativeCacheList.clear();

		if (relativeCacheList != null) {
			aroundRelativeCacheList.addAll(relativeCacheList);
			return relativeCacheList;
		}
		return new ArrayList<RelativeCache>();
	}

	public void shareChildLocation(boolean share) {
		if (share) {
			LogWarpper.LogD("共享孩子位置开启");
		} else {
			LogWarpper.LogD("共享孩子位置关闭");
		}
	}

	/**
	 * Returns true whatever shareChildLocation was given; that method only logs.
	 */
	public boolean getShareChildLocation() {
		return true;
	}

	/**
	 * A null relative is ignored; otherwise only the relative's share flag changes, with a log
	 * line.
	 */
	public void setShare2Family(boolean share, RelativeCache relativeCache) {
		if (relativeCache != null) {
			relativeCache.setShareLocation(share);
			if (share) {
				LogWarpper.LogD(relativeCache.getRelative() + "通知开启");
			} else {
				LogWarpper.LogD(relativeCache.getRelative() + "通知关闭");
			}
		}
	}

	/**
	 * Each live delegate gets the live relative list, not a copy.
	 */
	private void sendRelativeListChangedDelegate() {
		for (WeakReference<Object> weakReference : delegates) {
			if (weakReference != null && weakReference.get() != null) {
				ChildrenManagerInterface inter = (ChildrenManagerInterface) weakReference.get();
				inter.relativeListChanged(relativeCacheList);
			}
		}
	}

	private void sendChildrenListChangedDelegate() {
		for (WeakReference<Object> weakReference : delegates) {
			if (weakReference != null && weakReference.get() != null) {
				ChildrenManagerInterface inter = (ChildrenManagerInterface) weakReference.get();
				inter.childrenListChanged(list);
			}
		}
	}

	private void sendAroundRelativeListChangedDelegate() {
		for (WeakReference<Object> weakReference : delegates) {
			if (weakReference != null && weakReference.get() != null) {
				ChildrenManagerInterface inter = (ChildrenManagerInterface) weakReference.get();
				inter.aroundRelativeListChanged(aroundRelativeCacheList);
			}
		}
	}
}
