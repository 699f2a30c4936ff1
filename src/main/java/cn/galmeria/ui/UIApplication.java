/*
 * Sets up process-wide state for the app. The constructor and onCreate fill static fields, so
 * other code can reach the instance, the application context, the resources and a lazily built
 * inflater, and the instance becomes the default handler for uncaught exceptions. In the main
 * process, onCreate binds the business service, whose connection hands the binder to LoginManager.
 * It also registers receivers that pass service broadcasts and network changes to BizProxy, and
 * screen and Bluetooth changes to BaseActivity and the Bluetooth manager, then sets up the image
 * cache. close() unregisters those receivers, so it must follow a main-process onCreate.
 */
package cn.galmeria.ui;

import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import cn.galmeria.bizservice.IBizInterface;
import cn.galmeria.bizservice.TXFLService;
import cn.galmeria.bluetooth.AntiLostBluetoothManager3;
import cn.galmeria.cache.ResourceCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.LoginManager;
import cn.galmeria.manager.Manager;
import cn.galmeria.manager.biz.BizProxy;
import cn.galmeria.util.BaseActivity;
import cn.galmeria.util.FileUtil;
import cn.galmeria.util.Util;

import com.umeng.analytics.MobclickAgent;

public class UIApplication extends Application implements Thread.UncaughtExceptionHandler{
	private static Context context;
	private static LayoutInflater layoutInflater;
	private static UIApplication inst = null;
    private static Resources mainResources;
	/**
	 * Android calls these on the main thread. On connect the raw binder is wrapped into
	 * IBizInterface and LoginManager is initialised with it. A disconnect, which comes when the
	 * service's process ends, undoes that init, and a later reconnect runs appInit again with the
	 * new binder.
	 */
	private ServiceConnection bizService = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogWarpper.log("绑定biz disconnected");
			LoginManager.getInstance().appUnInit();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogWarpper.log("绑定biz connected");
			IBizInterface biz = IBizInterface.Stub.asInterface(service);
			LoginManager.getInstance().appInit(biz);
		}
	};
	
    /*
     * 监听网络状态
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {  
            	ConnectivityManager connectivityManager = (ConnectivityManager)UIApplication.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        		// No active network, or one that is not available, reports DISCONNECTED. Wi-Fi
        		// reports WIFI_STATE and mobile reports MOBILE_STATE. Any other network type leaves the
        		// last reported state unchanged.
        		if(activeNetInfo == null || !activeNetInfo.isAvailable()){
        			LogWarpper.LogW("网络不可用");
        			BizProxy.setConnectState(BizProxy.DISCONNECTED);
        		}else{
        			int type = activeNetInfo.getType();
        			if(type == ConnectivityManager.TYPE_WIFI){
        				LogWarpper.LogW("wifi 可用");
            			BizProxy.setConnectState(BizProxy.WIFI_STATE);
        			}else if(type == ConnectivityManager.TYPE_MOBILE){
        				LogWarpper.LogW("手机网络可用");
            			BizProxy.setConnectState(BizProxy.MOBILE_STATE);
        			}
        		}
            }
        }
    };
    
    /*
     * service 回调
     */
	private BroadcastReceiver bizReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
            	// The constant sits on the left of equals, so any other action is skipped. The
            	// JSON extra is null when the sender left it out, and it is passed to BizProxy as
            	// is.
            	if("cn.galmeria.bizservice.action_notify_from_biz".equals(intent.getAction())){
            		String json = intent.getStringExtra("cn.galmeria.bizservice.extra_get_biz_data");
            		BizProxy.callback(json);  
            	}
            }
		}
	};
	
    /*
     * 监听屏幕  蓝牙状态
     */
	private int bluetoothLastState = -1;//上次蓝牙状态
	private long bluetoothLastNotifyTime;
    private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
     
     @Override
     public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
    	  LogWarpper.LogI("屏幕变亮");
    	  BaseActivity.screenOn(true);
      } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
    	  LogWarpper.LogI("屏幕变暗");
	      if(isScreenLocked()){
	    	  LogWarpper.LogI("锁屏");
	      }
    	  BaseActivity.screenOn(false);
      } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
        LogWarpper.LogI("锁屏");
        BaseActivity.screenOn(true);
      } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())){
    	  int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
    	  long nowTime = System.currentTimeMillis();
    	  //只处理间隔10s的同一状态，解决重复上报问题  
    	  if(bluetoothLastState == state && (nowTime - bluetoothLastNotifyTime)< 10000){
    		  return;
    	  }else{
    		  bluetoothLastNotifyTime = nowTime;
    		  bluetoothLastState = state;
    	  }
    	  switch(state){
    	  case BluetoothAdapter.STATE_ON:
    		  LogWarpper.LogI("蓝牙开启");
    		  AntiLostBluetoothManager3.getInstance().timerStart();
    		  break;
    	  case BluetoothAdapter.STATE_OFF:
    		  LogWarpper.LogI("蓝牙关闭");
    		  ToastUtil.show("你的蓝牙已经被关闭，请在系统中开启", Toast.LENGTH_LONG);
    		  AntiLostBluetoothManager3.getInstance().enable(true);
    		  break;
    	  // STATE_TURNING_OFF arrives before STATE_OFF, so the manager is stopped while the
    	  // adapter is still shutting down, and STATE_OFF then only notifies the user and calls
    	  // enable(true).
    	  case BluetoothAdapter.STATE_TURNING_OFF:{
    		  AntiLostBluetoothManager3.getInstance().stop();
    		  LogWarpper.LogI("蓝牙正在关闭");
    		  break;
    	  }
    	   
    	  case BluetoothAdapter.STATE_TURNING_ON:
    		  LogWarpper.LogI("蓝牙正在开启");
    		  break;
    	  }

      }
     }
    };
    /**
     * inst is set here, so getInstance works even before onCreate, while getContext and
     * getMainResources stay null until onCreate runs.
     */
    public UIApplication() {
        super();
        inst = UIApplication.this;
	}

	@Override
    public void onCreate(){
        super.onCreate();
        context = this.getApplicationContext();
        mainResources = this.getResources();
        // The previous default handler is not kept, so uncaught exceptions on any thread of this
        // process reach only uncaughtException below.
        Thread.setDefaultUncaughtExceptionHandler(this);
    	LogWarpper.log("启动 application");
		// Only the main process binds the service, registers receivers and builds the image cache.
		// Any other process of the app gets just the static fields, the crash handler and the log
		// level.
		if(Manager.isMainProcess(this)){
	    	Manager.clear();
	    	/* 绑定biz服务 */
			bindBizService();
			/* 接收service回调到主进程的广播 */
			IntentFilter bizFilter = new IntentFilter();
			bizFilter.addAction("cn.galmeria.bizservice.action_notify_from_biz");
			// From API 33 the receiver is registered as not exported, so broadcasts from other
			// apps are not delivered to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				this.registerReceiver(this.bizReceiver, bizFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				this.registerReceiver(this.bizReceiver, bizFilter);
			}
			/* 监听网络状态 */
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			this.registerReceiver(this.networkReceiver, intentFilter);
			/* 监听屏幕，蓝牙 */
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
			this.registerReceiver(this.systemReceiver, filter);
			/* 初始化图片缓存 */
			ResourceCache.initResourceCache(FileUtil.getImageDirectory());
		}

        // Release builds raise LogWarpper.level to Log.WARN. Debug builds leave the level as it
        // was.
        if(!Util.isInDebug()){
			LogWarpper.LogI("release 模式");
			LogWarpper.level = Log.WARN;
		}else{
			LogWarpper.LogI("debug 模式");
		}
	}
	/**
	 * Stops the service first and then binds with BIND_AUTO_CREATE, which creates it again if it
	 * is not running. The result arrives later through the bizService callbacks.
	 */
	public void bindBizService(){
		Intent biz = new Intent(this, TXFLService.class);
		this.stopService(biz);
    	this.bindService(biz, bizService, Context.BIND_AUTO_CREATE);
	}
	public static Resources getMainResources(){
	    return mainResources;
	}
    public static Context getContext() {
        return context;
    }
    /**
     * Built once from the application context and cached. It returns null if called before
     * onCreate has set the context.
     */
    public static LayoutInflater getLayoutInflater(){
    	if(context == null) return null;
        if(layoutInflater == null)
        {
        	layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    	return layoutInflater;
    }

    /**
     * Each stack frame is logged with the thread name in front. The throwable is sent to the
     * analytics agent, and BaseActivity.quitapp() is called last.
     */
    @Override 
    public void uncaughtException(Thread thread, Throwable throwable) {
    	StackTraceElement[] stack = throwable.getStackTrace();
		for(int i=0;i<stack.length;i++){
			LogWarpper.LogE(thread.toString() + stack[i]);
		}
		MobclickAgent.reportError(context, throwable);
    	BaseActivity.quitapp();
    }
    /* 判断屏幕锁 */
    public boolean isScreenLocked() {  
	    android.app.KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	    return mKeyguardManager.inKeyguardRestrictedInputMode();   
	}
    /**
     * unregisterReceiver throws if a receiver is not registered. This holds in non-main processes,
     * and after an earlier close.
     */
    public void close() {
    	this.unregisterReceiver(this.bizReceiver);
    	this.unregisterReceiver(this.networkReceiver);
    	this.unregisterReceiver(this.systemReceiver);
    }
    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        LogWarpper.log("内存不足, level" + level);
        // Only levels above TRIM_MEMORY_BACKGROUND clear the image cache, such as
        // TRIM_MEMORY_MODERATE and TRIM_MEMORY_COMPLETE. Running-state levels and BACKGROUND
        // itself keep it.
        if(level > android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND){
        	ResourceCache.clear();
        }
    }
    public static UIApplication getInstance()
    {
        return inst;
    }

}
