/*
 * Runs sign-in for the app. appInit starts the biz layer on a background thread, getVerifyCode and
 * verifyPhoneNumber handle sign-in by code, login(callback) resumes a session, and logoff ends
 * one. After a successful sign-in, getAllData loads families and then devices through
 * FamilyRelativeManager before the caller's callback runs and the LoginInterface delegates receive
 * login(true). Role, login history and app-init flags are static, while login, connected and
 * logoff are instance fields changed by callbacks and by the connect and disconnect handlers set
 * up in onEvent.
 */
package cn.galmeria.manager;

import cn.galmeria.bizservice.IBizInterface;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheContainer.CacheType;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.biz.BizProxy;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.util.Alert;

import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;

public class LoginManager extends Manager
{
	
	public static final int TEACHER = 0;
	public static final int RELATIVE = 1;
	/**
	 * TEACHER when the server sends "teacher", and RELATIVE for any other value, including a
	 * missing one.
	 */
	private static int role = TEACHER;
	private static LoginManager inst = null;
	/**
	 * True only after login history reports a non-empty token. It is cleared by reset, by
	 * getVerifyCode and at the start of each getLoginHistory answer.
	 */
	private static boolean hasLoginHistory = false;
	private static boolean appInit = false;
	private String mobile;
	private boolean login = false;
	private boolean connected = false;
	private boolean logoff = false;
	
	public static LoginManager getInstance()
	{
		if(inst == null)
		{
			inst = new LoginManager();
		}
		return inst;
	}
	
	/**
	 * Leaves role, mobile, logoff and appInit unchanged.
	 */
	public void reset()
	{
		login = false;
		hasLoginHistory = false;
		connected = false;
	}
	
	/**
	 * Verifies the code and, on success, loads all data. The caller then gets the load result with
	 * null data, after which delegates get login(true). A failed verification passes the display
	 * message as data and sends no delegate notice.
	 */
	public void login(final String code, final CommonCallback callback)
	{
		logoff = false;
		verifyPhoneNumber(code, new CommonCallback() 
		{
			@Override
			public void callback(boolean result, Object data)
			{
				Alert.init();
				LogWarpper.LogD(data);
				if (result)
				{
					getAllData(new CommonCallback()
					{
						@Override
						public void callback(boolean result, Object data)
						{
							// copy moves the inner failure code and message to the caller's
							// callback before it runs, so the caller can read them with getReason
							// and getShowReason.
							copy(callback);
							LoginManager.callback(callback, result, null);
							sendLoginDelegate(true);
						}
					});
				} 
				else
				{
					copy(callback);
					LoginManager.callback(callback, false, getShowReason());
				}
			}

		});
	}
	
	/**
	 * On success the role and mobile are read from "value", and the history flag is set only when
	 * the stored token is non-empty. A response without "value" still succeeds, with no history.
	 */
	public void getLoginHistory(final CommonCallback commonCallback)
	{
		BizProxy.getLoginHistory(new CommonCallback() 
		{
			@Override
			public void callback(boolean result, Object data)
			{
				LogWarpper.LogD(data);
				// Cleared before the result is examined, so a failed or empty answer leaves no
				// stale flag.
				hasLoginHistory = false;
				if (result) 
				{
					JSONObject value = ((JSONObject)data).getJSONObject("value");
					if (value != null)
					{
						String r = value.getString("role");
						if ("teacher".equals(r))
						{
							role = TEACHER;
						} else
						{
							role = RELATIVE;
						}

						mobile = getString(value, "mobile");
						String token = getString(value, "token");
						if (token == null || "".equals(token)) 
						{
							
							hasLoginHistory = false;
						} else
						{
							hasLoginHistory = true;
						}
					}

					LoginManager.callback(commonCallback, true, null);
				} else
				{
					commonCallback.setShowReason(getShowReason());
					LoginManager.callback(commonCallback, false, getShowReason());
				}
			}
		});
	}
	
