/*
 * Gives plain models the same observer binding as BaseCache, with their own Bind. bind registers
 * an observer and pushes the current getter value, found by exact method name.
 */
package cn.galmeria.cache;

import java.lang.reflect.Method;

public class BaseModel {
    private Bind bind;

    public void bind(String keypath, Object user, CacheValueChangedInterface cacheValueChangedInterface) {
        if (bind == null) {
            bind = new Bind();
        }
        bind.add(keypath, user, cacheValueChangedInterface);

        Class className = getClass();
        // Capitalizes only the first letter, so "studentCount" looks up getStudentCount and then
        // isStudentCount. An empty keypath throws here, after the binder has already been added.
        String kp = keypath.substring(0, 1).toUpperCase() + keypath.substring(1);

        Method m = null;
        try {
            m = className.getDeclaredMethod("get" + kp);
        } catch (Exception e) {
            m = null;
        }

        if (m == null) {
            try {
                m = className.getDeclaredMethod("is" + kp);
            } catch (Exception e) {
                m = null;
            }
        }

        if (m != null) {
            try {
                Object ret = m.invoke(this);
                // If the getter lookup or the invoke fails, the new binder gets no initial value.
                notifyKeypathValueChanged(keypath, null, ret);
            } catch (Exception e) {
            }
        }
    }

    public void unbind(Object user) {
        if (bind != null) {
            bind.remove(user);
        }
    }

    protected void notifyKeypathValueChanged(String keypath, Object older, Object newer) {
        if (bind != null) {
            bind.notifyKeypathForValue(this, keypath, older, newer);
        }
    }
}
