/*
 * A single process-wide registry of cache entries, with one key-to-entry map per CacheType. update
 * turns server JSON into an entry: it derives the key through that class's createKey, then either
 * refreshes the existing entry in place or creates and stores a new one. bind attaches a user
 * object to one keypath of an entry, creating an empty entry first if needed, and records in bind
 * which entries each user is attached to. unbind uses that record to detach the user from every
 * entry it bound, then forgets the user.
 */
package cn.galmeria.cache;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.log.LogWarpper;

import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheContainer {
    /**
     * Created on the first getInstance call; nothing in this class replaces it afterwards.
     */
    private static CacheContainer inst = null;
    /**
     * FAMILY_ACTICITY_CACHE has no map among these, so getMapForType returns null for it.
     */
    private Map<String, BaseCache> activityMap = new HashMap<String, BaseCache>();
    private Map<String, BaseCache> teacherMap = new HashMap<String, BaseCache>();
    private Map<String, BaseCache> classMap = new HashMap<String, BaseCache>();
    private Map<String, BaseCache> studentMap = new HashMap<String, BaseCache>();
    private Map<String, BaseCache> bluetoothMap = new HashMap<String, BaseCache>();
    private Map<String, BaseCache> childMap = new HashMap<String, BaseCache>();
    private Map<String, BaseCache> relativeMap = new HashMap<String, BaseCache>();
    private Map<String, BaseCache> messageMap = new HashMap<String, BaseCache>();
    private Map<String, BaseCache> familyMap = new HashMap<String, BaseCache>();
    private Map<String, BaseCache> lostHistoryMap = new HashMap<String, BaseCache>();

    /**
     * WeakReference does not override equals, so a user's key is found by scanning and comparing
     * each live referent with equals, not by map lookup. The weak key lets a bound user be
     * collected.
     */
    private Map<WeakReference<Object>, List<BaseCache>> bind
            = new HashMap<WeakReference<Object>, List<BaseCache>>();


    public enum CacheType {
        ACIVITY_CACHE,
        TEACHER_CACHE,
        ClASS_CACHE,
        STUDENT_CACHE,
        BLUETOOTH_CACHE,
        CHILD_CACHE,
        RELATIVE_CACHE,
        MESSAGE_CACHE,
        FAMILY_ACTICITY_CACHE,
        FAMILY_CACHE,
        LOST_HISTORY_CACHE,
    }


    public static CacheContainer getInstance() {
        if (inst == null) {
            inst = new CacheContainer();
        }

        return inst;
    }

    /**
     * Only the entry maps are emptied; the user records in bind and the entries' own observer
     * lists are kept.
     */
    public void clearAll() {
        this.activityMap.clear();
        this.teacherMap.clear();
        this.classMap.clear();
        this.studentMap.clear();
        this.bluetoothMap.clear();
        this.childMap.clear();
        this.relativeMap.clear();
        this.messageMap.clear();
        this.familyMap.clear();
        this.lostHistoryMap.clear();
    }

    public BaseCache getCache(String key, CacheType type) {
        Map<String, BaseCache> map = getMapForType(type);

        if (map != null && map.containsKey(key)) {
            // Returns null both for an unknown key and for a type without a map.
            return map.get(key);
        }

        return null;
    }

    public boolean contians(String key, CacheType type) {
        Map<String, BaseCache> map = getMapForType(type);

        if (map != null) {

            return map.containsKey(key);
        }

        return false;
    }

    public void put(String key, BaseCache cache, CacheType type) {
        Map<String, BaseCache> map = getMapForType(type);

        // The given key is stored as is, even if it differs from cache.getKey().
        if (key != null && cache != null && map != null) {
            map.put(key, cache);
        }
    }

    public BaseCache update(JSONObject jsonObject, CacheType type) {
        // LOST_HISTORY_CACHE and FAMILY_ACTICITY_CACHE have no case in getKey, so update returns
        // null for them without touching any map.
        String key = getKey(jsonObject, type);
        if (key != null) {
            BaseCache cache = getCache(key, type);
            if (cache != null) {
                // Refreshing the stored object, rather than replacing it, keeps the observers
                // bound to it, and its setters notify them of changed fields.
                cache.initWithJson(jsonObject);
                return cache;
            }

            cache = createCacheByType(key, type);
            if (cache != null) {
                cache.initWithJson(jsonObject);

                // Stored under cache.getKey(), the key derived from the JSON.
                put(cache);

                return cache;
            }
        }

        return null;
    }

    public void put(BaseCache cache) {
        Map<String, BaseCache> map = getMapForType(cache.getType());

        if (map != null && cache != null) {
            map.put(cache.getKey(), cache);
        } else {
            // Reached when the type has no map, as with FAMILY_ACTICITY_CACHE.
            LogWarpper.LogE("添加的cache为：" + cache);
        }
    }

    public List<BaseCache> getList(CacheType type) {
        Map<String, BaseCache> map = getMapForType(type);


        // Expects a type that has a map. The result is a copy, so editing it leaves the container
        // unchanged.
        assert map != null;
        return new ArrayList<BaseCache>(map.values());
    }

    public void remove(String key, CacheType type) {
        if (key != null) {
            Map<String, BaseCache> map = getMapForType(type);
            if (map != null) {
                // Observers and user records of the removed entry are left in place.
                map.remove(key);
            }
        }
    }

    public void bind(String key, String keypath, Object user, CacheType type, CacheValueChangedInterface cacheValueChangedInterface) {
        Map<String, BaseCache> map = getMapForType(type);

        assert map != null;
        BaseCache baseCache = map.get(key);

        if (baseCache == null) {
            // An unknown key gets an empty entry, stored before binding. A later update with the
            // same key then refreshes this same object, and its observers receive the values.
            baseCache = createCacheByType(key, type);
            if (baseCache != null) {
                map.put(key, baseCache);
                baseCache.getCacheFromBiz();
            }
        }

        if (baseCache != null) {
            // Records the user first; the entry's bind then pushes its current value to the
            // observer.
            bind(user, baseCache);
            baseCache.bind(keypath, user, cacheValueChangedInterface);
        }
    }

    /**
     * Matches the user by equals among weak keys whose users are still alive. Records whose user
     * has been collected on the way are removed too.
     */
    public void unbind(Object user) {
        if (user == null) {
            return;
        }

        Set<WeakReference<Object>> keys = bind.keySet();

        List<BaseCache> val = null;
        WeakReference<Object> k = null;
        List<WeakReference<Object>> dead = new ArrayList<WeakReference<Object>>();
        for (WeakReference<Object> wk : keys) {
            if (wk == null || wk.get() == null) {
                dead.add(wk);
                continue;
            }

            if (wk.get().equals(user)) {
                val = bind.get(wk);

                for (BaseCache baseCache : val) {
                    baseCache.unbind(user);
                }

                k = wk;

                break;
            }
        }

        // The match is removed after the loop, because removing from the map while iterating its
        // key set would throw ConcurrentModificationException.
        if (k != null) {
            bind.remove(k);
        }
        // Removing through the key-set view deletes those records from the map.
        keys.removeAll(dead);
    }

    private String getKey(JSONObject jsonObject, CacheType type) {
        String key = null;
        // Each case reads the key field chosen by that entry class; for example, ActivityCache
        // uses "id" and ClassCache uses "classid".
        switch (type) {
            case ACIVITY_CACHE:
                key = ActivityCache.createKey(jsonObject);
                break;
            case TEACHER_CACHE:
                key = TeacherCache.createKey(jsonObject);
                break;
            case ClASS_CACHE:
                key = ClassCache.createKey(jsonObject);
                break;
            case STUDENT_CACHE:
                key = StudentCache.createKey(jsonObject);
                break;
            case BLUETOOTH_CACHE:
                key = BluetoothDataCache.createKey(jsonObject);
                break;
            case CHILD_CACHE:
                key = ChildCache.createKey(jsonObject);
                break;
            case RELATIVE_CACHE:
                key = RelativeCache.createKey(jsonObject);
                break;
            case MESSAGE_CACHE:
                key = MessageCache.createKey(jsonObject);
                break;
            case FAMILY_CACHE:
                key = FamilyCache.createKey(jsonObject);
                break;
        }

        return key;
    }

    private BaseCache createCacheByType(String key, CacheType type) {
        BaseCache cache = null;
        // FAMILY_ACTICITY_CACHE has no case, so null comes back and callers skip storing.
        switch (type) {
            case ACIVITY_CACHE:
                cache = new ActivityCache(key, type);
                break;
            case TEACHER_CACHE:
                cache = new TeacherCache(key, type);
                break;
            case ClASS_CACHE:
                cache = new ClassCache(key, type);
                break;
            case STUDENT_CACHE:
                cache = new StudentCache(key, type);
                break;
            case BLUETOOTH_CACHE:
                cache = new BluetoothDataCache(key, type);
                break;
            case CHILD_CACHE:
                cache = new ChildCache(key, type);
                break;
            case RELATIVE_CACHE:
                cache = new RelativeCache(key, type);
                break;
            case MESSAGE_CACHE:
                cache = new MessageCache(key, type);
                break;
            case FAMILY_CACHE:
                cache = new FamilyCache(key, type);
                break;
            case LOST_HISTORY_CACHE:
                cache = new LostHistoryCache(key, type);
                break;
        }

        return cache;
    }


    /**
     * Each type except FAMILY_ACTICITY_CACHE maps to its own field; that one yields null.
     */
    private Map<String, BaseCache> getMapForType(CacheType type) {
        Map<String, BaseCache> map = null;
        switch (type) {
            case ACIVITY_CACHE:
                map = activityMap;
                break;
            case TEACHER_CACHE:
                map = teacherMap;
                break;
            case ClASS_CACHE:
                map = classMap;
                break;
            case STUDENT_CACHE:
                map = studentMap;
                break;
            case BLUETOOTH_CACHE:
                map = bluetoothMap;
                break;
            case CHILD_CACHE:
                map = childMap;
                break;
            case RELATIVE_CACHE:
                map = relativeMap;
                break;
            case MESSAGE_CACHE:
                map = messageMap;
                break;
            case FAMILY_CACHE:
                map = familyMap;
                break;
            case LOST_HISTORY_CACHE:
                map = lostHistoryMap;
                break;
        }

        return map;
    }

    private void bind(Object user, BaseCache cache) {
        Set<WeakReference<Object>> keys = bind.keySet();

        List<BaseCache> val = null;
        for (WeakReference<Object> wk : keys) {
            // Collected users are skipped here but not removed; unbind clears them.
            if (wk == null || wk.get() == null) {
                continue;
            }

            if (wk.get().equals(user)) {
                val = bind.get(wk);

                // contains uses the entries' equals, and ActivityCache compares keys. Two
                // ActivityCache objects with the same key therefore count as already recorded.
                if (val.contains(cache)) {
                    return;
                }

                break;
            }
        }

        // If no live key equals the user, a new weak key with a one-item list is added. Binding
        // user A to entry X and then Y gives one key for A with the list [X, Y].
        if (val == null) {
            val = new ArrayList<BaseCache>();
            val.add(cache);
            WeakReference<Object> k = new WeakReference<Object>(user);
            bind.put(k, val);
        } else {
            val.add(cache);
        }
    }
}
