/*
 * Base for keyed cache entries that fill themselves from JSON and tell bound observers when a
 * value changes. initWithJson walks the map() table of JSON keypath to setter name and calls each
 * matching setter by reflection. Subclasses widen that table, and their setters send notifications
 * through a lazily created Bind. bind registers an observer for one keypath and immediately pushes
 * the current getter value; unbind drops every registration of a user.
 */
package cn.galmeria.cache;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BaseCache {

    private String key;
    private CacheContainer.CacheType type;
    /**
     * Created on the first bind call; until then notifyKeypathValueChanged does nothing.
     */
    private Bind bind;


    public BaseCache(String key, CacheContainer.CacheType type) {
        this.key = key;
        this.type = type;
    }

    public void initWithJson(JSONObject jsonObject) {
        // The base map is empty, so nothing is assigned here unless a subclass overrides map().
        HashMap<String, String> mapping = map();

        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            assign(jsonObject, entry.getKey(), entry.getValue());
        }
    }


    protected void bind(String keypath, Object user, CacheValueChangedInterface cacheValueChangedInterface) {
        if (bind == null) {
            bind = new Bind();
        }
        bind.add(keypath, user, cacheValueChangedInterface);

        // Only methods declared on the runtime class are searched: the getter named "get" or "is"
        // followed by the keypath, in any case.
        Class className = getClass();

        // Push the current value to the new binder via its getter
        Method m = null;
        try {
            Method[] methods = className.getDeclaredMethods();
            for (Method method : methods) {
                String methodName = method.getName().toLowerCase();
                if (methodName.equals("get" + keypath.toLowerCase())
                        || methodName.equals("is" + keypath.toLowerCase())) {
                    m = method;
                    break;
                }
            }
        } catch (Exception e) {

        }

        if (m != null) {
            try {
                Object ret = m.invoke(this);
                // Older is null, so Bind's equal-value skip never applies. Every binder of this
                // keypath, not only the new one, receives the current value, even when it is null.
                notifyKeypathValueChanged(keypath, null, ret);
            } catch (Exception e) {
            }
        }
    }

    protected void unbind(Object user) {
        if (bind != null) {
            bind.remove(user);
        }
    }

    protected void notifyKeypathValueChanged(String keypath, Object older, Object newer) {
        if (bind != null) {
            bind.notifyKeypathForValue(this, keypath, older, newer);
        }
    }

    /**
     * Returns a new empty map on each call. Keys are JSON keypaths and values are setter names
     * without "set".
     */
    protected HashMap<String, String> map() {
        return new HashMap<String, String>();
    }

    public String getKey() {
        return key;
    }

    public CacheContainer.CacheType getType() {
        return type;
    }

    /**
     * Empty hook; CacheContainer.bind calls it once after creating a placeholder entry.
     */
    public void getCacheFromBiz() {

    }

    private void assign(JSONObject json, String keypath, String methed) {
        if (keypath == null) {
            return;
        }

        if (json == null) {
            return;
        }

        // Dotted keys walk down nested JSON objects
        if (keypath.contains(".")) {
            // For "detail.child_age" the loop reads json.get("detail") and then get("child_age")
            // on that object. A missing step ends with null, and nothing is assigned.
            String[] paths = keypath.split("\\.");

            Object o = json;

            for (String k : paths) {
                if (o instanceof JSONObject) {
                    o = ((JSONObject) o).get(k);
                    if (o == null) {
                        break;
                    }
                }
            }

            if (o == null) {
                return;
            }

            assign(methed, o);
        } else {
            Object obj = json.get(keypath);
            if (obj != null) {
                // A null JSON value is skipped, so this path never passes null to a setter.
                assign(methed, obj);
            }
        }
    }

    private void assign(String method, Object data) {
        Class className = getClass();

        Method m = null;
        try {
            // Matching ignores case, so "age" finds setAge. Methods inherited from BaseCache are
            // not searched, and the first match wins.
            String fullMethod = "set" + method.toLowerCase();

            Method[] methods = className.getDeclaredMethods();
            for (Method mm : methods) {
                if (mm.getName().toLowerCase().equals(fullMethod)) {
                    m = mm;
                    break;
                }
            }
        } catch (Exception e) {
        }

        if (m != null) {
            try {
                // If the JSON value's type does not fit the setter's parameter, invoke throws. The
                // exception is swallowed and the field keeps its value.
                m.invoke(this, data);
            } catch (Exception e) {
            }
        }
    }
}