	public void getVerifyCode(String mobile, final CommonCallback commonCallback)
	{
		// Cleared before the code is requested, and the result and message are forwarded whether
		// the request succeeds or fails.
		hasLoginHistory = false;
		UmengUtil.event("get_verify_code");
		BizProxy.getVerifyCode(mobile, new CommonCallback()
		{

			@Override
			public void callback(boolean result, Object data)
			{
				commonCallback.setShowReason(getShowReason());
				LoginManager.callback(commonCallback, result, getShowReason());
			}
		});
	}
	
	/**
	 * On success the response is cached as a relative, made the current user through setMe and
	 * used to set the role. The login flag is set even when the cache update returns null.
	 */
	public void verifyPhoneNumber(String code, final CommonCallback commonCallback)
	{
		BizProxy.verifyPhoneNumber(code, new CommonCallback()
		{

			@Override
			public void callback(boolean result, Object data)
			{
				if(result)
				{
					JSONObject jsonObject = (JSONObject)data;
					RelativeCache relativeCache = (RelativeCache)
							CacheContainer.getInstance().update(jsonObject, CacheType.RELATIVE_CACHE);
					if(relativeCache != null)
					{
						FamilyRelativeManager.getInstance().setMe(relativeCache);
						String r = jsonObject.getString("role");
								
						if ("teacher".equals(r))
						{
							role = TEACHER;
						}
						else
						{
							role = RELATIVE;
						}
					}
					
					login = true;	// 完成首次登录过程
					LoginManager.callback(commonCallback, true, null);
				}
				else
				{
					commonCallback.setShowReason(getShowReason());
					LoginManager.callback(commonCallback, false, getShowReason());
				}
				
			}
		});
	}
	
	/**
	 * Resumes a session. When the response contains "isoffline", its inverse becomes connected and
	 * delegates are notified; otherwise connected is set without a notice. The relative is cached
	 * as the current user and the data load starts. A failure passes the display message as data.
	 */
	public void login(final CommonCallback commonCallback) 
	{
		logoff = false;
		BizProxy.login(new CommonCallback()
		{

			@Override
			public void callback(boolean result, Object data)
			{
				Alert.init();
				copy(commonCallback);
				if (result)
				{
					JSONObject jsonObject = (JSONObject)data;
					if(jsonObject.containsKey("isoffline"))
					{
						connected = !getBoolean(jsonObject, "isoffline");
						sendNetworkdChangedDelegate(connected);
					}
					else
					{
						connected = true;
					}
					
					RelativeCache relativeCache = (RelativeCache)
							CacheContainer.getInstance().update(jsonObject, CacheType.RELATIVE_CACHE);
					if(relativeCache != null)
					{
						FamilyRelativeManager.getInstance().setMe(relativeCache);
					}
					
					getAllData(new CommonCallback()
					{

						@Override
						public void callback(boolean result, Object data)
						{
							// Carries the load's result, failure code and message over to the
							// caller's callback.
							copy(commonCallback);
							LoginManager.callback(commonCallback, result, null);
							sendLoginDelegate(true);
						}
					});
					// Set after getAllData is started rather than in its callback, so it does not
					// depend on the load result.
					login = true;
				} 
				else
				{
					LoginManager.callback(commonCallback, false, getShowReason());
				}
			}
		});
	}
	
	/**
	 * Clears FamilyRelativeManager state and the server session. logoff stays true until the next
	 * login call, and hasLoginHistory and connected are not changed here.
	 */
	public void logoff()
	{
		UmengUtil.event("logoff");
		FamilyRelativeManager.getInstance().reset();
		BizProxy.logoff();
		login = false;
		logoff = true;
	}
	
	public boolean isLogoff()
	{
		return logoff;
	}
	
