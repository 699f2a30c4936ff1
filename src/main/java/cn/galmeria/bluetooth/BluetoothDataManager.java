/*
 * Keeps track of Bluetooth devices that were seen in scans and of devices that are connected, and
 * passes each change on to registered listeners. Scan results enter through the add methods into a
 * concurrent map, while connect and disconnect events use a separate map. The first add starts a
 * timer that sweeps the scan map and reports stale, unconnected entries as lost. Each event
 * reaches the listeners on a background dispatch, through a snapshot of the weakly held listener
 * list. Per-device values live in BluetoothDataCache objects taken from CacheContainer, so every
 * entry for the same key shares one cache.
 */
package cn.galmeria.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import cn.galmeria.cache.BluetoothScanInterval;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.thread.ThreadDispatch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothDataManager {

	
	/**
	 * Scanned devices keyed by device ID. The sweep in warning removes entries on the Bluetooth
	 * dispatch thread while other calls read and insert them.
	 */
	private Map<String, InnerBluetoothData> map = new ConcurrentHashMap<String, InnerBluetoothData>();
	/**
	 * Connected devices, keyed the same way as the scan map. While a key is present here,
	 * isOverRange never reports that device as lost.
	 */
	private Map<String, InnerBluetoothData> connectMap = new HashMap<String, InnerBluetoothData>();
	/**
	 * A reference whose listener has been collected stays in the list until removeDelegate prunes
	 * it. The send methods skip such references.
	 */
	private List<WeakReference<BluetoothDataManagerInterface>> delegate = new Vector<WeakReference<BluetoothDataManagerInterface>>();//使用弱引用来避免对delegate产生强引用
	
	/**
	 * Created lazily by getInstance. The constructor is private.
	 */
	private static BluetoothDataManager inst = null;
	/**
	 * Time of the previous click notification, compared against the next one to detect a double
	 * click.
	 */
	private Date lastClickDate = null;
	/**
	 * Assigned only while it is null, in the add methods, so after the first add no further
	 * schedule is created.
	 */
	private Timer scanTimer;
	
	private boolean updateToServer = false;
	
	public static BluetoothDataManager getInstance(){
		if(inst == null){
			inst =  new BluetoothDataManager();
		}
		return inst;
	}
	
	/**
	 * The listener is registered at once. Then, on the Bluetooth dispatch thread, it gets an add
	 * callback for each device currently in the scan map, so a listener registered late still
	 * learns about devices found earlier.
	 */
	public void addDelegate(final BluetoothDataManagerInterface bluetoothDataManagerInterface){
		delegate.add(new WeakReference<BluetoothDataManagerInterface>(bluetoothDataManagerInterface));
		ThreadDispatch.asyncBluetooth(new Runnable() {
			@Override
			public void run() {
				List<BluetoothDataCache> list = getAllScanDeviceCache();
				for(BluetoothDataCache device:list){
					InnerBluetoothData data = map.get(device.getKey());
					sendScandDelegate(bluetoothDataManagerInterface, data);
				}
			}
		});
	}
	/**
	 * Removal happens asynchronously. In the same pass it drops references whose listener was
	 * already collected, and it matches the given listener with equals.
	 */
	public void removeDelegate(final BluetoothDataManagerInterface bluetoothDataManagerInterface){
		ThreadDispatch.asyncBluetooth(new Runnable() {
			
			@Override
			public void run() {
				List<WeakReference<BluetoothDataManagerInterface>> del = new ArrayList<WeakReference<BluetoothDataManagerInterface>>();
				for(WeakReference<BluetoothDataManagerInterface> weakReference : delegate){
					if(weakReference == null || weakReference.get()== null){
						del.add(weakReference);
					}else{
						if(weakReference.get().equals(bluetoothDataManagerInterface)){
							del.add(weakReference);
						}
					}
				}
				delegate.removeAll(del);
			}
		});
	}
	
	/**
	 * The key comes from the scan record. For a known key, only the last-scan time and the RSSI
	 * are refreshed, and no callback is sent. A new key is stored and announced only if the cache
	 * check passes.
	 */
	public void add(BluetoothDevice device,int rssi,byte[] scanRecord){
		String key = getKeyFromDevice(scanRecord);
		LogWarpper.LogE("扫描到：" + key + "rssi:" + rssi);
		if(map.containsKey(key)){
			InnerBluetoothData data = map.get(key);
			data.updateDate();
			data.setRssi(rssi);
		}else{
			InnerBluetoothData data = new InnerBluetoothData(device, rssi, scanRecord);
			// In scan mode, the device is kept only when isOverAverageRSSI is false. A rejected
			// device is not stored, so its next scan builds a fresh entry and runs the check
			// again.
			if(data.getCache().isScanMode()){
				if(!data.getCache().isOverAverageRSSI()){//寻找距离配置时
					map.put(data.getKey(), data);
					sendScandDelegate(data);
				}
			}else{//提醒如果需要	
				map.put(data.getKey(), data);
				sendScandDelegate(data);
			}

		}
		// The first sweep runs after 1000 ms and then every 4000 ms. For example, with CHECK_STEP
		// at 5000, a device last scanned at t=0 passes the threshold after 5 s and is caught by a
		// later sweep.
		if(scanTimer == null){
			scanTimer = new Timer();
			scanTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					warning();
				}
			}, 1000, 4000);
		}
	}
	
	/**
	 * This variant is keyed directly by a MAC string. Entries created here hold no BluetoothDevice
	 * and no scan record.
	 */
	public void add(String mac,int rssi){
		if(map.containsKey(mac)){
			InnerBluetoothData data = map.get(mac);
			data.updateDate();
			data.setRssi(rssi);
		}else{
			InnerBluetoothData data = new InnerBluetoothData( mac, rssi);
			if(data.getCache().isScanMode()){
				if(!data.getCache().isOverAverageRSSI())//寻找距离配置时
				{
					map.put(data.getKey(), data);
					sendScandDelegate(data);
				}
			}else{//提醒如果需要	
				map.put(data.getKey(), data);
				sendScandDelegate(data);
			}

		}
		if(scanTimer == null){
			scanTimer = new Timer();
			scanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					warning();
				}
			}, 1000, 4000);
		}
	}
	
	/**
	 * Static, so it is shared across the class. It holds the last value passed to a2dp.
	 */
	private static boolean a2dpConnect = false;
	
	/**
	 * The state is stored first, then each live listener is notified on the background dispatch.
	 */
	public void a2dp(final boolean connect) {
		a2dpConnect = connect;
		LogWarpper.log("a2dp 播放 :" + connect);
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				for (WeakReference<BluetoothDataManagerInterface> weakReference : getDelegate()) {
					if (weakReference != null && weakReference.get() != null) {
						weakReference.get().a2dp(connect);
					}
				}
			}
		});
	}
	
	public boolean getA2dpState() {
		return a2dpConnect;
	}
	
	/**
	 * Maximum age in milliseconds of a device's last scan before the sweep reports it lost. It is
	 * static and is replaced in the constructor by setShortPeriod.
	 */
	private static int CHECK_STEP = 5000;
	
	/**
	 * Uses the normal scan interval as the loss threshold.
	 */
	public void setShortPeriod(){
		CHECK_STEP = BluetoothScanInterval.getScanIntervalNormal();
	}
	
	/**
	 * Uses the activity scan interval as the loss threshold.
	 */
	public void setLongPeiod(){
		CHECK_STEP = BluetoothScanInterval.getScanIntervalActivity();
	}
	
	
	/**
	 * The entry is added with RSSI 0 only when its key is absent, so a repeated connect sends no
	 * second callback. sendConnectedDelegate then overwrites the cached RSSI with -90.
	 */
	public  void addConnected(BluetoothDevice device,byte[] record){
		String key = getKeyFromDevice(record);
		if(!connectMap.containsKey(key)){
			InnerBluetoothData  innerBluetoothData =new InnerBluetoothData(device, 0, record);
			connectMap.put(key, innerBluetoothData);
			sendConnectedDelegate(innerBluetoothData);
		}
	}
	
	//移除断开连接的设备
	public void addDisconnected(BluetoothDevice device,byte[] record){
		// Listeners are notified before the entry is removed. Unknown keys are ignored.
		String key = getKeyFromDevice(record);
		if(connectMap.containsKey(key)){
			InnerBluetoothData  innerBluetoothData = connectMap.get(key);
			sendDisconnectedDelegate(innerBluetoothData);
			connectMap.remove(key);
		}
	}
	
	//移除断开连接的设备
	public void addDisconnected(String key){
		// Same as the BluetoothDevice variant, but the caller supplies the key directly.
		if(connectMap.containsKey(key)){
			InnerBluetoothData  innerBluetoothData = connectMap.get(key);
			sendDisconnectedDelegate(innerBluetoothData);
			connectMap.remove(key);
		}
	}
	
	public  void getNotifyFromClick(BluetoothDevice device,BluetoothGattCharacteristic characteristic){
	}
	
	/**
	 * A click is sent only when two calls arrive less than 800 ms apart. The timestamp is updated
	 * on every call, so with calls at 0, 500 and 1200 ms, both the second (500) and the third (700
	 * after 500) fire. The entry is looked up in the connected map.
	 */
	public  void getNotifyFromClick(String key,BluetoothGattCharacteristic characteristic){
		Date current = new Date();
		if(lastClickDate != null && (current.getTime()-lastClickDate.getTime()) <800){//双击
			LogWarpper.LogD("蓝牙设备上按钮双击了两次");
			InnerBluetoothData  innerBluetoothData = connectMap.get(key);
			sendClickDelegate(innerBluetoothData);
		}
		lastClickDate = current;
	}

	public void clear(){

	}

	public void clearScan(){

	}

	public boolean isUpdateToServer() {
		return updateToServer;
	}

	public void setUpdateToServer(boolean updateToServer) {
		this.updateToServer = updateToServer;
	}

	
	/**
	 * Builds a new list on each call. Entries created from a MAC string contribute a null device.
	 */
	public List<BluetoothDevice> getAllScanDevice(){
		Collection<InnerBluetoothData> values = map.values();
		List<BluetoothDevice> ret = new ArrayList<BluetoothDevice>();
		for(InnerBluetoothData innerBluetoothData : values){
			ret.add(innerBluetoothData.getDevice());
		}
		return ret;
	}
	public List<BluetoothDataCache> getAllScanDeviceCache(){
		Collection<InnerBluetoothData> values = map.values();
		List<BluetoothDataCache> ret = new ArrayList<BluetoothDataCache>();
		for(InnerBluetoothData innerBluetoothData : values){
			ret.add(innerBluetoothData.getCache());
		}
		return ret;
	}
	
	
	public List<BluetoothDevice> getConnectedDevice(){
		Collection<InnerBluetoothData> values = connectMap.values();
		List<BluetoothDevice> ret = new ArrayList<BluetoothDevice>();
		for(InnerBluetoothData innerBluetoothData : values){
			ret.add(innerBluetoothData.getDevice());
		}
		return ret;
	}

	

	/**
	 * Scanned entries come first, then connected ones. A key present in both maps appears twice.
	 */
	public List<BluetoothDataCache> getAllScanAndConnectedDevice(){
		List<BluetoothDataCache> ret = new ArrayList<BluetoothDataCache>();
		Collection<InnerBluetoothData> val = map.values();
		for(InnerBluetoothData innerBluetoothData : val){
			ret.add(innerBluetoothData.getCache());
		}
		for(InnerBluetoothData innerBluetoothData : connectMap.values()){
			ret.add(innerBluetoothData.getCache());
		}
		return ret;
	}
	
	
	/**
	 * The keys are copied before iterating, so removals do not disturb the loop. Each entry is
	 * fetched again and null-checked because it may already be gone. Removed entries are reported
	 * lost with their RSSI set to -1000.
	 */
	private void warning(){
        ThreadDispatch.asyncBluetooth(new Runnable() {
            @Override
            public void run() {
                if (!map.isEmpty()) {
                    int ms = calcCheckStep();
                    long currentData = System.currentTimeMillis();
                    List<String> keys = new ArrayList<String>();
                    keys.addAll(map.keySet());
                    for (String key : keys) {
                        InnerBluetoothData innerBluetoothData = map.get(key);
                        if (innerBluetoothData != null && innerBluetoothData.isOverRange(currentData, ms)) {
                            LogWarpper.LogE("设备丢失：" + innerBluetoothData.key);
                            map.remove(innerBluetoothData.getKey());
                            sendLostDelegate(innerBluetoothData);
                        }
                    }
                }
            }
        });
	}
	
	/**
	 * Reads the current threshold, which setShortPeriod and setLongPeiod can change between
	 * sweeps.
	 */
	private int calcCheckStep(){
    	return CHECK_STEP;
    }
	
	/**
	 * The device ID is parsed by AntiLostBluetoothManager4.getID from the raw scan record.
	 */
	private String getKeyFromDevice(byte[] record){
		return AntiLostBluetoothManager4.getID(record);
	}
	/**
	 * Pairs one scan or MAC sighting with the persistent cache for its key. setRssi and updateDate
	 * write through to that cache, and the cache is what listeners receive.
	 */
	private class InnerBluetoothData{
		private String key;
		private BluetoothDevice device;
		private int rssi;
		private byte[] scanRecord;
		private BluetoothDataCache cache;
		
		public InnerBluetoothData(BluetoothDevice device,int rssi,byte[] scanRecord){
			this.key = getKeyFromDevice(scanRecord);
			this.device = device;
			this.rssi = rssi;
			this.scanRecord = scanRecord;
			// Reuses the cache stored for this key, or creates and registers one, so values
			// persist when a device is lost and later found again. The name is set only while it
			// is still empty.
			this.cache = (BluetoothDataCache)CacheContainer.getInstance().getCache(key, CacheContainer.CacheType.BLUETOOTH_CACHE);
			if(cache == null){
				cache = new BluetoothDataCache(key, CacheContainer.CacheType.BLUETOOTH_CACHE);
				CacheContainer.getInstance().put(cache);
			}
			if(cache.getName() == null){
				cache.setName(device.getName());
			}
			cache.setRssi(rssi);
			cache.updateLastScanTime();
		}
		/**
		 * Used for MAC-only sightings, so the device and the scan record stay null.
		 */
		public InnerBluetoothData(String mac ,int rssi){
			this.key=mac;
			this.rssi=rssi;
			this.cache = (BluetoothDataCache)CacheContainer.getInstance().getCache(key, CacheContainer.CacheType.BLUETOOTH_CACHE);
			if(cache == null){
				cache = new BluetoothDataCache(key, CacheContainer.CacheType.BLUETOOTH_CACHE);
				CacheContainer.getInstance().put(cache);
			}
			// 只有MAC地址时没有设备对象可取名称
			if(cache.getName() == null && device != null){
				cache.setName(device.getName());
			}
			cache.setRssi(rssi);
			cache.updateLastScanTime();
		}
		/**
		 * Returns true only for unconnected devices whose last scan is older than ms. For example,
		 * with the last scan at 10000, date 16000 and ms 5000, the gap of 6000 exceeds 5000, so
		 * the result is true. A gap of exactly 5000 returns false.
		 */
		public boolean isOverRange(long date ,int ms){
			if(!connectMap.containsKey(key) && (date - cache.getLastScanTime()) > ms){
				LogWarpper.LogI("设备丢失：" + key);
				return true;
			}
			return false;
		}
		public String getDeviceNameByMyself(){
			return cache.getDeviceID();
		}
		public void setDeviceNameByMyself(String deviceID){
			cache.setDeviceID(deviceID);
		}
		public BluetoothDataCache getCache(){
			return cache;
		}
		public String getKey(){
			return key;
		}
		public BluetoothDevice getDevice() {
			return device;
		}
		public int getRssi() {
			return rssi;
		}
		public void setRssi(int rssi){
			this.rssi = rssi;
			this.cache.setRssi(rssi);
		}
		public float getRSSITotal(){
			return cache.getRssiTotal();
		}


		public byte[] getScanRecord() {
			return scanRecord;
		}
		public long getLastUpdate(){
			return cache.getLastScanTime();
		}

		public void updateDate(){
			cache.updateLastScanTime();
		}
		
	}



	/**
	 * The RSSI is set to -90 before dispatch. Like every sender, it iterates a snapshot from
	 * getDelegate on the background dispatch, so listeners run after this method returns.
	 */
	private synchronized void sendConnectedDelegate(final InnerBluetoothData innerBluetoothData){
		innerBluetoothData.getCache().setRssi(-90);
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				for(WeakReference<BluetoothDataManagerInterface> weakReference : getDelegate()){
					if(weakReference != null && weakReference.get() != null){
						weakReference.get().connected(innerBluetoothData.getCache());
					}
				}
			}
		});
	}
	private synchronized void sendReadCharDelegate(final InnerBluetoothData innerBluetoothData){
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {

				for(WeakReference<BluetoothDataManagerInterface> weakReference : getDelegate()){
					if(weakReference != null && weakReference.get() != null){
						weakReference.get().readCharacteristic(innerBluetoothData.getCache());
					}
				}

			}
		});
	}
	/**
	 * Notifies a single given listener instead of the whole list.
	 */
	private synchronized void sendConnectedDelegate(final BluetoothDataManagerInterface delegate ,final InnerBluetoothData innerBluetoothData){
		innerBluetoothData.getCache().setRssi(-90);
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				delegate.connected(innerBluetoothData.getCache());
			}
		});
	}
	private synchronized void sendServiceDiscoveredDelegate(final InnerBluetoothData innerBluetoothData){
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				for(WeakReference<BluetoothDataManagerInterface> weakReference : getDelegate()){
					if(weakReference != null && weakReference.get() != null){
						weakReference.get().serviceDiscovered(innerBluetoothData.getCache());
					}
				}
			}
		});
	}
	/**
	 * A disconnect marks the cached RSSI as -1000 before listeners are told.
	 */
	private synchronized void sendDisconnectedDelegate(final InnerBluetoothData innerBluetoothData){
		innerBluetoothData.getCache().setRssi(-1000);
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				for(WeakReference<BluetoothDataManagerInterface> weakReference : getDelegate()){
					if(weakReference != null && weakReference.get() != null){
						weakReference.get().disconnected(innerBluetoothData.getCache());
					}
				}
			}
		});
	}

	/**
	 * Null entries or entries without a cache are dropped without notifying anyone.
	 */
	private synchronized void sendScandDelegate(final InnerBluetoothData innerBluetoothData){
		if(innerBluetoothData == null || innerBluetoothData.getCache() == null){
			return;
		}
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				for(WeakReference<BluetoothDataManagerInterface> weakReference : getDelegate()){
					 if (weakReference != null && weakReference.get() != null) {
						 weakReference.get().add(innerBluetoothData.getCache());
					}
				}
			}
		});
	}
	
	/**
	 * Used by addDelegate to replay known devices to one new listener.
	 */
	private synchronized void sendScandDelegate(final BluetoothDataManagerInterface delegate ,final InnerBluetoothData innerBluetoothData){
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				delegate.add(innerBluetoothData.getCache());
			}
		});
	}
	/**
	 * The lost device's cached RSSI becomes -1000, the same value used on disconnect.
	 */
	private synchronized void sendLostDelegate(final InnerBluetoothData innerBluetoothData){
		innerBluetoothData.getCache().setRssi(-1000);
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				for(WeakReference<BluetoothDataManagerInterface> weakReference : getDelegate()){
					if(weakReference != null && weakReference.get() != null){
						weakReference.get().lost(innerBluetoothData.getCache());
					}
				}
			}
		});
	}

	private synchronized void sendClickDelegate(final InnerBluetoothData innerBluetoothData){
		ThreadDispatch.asyncBackground(new Runnable() {
			@Override
			public void run() {
				for(WeakReference<BluetoothDataManagerInterface> weakReference : getDelegate()){
					if(weakReference != null && weakReference.get() != null){
						weakReference.get().deviceClick(innerBluetoothData.getCache());
					}
				}
			}
		});
	}
	/**
	 * The list is copied under the lock, so listeners added or removed during a dispatch do not
	 * affect the iteration in progress.
	 */
	private synchronized List<WeakReference<BluetoothDataManagerInterface>> getDelegate(){
		List<WeakReference<BluetoothDataManagerInterface>> ret = new Vector<WeakReference<BluetoothDataManagerInterface>>();
		ret.addAll(delegate);
		return ret;

	}




	

	/**
	 * Sets CHECK_STEP to the normal scan interval, replacing its initial value.
	 */
	private BluetoothDataManager(){
		setShortPeriod();
	}

	
}
