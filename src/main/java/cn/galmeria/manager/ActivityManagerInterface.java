/*
 * Delegate callbacks from ActivityManager: the full activity list after a creation, and alarm
 * state where safe true comes with a null student-to-teacher map.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.ActivityCache;
import cn.galmeria.cache.StudentCache;
import cn.galmeria.cache.TeacherCache;

import java.util.List;
import java.util.Map;

public interface ActivityManagerInterface {

    public void activityListChanged(List<ActivityCache> list);

    public void activitySafe(ActivityCache activityCache, boolean safe, Map<StudentCache, TeacherCache> unsafeChildren);
}
