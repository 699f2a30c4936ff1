/*
 * Singleton created when the class loads. startActivity and stopActivity report success to their
 * callback at once without any request. sendActivityListChangedInterface passes activityList to
 * each live delegate that implements FamilyActivityManagerInterface.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.FamilyActivityCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyActivityManager extends Manager
{
	private static FamilyActivityManager inst = new FamilyActivityManager();
	private List<FamilyActivityCache> activityList = new ArrayList<FamilyActivityCache>();
	private Map<String, String> changeActivity = new HashMap<String, String>();
	
	public static FamilyActivityManager getInstance()
	{
		return inst;
	}
	
	public void startActivity(CommonCallback commonCallback)
	{
		
		commonCallback.callback(true, null);
	}
	
	public void stopActivity(CommonCallback commonCallback)
	{
		commonCallback.callback(true, null);
	}
	
	private FamilyActivityManager()
	{
	}
	
	private void sendActivityListChangedInterface()
	{
		for(WeakReference<Object> weakReference : delegates)
		{
			// The instanceof check skips cleared references and delegates of other types instead
			// of failing on a cast.
			if(weakReference != null && weakReference.get() != null && weakReference.get() instanceof FamilyActivityManagerInterface)
			{
				FamilyActivityManagerInterface familyActivityManagerInterface = (FamilyActivityManagerInterface) weakReference.get();
				familyActivityManagerInterface.familyActivityListChanged(activityList);
			}
		}
	}

}
