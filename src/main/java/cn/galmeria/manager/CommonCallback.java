/*
 * Base class for the asynchronous callbacks used by the managers. Subclasses override
 * callback(result, data), and each instance also carries a failure code, a message for display, a
 * counter and a map of extra data. The callback body here does nothing, so an instance that does
 * not override it ignores results.
 */
package cn.galmeria.manager;

import java.util.HashMap;
import java.util.Map;

public abstract class CommonCallback
{
	private String failureCode;
	private String showReason;
	private int count = 0;
	private Map<String, Object> map =  new HashMap<String, Object>(); 
	
	public CommonCallback()
	{
		
	}
	
	public void callback(boolean result, Object data)
	{
	}
	
	public void setShowReason(String reason)
	{
		showReason = reason;
	}
	
	/**
	 * Copies the code and the display message to the target, and a null target is ignored. Because
	 * getShowReason is used, the target receives the default text when no message was set.
	 */
	public void copy(CommonCallback commonCallback)
	{
		if(commonCallback != null)
		{
			commonCallback.setReason(getReason());
			commonCallback.setShowReason(getShowReason());
		}
	}
	
	public String getShowReason()
	{
		// Returns a fixed default message when the stored message is null or empty.
		return showReason != null && !"".equals(showReason)?showReason:"操作失败";
	}

	public void setReason(String reason)
	{
		failureCode = reason;
	}
	
	/**
	 * Compares the lowercased code against three values, so a code such as "TIMEOUT" also counts.
	 */
	public boolean isNetworkProblem()
	{
		return failureCode != null && 
				("network_problem".equals(failureCode.toLowerCase()) || "network problem".equals(failureCode.toLowerCase()) || 
						("timeout".equals(failureCode.toLowerCase())));
	}
	
	/**
	 * 设置和获取扩展数据，访免扩展回调函数和内部数据混入
	 * @param key
	 * @param val
	 */
	public void setData(String key, Object val)
	{
		map.put(key, val);
	}

	public Object getData(String key)
	{
		return map.get(key);
	}
	
	public String getReason()
	{
		return failureCode;
	}
	
	
	public void initCount(int count)
	{
		this.count = count;
	}
	
	public void countDown()
	{
		count--;
	}
	
	/**
	 * After initCount(2) and two calls to countDown the result is true, and after initCount(0) it
	 * is true straight away.
	 */
	public boolean isFinish()
	{
		return count <= 0;
	}
}