	/**
	 * On a background thread BizProxy is initialised on every call, but info is fetched and
	 * connection handlers are registered only while appInit is false. On a successful getInfo the
	 * biz session is logged off, FamilyRelativeManager is initialised, delegates are told and
	 * appInit is set last.
	 */
	public void appInit(final IBizInterface bizInterface)
	{
		ThreadDispatch.asyncBackground(new Runnable()
		{

			@Override
			public void run()
			{
				BizProxy.init(bizInterface);
				if(!appInit)
				{
					getInfo(new CommonCallback(){

						@Override
						public void callback(boolean result, Object data)
						{
							if(result)
							{
								BizProxy.logoff();
								FamilyRelativeManager.getInstance().init();
								sendAppInitDelegate();
								appInit = true;
							}
						}
						
					});
					
					// Registered whatever the getInfo result turns out to be.
					onEvent();
				}
			}
		});
	}
	
	public void appUnInit()
	{
		ThreadDispatch.asyncBackground(new Runnable()
		{

			@Override
			public void run()
			{
				// The flag is cleared before BizProxy.unInit runs, so isAppInit turns false first.
				appInit = false;
				BizProxy.unInit();
			}
		});
	}
	
	public static boolean isHasLoginHistory()
	{
		return hasLoginHistory;
	}
	
	public static int getRole()
	{
		return role;
	}

	public String getMobile()
	{
		return mobile;
	}
	
	public boolean isLogin()
	{
		return login;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public static boolean isAppInit()
	{
		return appInit;
	}
	
	private LoginManager()
	{
		super();
		
	}
	
	/**
	 * Devices are requested only after families succeed, and each step copies its failure code and
	 * message to the caller first. The Bluetooth location request goes out right after the family
	 * request starts and does not depend on its result.
	 */
	private void getAllData(final CommonCallback commonCallback)
	{
		FamilyRelativeManager.getInstance().getFamily(new CommonCallback()
		{

			@Override
			public void callback(boolean result, Object data)
			{
				copy(commonCallback);
				if (result)
				{
					FamilyRelativeManager.getInstance().getDevices(new CommonCallback()
					{

						@Override
						public void callback(boolean result, Object data)
						{
							copy(commonCallback);
							if (result)
							{
								LoginManager.callback(commonCallback, true, null);
							} 
							else
							{
								LoginManager.callback(commonCallback, false, getShowReason());
							}
						}
					});
				} 
				else
				{
					LoginManager.callback(commonCallback, false, getShowReason());
				}
			}
		});
		BizProxy.getAllBluetoothLocation();
	}
	
	/**
	 * Each live delegate is cast to LoginInterface, so every delegate registered with this manager
	 * must implement it or the cast throws ClassCastException.
	 */
	private void sendLoginDelegate(boolean success)
	{
		for(WeakReference<Object> d : getDelegate())
		{
			if( d != null && d.get() != null)
			{
				LoginInterface loginInterface = (LoginInterface) d.get();
				loginInterface.login(success);
			}
		}
	}
	
	private void sendNetworkdChangedDelegate(boolean connected)
	{
		for(WeakReference<Object> d : getDelegate())
		{
			if( d != null && d.get() != null)
			{
				LoginInterface loginInterface = (LoginInterface) d.get();
				loginInterface.networkStateChanged(connected);
			}
		}
	}
	
	private void sendAppInitDelegate()
	{
		for(WeakReference<Object> d : getDelegate())
		{
			if( d != null && d.get() != null)
			{
				LoginInterface loginInterface = (LoginInterface) d.get();
				loginInterface.appInitSuccess();
			}
		}
	}
	
	/**
	 * On disconnect, delegates hear false and then connected is cleared. On connect, offline
	 * messages are requested, delegates hear true, and then connected and login are set.
	 */
	private void onEvent()
	{
		BizProxy.onDisconnect(new CommonCallback()
		{

			@Override
			public void callback(boolean result, Object data)
			{
				// Delegates are notified before the field changes, so a listener calling
				// isConnected during the notice still sees the old value.
				sendNetworkdChangedDelegate(false);
				connected = false;
			}
		});
		BizProxy.onConnected(new CommonCallback()
		{

			@Override
			public void callback(boolean result, Object data)
			{
				getOfflineMsg();
				sendNetworkdChangedDelegate(true);
				connected = true;
				login = true;
			}
		});
	}

}
