/*
 * Listener told when the family activity list changes, receiving the whole list.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.FamilyActivityCache;

import java.util.List;

public interface FamilyActivityManagerInterface
{
	public void familyActivityListChanged(List<FamilyActivityCache> familyActivityList);
}
