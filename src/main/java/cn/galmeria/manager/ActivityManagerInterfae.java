/*
 * Listener with only the list callback; ActivityManager casts its delegates to
 * ActivityManagerInterface instead.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.ActivityCache;

import java.util.List;

public interface ActivityManagerInterfae {

    public void activityListChanged(List<ActivityCache> list);
}
