/*
 * Callback base for bindings: subclasses override valueChanged, which does nothing by default, and
 * may read the source entry through getCache.
 */
package cn.galmeria.cache;

import java.lang.ref.WeakReference;

public abstract class CacheValueChangedInterface {

    /**
     * Held weakly, so getCache returns null before Bind first sets it and once the entry is
     * collected.
     */
    private WeakReference<Object> baseCache;

    public void valueChanged(Object user,
                              Object older,
                              Object newer) {

    }

    public Object getCache() {
        return baseCache != null ? baseCache.get() : null;
    }

    public void setCache(Object baseCache) {
        this.baseCache = new WeakReference<Object>(baseCache);
    }
}
