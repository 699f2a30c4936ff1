/*
 * Delegate callbacks from ChildrenManager; after each add it calls childrenListChanged or
 * relativeListChanged with its live list.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.ChildCache;
import cn.galmeria.cache.RelativeCache;

import java.util.List;

public interface ChildrenManagerInterface {

	public void childLocationChanged(ChildCache childCache, double lat, double lng);

	public void relativeListChanged(List<RelativeCache> relativeCache);

	public void childrenListChanged(List<ChildCache> childCache);

	public void aroundRelativeListChanged(List<RelativeCache> relativeCache);
}
