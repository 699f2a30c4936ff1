/*
 * Records one binding: a keypath, a weakly held user and the callback to run for it. Holding the
 * user weakly lets the bound object be collected, after which Bind drops the unit.
 */
package cn.galmeria.cache;

import java.lang.ref.WeakReference;

class BindUnit {
    private String keypath;
    private WeakReference<Object> user;

    public CacheValueChangedInterface getRunnable() {
        return runnable;
    }

    private CacheValueChangedInterface runnable;


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BindUnit)) {
            return false;
        }

        BindUnit unit = (BindUnit) o;
        if (unit.getUser() == null || unit.getUser().get() == null) {
            return false;
        }

        // Equal when the other unit's user is still alive, equals this unit's user and has the
        // same keypath. A collected user never matches.
        return unit.getUser().get().equals(user.get()) && unit.getKeypath().equals(keypath);
    }

    public BindUnit(String keypath, Object user, CacheValueChangedInterface runnable) {
        this.keypath = keypath;
        this.user = new WeakReference<Object>(user);
        this.runnable = runnable;
    }

    public String getKeypath() {
        return keypath;
    }

    public WeakReference<Object> getUser() {
        return user;
    }
}
