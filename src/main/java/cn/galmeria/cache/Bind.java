/*
 * Keeps, per keypath, the observers bound to a cache or model, and delivers value changes to them.
 * add and remove edit the lists under this object's lock. notifyKeypathForValue snapshots a list
 * under the same lock and calls each observer's callback from a task handed to
 * ThreadDispatch.asyncBackground.
 */
package cn.galmeria.cache;

import cn.galmeria.thread.ThreadDispatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Bind {
    /**
     * Lists that remove has emptied stay in the map.
     */
    private Map<String, ArrayList<BindUnit>> map = new HashMap<String, ArrayList<BindUnit>>();

    public synchronized void add(String keypath, Object user, CacheValueChangedInterface runnable) {
        BindUnit unit = new BindUnit(keypath, user, runnable);

        if (map.containsKey(keypath)) {
            ArrayList<BindUnit> list = map.get(keypath);
            // BindUnit.equals matches on a live user and the keypath. Re-adding therefore keeps
            // the earlier unit and its callback, and the new callback is discarded.
            if (!list.contains(unit)) {
                list.add(unit);
            }
        } else {
            ArrayList<BindUnit> list = new ArrayList<BindUnit>();
            list.add(unit);
            map.put(keypath, list);
        }
    }

    public synchronized void remove(Object user) {
        Collection<ArrayList<BindUnit>> collection = map.values();
        for (ArrayList<BindUnit> list : collection) {
            ArrayList<BindUnit> del = new ArrayList<BindUnit>();
            for (BindUnit unit : list) {
                // Units whose user has been collected are dropped together with this user's units,
                // across all keypaths.
                if (unit.getUser() == null
                        || unit.getUser().get() == null) {
                    del.add(unit);
                    continue;
                }

                if (unit.getUser().get().equals(user)) {
                    del.add(unit);
                    continue;
                }
            }

            list.removeAll(del);
        }
    }

    public void notifyKeypathForValue(final Object cache,
                                       final String keypath,
                                       final Object older,
                                       final Object newer) {
        ThreadDispatch.asyncBackground(new Runnable() {
            @Override
            public void run() {
                // When both values are non-null and equal, there is no change. For example,
                // setStudentCount(3) on a count of 3 compares Integer 3 with 3 and stops here. A
                // change to or from null is still delivered.
                if (older != null && newer != null && older.equals(newer)) {
                    return;
                }

                ArrayList<BindUnit> list = new ArrayList<BindUnit>();
                // The copy is taken under the lock that add and remove hold.
                synchronized (Bind.this) {
                    ArrayList<BindUnit> ori = map.get(keypath);

                    if (ori == null) {
                        return;
                    }
                    list.addAll(ori);
                }


                ArrayList<BindUnit> del = new ArrayList<BindUnit>();

                for (BindUnit unit : list) {
                    if (unit == null) {
                        continue;
                    }

                    if (unit.getUser() == null
                            || unit.getUser().get() == null) {
                        del.add(unit);
                        continue;
                    }

                    // The callback is told which cache fired just before it runs, so getCache()
                    // inside valueChanged returns this source.
                    unit.getRunnable().setCache(cache);
                    // Callbacks run on the copy outside the lock, so one may call add or remove
                    // without blocking or disturbing this loop.
                    unit.getRunnable().valueChanged(unit.getUser().get(), older, newer);
                }

                list.removeAll(del);
            }
        });
    }
}
