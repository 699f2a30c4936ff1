/*
 * Plays alarm tones, manages the list of selectable alerts and records short voice clips, all
 * through one lazily created shared instance. A looping alarm sample runs on a SoundPool through
 * play, stop and the voice switch. Chosen alert files, raw resources and recordings run on one
 * MediaPlayer that is reset for each use. Both paths share the isPlayer flag. Alert names and the
 * global and per-device choices are kept in memory, seeded in the constructor from built-in
 * entries and server replies, and changes are pushed through BizProxy.
 */
package cn.galmeria.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;

import cn.galmeria.antilost.R;
import cn.galmeria.antilost.SoundModel;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.Manager;
import cn.galmeria.manager.biz.BizProxy;
import cn.galmeria.ui.UIApplication;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SoundUtil implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
	
	/**
	 * Created on first getInstance call; the check is not guarded, so the first call should come
	 * from one thread.
	 */
	private static SoundUtil inst = null;
	
	public static SoundUtil getInstance() {
		if (inst == null) {
			inst = new SoundUtil();
		}
		return inst;
	}
	
	private SoundPool soundPool = null;
	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	/**
	 * Set by the SoundPool load listener; until then play defers the start to that listener.
	 */
	private boolean loadComplete = false;
	private boolean isPlayer = false;
	private int streamID;
	
	private boolean voice_switch_on = true;
	/**
	 * True only while setVoiceSwitchOn turns the sound back on, letting play restart even though
	 * isPlayer is still true.
	 */
	private boolean fromOffToOn = false;
	private String currentAlert = "默认";
	
	private List<SoundModel> alerts = new ArrayList<SoundModel>();
	/**
	 * Device id to alert name, filled from the server's "value" object and by
	 * setCurrentAlertForDevice.
	 */
	private Map<String, String> deviceAlert = new HashMap<String, String>();
	
	private String recordPath;
	
	private CommonCallback commonCallback;
	
	/**
	 * Returns false without changes when the name already exists; otherwise adds the entry locally
	 * first and then sends it to the server, whose result is not checked.
	 */
	public boolean addAlert(String name, String file) {
		for (SoundModel sm: alerts) {
			if (sm.getName().equals(name)) {
				return false;
			}
		}
		SoundModel sm = new SoundModel(name, file);
		alerts.add(sm);
		
		BizProxy.addAlert(name, file, new CommonCallback() {

			@Override
			public void callback(boolean isSuccess, Object arg)  {
				super.callback(isSuccess, arg);
			}
			
		});
		
		return true;
	}
	
	public List<SoundModel> getAlerts() {
		return this.alerts;
	}
	
	public SoundModel getAlertByName(String name) {
		for (SoundModel sm: alerts) {
			if (sm.getName().equals(name)) {
				return sm;
			}
		}
		return null;
	}
	
	/**
	 * Only entries whose isSystem() is false can be removed; a missing or system name does nothing
	 * and sends nothing to the server.
	 */
	public void deleteAlert(String name) {
		SoundModel toDel = null;
		for (SoundModel sm: alerts) {
			if (sm.getName().equals(name) && !sm.isSystem()) {
				toDel = sm;
				break;
			}
		}
		if (toDel != null) {
			alerts.remove(toDel);
			BizProxy.removeAlert(name, new CommonCallback() {

				@Override
				public void callback(boolean isSuccess, Object arg)  {
					super.callback(isSuccess, arg);
				}
				
			});
			
		}
	}
	
	public void playAlert(String file) {
		if (file == null) {
			return;
		}
		// A string with a slash that names an existing file is played from disk; any other string
		// must be a raw resource id in digits, and anything that fails to parse is only logged.
		if (file.contains("/") && new File(file).exists()) {
			play(file);
		}
		else {
			if (file != null) {
				try {
					int id = Integer.parseInt(file);
					Uri uri = getUri(id);
					play(uri);
				} catch (Exception e) {
					LogWarpper.LogE(e);
				}
			}			
		}
	}
	
	public void stopAlert() {
		stopPlay();
	}
	
	public void play() {
		// Skips when already playing unless the voice switch has just gone from off to on.
		if(!isPlayer || fromOffToOn){
			isPlayer = true;
			if(voice_switch_on){
				if(loadComplete){
					// Plays sample 1, the only sample loaded in the constructor, at full volume on
					// both channels, priority 0, looping 100 more times at normal rate.
					streamID = soundPool.play(1, 1, 1, 0, 100, 1);
				}else{
					// Replaces the constructor's listener so the loop starts once loading
					// finishes.
					soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
							loadComplete = true;
							streamID = soundPool.play(1, 1, 1, 0, 100, 1);
						}
					});
				}				
			}
		}
	}
	
	public void stop(){
		// Uses the last stream id from play; isPlayer is cleared even if nothing was playing.
		soundPool.pause(streamID);
		soundPool.stop(streamID);
		isPlayer = false;
	}
	
	public boolean isPlayer(){
		return isPlayer;
	}
	
	public void setVoiceSwitchOn(boolean on){
		// Example: off to on while isPlayer is true sets fromOffToOn, so play restarts the loop,
		// and the flag is cleared again right after.
		if(on && !voice_switch_on){
			fromOffToOn = true;
		}else{
			fromOffToOn = false;
		}
		voice_switch_on = on;	
		if(!on){
    		stop();
    	}else{
    		if(isPlayer){
    			play();
    		}
    		fromOffToOn = false;
    	}
	}
	
	public boolean getVoiceSwitchOn(){
		return voice_switch_on;
	}
	
	private SoundUtil() {
        // 初始化SoundPool
        soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 5);
        soundPool.load(UIApplication.getContext(), R.raw.alert1, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loadComplete = true;
			}
		});
        
        //load alerts
        SoundModel sm1 = new SoundModel("默认", R.raw.default_);
        alerts.add(sm1);
        
        SoundModel sm2 = new SoundModel("小手鼓", R.raw.drum);
        alerts.add(sm2);
        
        SoundModel sm3 = new SoundModel("警报", R.raw.alert1);
        alerts.add(sm3);
        
        BizProxy.getAlerts(new CommonCallback() {
			
			@Override
			public void callback(boolean isSuccess, Object arg)  {
				if (isSuccess) {
					JSONObject json = (JSONObject) arg;
					// The reply's "value" object maps alert name to URL; each pair becomes one
					// more entry in alerts.
					JSONObject returnValue = json.getJSONObject("value");
					if (returnValue != null) {
						Set<String> keys = returnValue.keySet();
						for (String key: keys) {
							String url = returnValue.getString(key);
							SoundModel sm = new SoundModel(key, url);
							alerts.add(sm);
						}
					}
				}
			}
		});
        
        BizProxy.getCurrentAlert(new CommonCallback() {
        	
        	@Override
			public void callback(boolean isSuccess, Object arg)  {
				if (isSuccess) {
					JSONObject json = (JSONObject) arg;
					JSONObject returnValue = json.getJSONObject("value");
					if (returnValue != null) {
						// The "global" key sets the default alert; every other key is a device id
						// with its own alert.
						String curAlert = Manager.getString(returnValue, "global");
						if (curAlert != null) {
							currentAlert = curAlert;
						}
						Set<String> keys = returnValue.keySet();
						for (String key: keys) {
							if (!"global".equals(key)) {
								String alert = returnValue.getString(key);
								deviceAlert.put(key, alert);
							}
						}
					}
				}
			}
		});
        
        if (mediaPlayer == null) {
    		mediaPlayer = new MediaPlayer();
    		mediaPlayer.setOnCompletionListener(this);
    		mediaPlayer.setOnErrorListener(this);
    	}
        
    }
	
	public void startRecord() {
		
		
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		}
		
		// Reset brings a reused recorder back to idle so the source, file and format can be set
		// again.
		mediaRecorder.reset();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// The path is kept so stopRecord and cancalRecord can return or delete the file.
		recordPath = FileUtil.createVoiceFile();
		mediaRecorder.setOutputFile(recordPath);
		// Output format must be set before the encoder, giving a 3GP file with AMR narrow-band
		// audio.
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			LogWarpper.LogE(e.toString());
		}
	}
	
	public String stopRecord() {
		String path = null;
		if (mediaRecorder != null) {
			// stop throws when nothing was recorded, e.g. after a failed start or a second stop.
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				LogWarpper.LogE(e.toString());
			}
			mediaRecorder.reset();
			// The path is returned even when stop failed.
			path = recordPath;
		}
		return path;
	}
	
	public void cancalRecord() {
		// Stops and resets the recorder, then deletes the file it was writing, if one exists.
		String recordPath = this.stopRecord();
		if (recordPath != null) {
			File file = new File(recordPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	public void play(String path) {
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnErrorListener(this);
				}
				try {
					// Reset clears any earlier source on the shared player, so a new call cuts off
					// whatever it was playing.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(path);
					mediaPlayer.prepare();
					mediaPlayer.start();
					isPlayer = true;
				} catch (Exception e) {
					LogWarpper.LogE(e.toString());
				}
			}
		}
	}
	
	public void play(Uri uri) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(UIApplication.getContext(), uri);
			mediaPlayer.prepare();
			mediaPlayer.start();
			isPlayer = true;
		} catch (Exception e) {
			LogWarpper.LogE(e.toString());
		}
	}
	
	public void stopPlay() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
		} catch (Exception e) {
			//ignore
		}
		isPlayer = false;
	}
	
	public int getDuration (String path) {
		int duration = 0;
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnErrorListener(this);
				}
				try {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(path);
					mediaPlayer.prepare();
					// Milliseconds are truncated to whole seconds, e.g. 2500 ms gives 2; a missing
					// file or a failed prepare gives 0. This also resets the shared player,
					// stopping any playback.
					duration = mediaPlayer.getDuration() / 1000;
				} catch (Exception e) {
					LogWarpper.LogE(e.toString());
				}
			}
		}
		return duration;
	}

	private Uri getUri(int id){
		// Builds an android.resource URI from the package name and numeric id for
		// MediaPlayer.setDataSource.
		return Uri.parse("android.resource://"
				+ UIApplication.getContext().getPackageName() + "/" + id);
	}

	public String getCurrentAlert() {
		return this.currentAlert;
	}
	
	public String getCurrentAlert(String mac) {
		// Returns null for a device with no alert of its own.
		return deviceAlert.get(mac);
	}

	public void setCurrentAlert(String alert) {
		// Only a changed name is sent; the null device id marks the global setting.
		if (!this.currentAlert.equals(alert)) {
			this.currentAlert = alert;
			BizProxy.setCurrentAlert(null, alert, null);
		}
	}
	
	/**
	 * A null alert drops the device's own choice, and the null is still sent to the server.
	 */
	public void setCurrentAlertForDevice(String deviceid, String alert) {
		if (alert != null) {
			deviceAlert.put(deviceid, alert);
		}
		else {
			deviceAlert.remove(deviceid);
		}
		BizProxy.setCurrentAlert(deviceid, alert, null);
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Runs after every playback ends, so the player is released each time. After onError the
		// player is already released, and stop throws.
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			LogWarpper.LogE(e.toString());
		}
		mediaPlayer.release();
		// a released player cannot be reused; let the next play create a new one
		if (this.mediaPlayer == mediaPlayer) {
			this.mediaPlayer = null;
		}
		isPlayer = false;
		
		Alert.onCompletion();
		if (commonCallback != null) {
			commonCallback.callback(true, null);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		isPlayer = false;
		// stop is refused in the error state; release is allowed in every state.
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			LogWarpper.LogE(e.toString());
		}
		mediaPlayer.release();
		if (this.mediaPlayer == mediaPlayer) {
			this.mediaPlayer = null;
		}
		// Returning false makes MediaPlayer call the completion listener as well, so onCompletion
		// runs after each error.
		return false;
	}

}
