/*
 * Loads the classes and students of one organisation ID through BizProxy requests, stores them in
 * CacheContainer entries and reports each outcome to a CommonCallback through Manager.callback.
 * The class list is fetched once and kept in classList, and a failed fetch clears it so the next
 * call asks the server again. Student lookups read the class's ClassCache first and go to the
 * server only when its student list is empty. getAssignDeviceStudents records an assigned-device
 * count on the class, and getBindDeviceByStudentes adds each returned mac string to students that
 * are already cached.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheContainer.CacheType;
import cn.galmeria.cache.ClassCache;
import cn.galmeria.cache.StudentCache;
import cn.galmeria.manager.biz.BizProxy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClassManager extends Manager
{
	/**
	 * Created on the first getInstance call, with no locking.
	 */
	private static ClassManager inst = null;
	/**
	 * Sent with the class request and with every per-class student request, but not with the
	 * device-binding request.
	 */
	private String orgID = "33";
	/**
	 * Null means the list has not been loaded yet or the last load failed, and either case makes
	 * getAllClass ask the server again.
	 */
	private List<ClassCache> classList = null;
	
	public static ClassManager getInstance()
	{
		if(inst == null)
		{
			inst = new ClassManager();
		}
		return inst;
	}
	
	private ClassManager()
	{
		
	}

	public String getOrgID()
	{
		return orgID;
	}
	
	/**
	 * Answers from classList when it is set and otherwise reads the "classes" array. Entries for
	 * which CacheContainer.update returns null are dropped, so the list can be shorter than the
	 * response.
	 */
	public void getAllClass(final CommonCallback commonCallback)
	{
		if(classList != null)
		{
			callback(commonCallback, true, classList);
		}
		else
		{
			BizProxy.getClassesByOrg(orgID, new CommonCallback(){

				@Override
				public void callback(boolean result, Object data)
				{
					if(result)
					{
						// A new list is made on each load, so entries from an earlier load are not
						// mixed in.
						classList = new ArrayList<ClassCache>();
						JSONObject jsonObject = (JSONObject)data;
						JSONArray classes = getJSONArray(jsonObject, "classes");
						for(int i = 0; i < classes.size(); i++)
						{
							JSONObject obj = (JSONObject)classes.get(i);
							ClassCache cc = (ClassCache)CacheContainer.getInstance().update(obj, CacheType.ClASS_CACHE);
							if(cc != null)
							{
								classList.add(cc);
							}
						}
						
						Manager.callback(commonCallback, true, classList);
					}
					else
					{
						Manager.callback(commonCallback, false, null);
						// Cleared after the failure is reported, so the next call retries the
						// request.
						classList = null;
					}
				}
			});
		}
	}
	
	/**
	 * Loads all classes and then requests the assigned-device students of each class. Success is
	 * reported once the number of answered classes equals the number of classes, so ret follows
	 * answer order rather than class order. Any failed class reports false.
	 */
	public void getAllClassAndDeviceAssignData(final CommonCallback commonCallback)
	{
		getAllClass(new CommonCallback(){

			@Override
			public void callback(boolean result, Object data)
			{
				if(result)
				{
					final List<ClassCache> classes = (List<ClassCache>)data;
					final List<ClassCache> ret = new ArrayList<ClassCache>();
					for(final ClassCache classCache : classes)
					{
						getAssignDeviceStudents(classCache.getKey(), new CommonCallback(){

							@Override
							public void callback(boolean result, Object data)
							{
								if(result)
								{
									ret.add(classCache);
									// With three classes the third successful answer makes
									// ret.size() equal 3 and fires the caller's callback. An empty
									// class list sends no requests, so nothing is reported.
									if(ret.size() == classes.size())
									{
										Manager.callback(commonCallback, true, ret);
									}
								}
								else
								{
									Manager.callback(commonCallback, false, null);
								}
							}
							
						});
					}
				}
				else
				{
					Manager.callback(commonCallback, false, null);
				}
			}
		});
	}
	
	/**
	 * Wraps the array with Arrays.asList and forwards it to the list overload.
	 */
	public void getStudents(String[] classIDs, CommonCallback commonCallback)
	{
		getStudents(Arrays.asList(classIDs), commonCallback);
	}
	
	/**
	 * initCount stores the number of IDs on the caller's callback before any request starts. Each
	 * class's students are appended to the shared ret, and every success passes the whole list
	 * gathered so far. For example, with two classes of 3 and 4 students the caller first gets 3
	 * entries and then 7.
	 */
	public void getStudents(List<String> classIDs, final CommonCallback commonCallback)
	{
		final ArrayList<StudentCache> ret = new ArrayList<StudentCache>();
		commonCallback.initCount(classIDs.size());
		for(String classID : classIDs)
		{
			getStudents(classID, new CommonCallback(){

				@Override
				public void callback(boolean result, Object data)
				{
					if(result)
					{
						ret.addAll((ArrayList)data);
						Manager.callback(commonCallback, true, ret);
					}
					else
					{
						Manager.callback(commonCallback, false, null);
					}
				}
				
			});
		}
	}
	
	
	/**
	 * The class must already be in CacheContainer, for example after getAllClass, because
	 * classCache is dereferenced at once. A count_all of 0 clears the cached students. A nonzero
	 * count with no "children" returns an empty list and leaves the cache unchanged. Otherwise the
	 * list built from "children" replaces the class's students.
	 */
	public void getStudents(final String classID, final CommonCallback commonCallback)
	{
		final ClassCache classCache = (ClassCache)CacheContainer.getInstance().getCache(classID, CacheType.ClASS_CACHE);
		// An empty list cannot be told apart from a list that was never loaded, so a class with no
		// students is requested from the server on every call.
		if(!classCache.getStudents().isEmpty())
		{
			callback(commonCallback, true, classCache.getStudents());
		}
		else
		{
			BizProxy.getStudentsByClassID(orgID, classID, new CommonCallback(){

				@Override
				public void callback(boolean result, Object data)
				{
					if(!result)
					{
						Manager.callback(commonCallback, false, null);
					}
					else
					{
						JSONObject jsonObject = (JSONObject)data;
						int count = jsonObject.getIntValue("count_all");
						if(count == 0)
						{
							classCache.clearStudent();
							Manager.callback(commonCallback, true, classCache.getStudents());
						}
						else
						{
							JSONArray children = getJSONArray(jsonObject, "children");
							List<StudentCache> clist = new ArrayList<StudentCache>();
							if(children == null)
							{
								Manager.callback(commonCallback, true, clist);
							}
							else
							{
								for(int i = 0; i < children.size(); i++)
								{
									JSONObject child = children.getJSONObject(i);
									StudentCache studentCache = (StudentCache)CacheContainer.getInstance().update(child, CacheType.STUDENT_CACHE);
									// Tags each student with the class it was loaded for. Students
									// loaded through the other methods are not tagged.
									studentCache.setClassID(classID);
									clist.add(studentCache);
								}
							
								classCache.setStudents(clist);
								Manager.callback(commonCallback, true, classCache.getStudents());
							}
						}
					}
				}
				
			});
		}

	}
	
	/**
	 * Always asks the server and never reads or changes the class's student list. Students go into
	 * the student cache, and a response without "children" gives an empty list.
	 */
	public void getUnAssignDeviceStudents(String classID, final CommonCallback commonCallback)
	{
		BizProxy.getUnAssignDeviceStudentsByClassID(orgID, classID, new CommonCallback(){

			@Override
			public void callback(boolean result, Object data)
			{
				if(result)
				{
					JSONObject jsonObject = (JSONObject)data;
					JSONArray children = getJSONArray(jsonObject, "children");
					List<StudentCache> ret = new ArrayList<StudentCache>();
					if(children == null)
					{
						Manager.callback(commonCallback, true, ret);
					}
					else
					{
						for(int i = 0; i < children.size(); i++)
						{
							JSONObject child = children.getJSONObject(i);
							StudentCache studentCache = (StudentCache)CacheContainer.getInstance().update(child, CacheType.STUDENT_CACHE);
							ret.add(studentCache);
						}
						Manager.callback(commonCallback, true, ret);
					}
				}
				else
				{
					Manager.callback(commonCallback, false, null);
				}
			}
			
		});
	}
	
	/**
	 * Stores the number of assigned-device students on the class: 0 when count_all is 0, otherwise
	 * the size of "children". The returned students are put in the student cache but not in the
	 * class's student list.
	 */
	public void getAssignDeviceStudents(String classID, final CommonCallback commonCallback)
	{
		final ClassCache classCache = (ClassCache)CacheContainer.getInstance().getCache(classID, CacheType.ClASS_CACHE);
		BizProxy.getAssignDeviceStudentsByClassID(orgID, classID, new CommonCallback(){

			@Override
			public void callback(boolean result, Object data)
			{
				if(result)
				{
					JSONObject jsonObject = (JSONObject)data;
					int count = jsonObject.getIntValue("count_all");
					if(count == 0)
					{
						classCache.setAssignDeviceCount(0);
						Manager.callback(commonCallback, true, new ArrayList<StudentCache>());
					}
					else
					{
						JSONArray children = getJSONArray(jsonObject, "children");
						// The stored count comes from the array length, not from count_all. If
						// count_all is 40 and "children" holds 20 entries, 20 is stored.
						classCache.setAssignDeviceCount(children.size());
						List<StudentCache> ret = new ArrayList<StudentCache>();
						for(int i = 0; i < children.size(); i++)
						{
							JSONObject child = children.getJSONObject(i);
							StudentCache studentCache = (StudentCache)CacheContainer.getInstance().update(child, CacheType.STUDENT_CACHE);
							ret.add(studentCache);
						}
						
						Manager.callback(commonCallback, true, ret);
					}
					
				}
				else
				{
					Manager.callback(commonCallback, false, null);
				}
			}
		});
	}
	
	/**
	 * A null or empty list succeeds at once with no request. Otherwise every student key goes out
	 * in one request, and data is null on success, so callers read the devices from the
	 * StudentCache objects.
	 */
	public void getBindDeviceByStudentes(List<StudentCache> list, final CommonCallback commonCallback)
	{
		if(list == null || list.isEmpty())
		{
			callback(commonCallback, true, null);
			return;
		}
		
		String[] ids = new String[list.size()];
		for(int i = 0; i < list.size(); i++)
		{
			ids[i] = list.get(i).getKey();
		}
		
		BizProxy.getBindDeviceByStudent(ids, new CommonCallback(){

			@Override
			public void callback(boolean result, Object data)
			{
				if(result)
				{
					JSONArray array = getJSONArray((JSONObject)data, "data");
					if(array != null)
					{
						for(int i = 0; i < array.size(); i++)
						{
							JSONObject macid = (JSONObject)array.get(i);
							String id = macid.getString("id");
							// Entries are matched to students by their "id", so a student is
							// updated only if it is already in the cache.
							StudentCache studentCache = (StudentCache)CacheContainer.getInstance().getCache(id, CacheType.STUDENT_CACHE);
							JSONArray macs = getJSONArray(macid, "mac");
							if(macs != null)
							{
								for(int j = 0; j < macs.size(); j++)
								{
									String mac = macs.getString(j);
									studentCache.addDevice(mac);
								}
							}
						}
					}
					
					Manager.callback(commonCallback, true, null);
				}
				else
				{
					Manager.callback(commonCallback, false, null);
				}
			}
			
		});
	}
	
	/**
	 * Only the cached student list of the class is checked. Before getStudents has filled it, the
	 * result is false. The class must already be cached.
	 */
	public boolean isBelongClass(StudentCache studentCache, String clsID)
	{
		ClassCache classCache = (ClassCache)CacheContainer.getInstance().getCache(clsID, CacheType.ClASS_CACHE);
		return classCache.getStudents().contains(studentCache);
	}
}
