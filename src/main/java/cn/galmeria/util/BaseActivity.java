/*
 * Base activity for the app: each instance registers a weak reference in a shared static list and
 * becomes the "current" activity, which the static helpers (loading dialog, notifications, alert
 * and find-device dialogs, calls, pushActivity) use as their host. Lifecycle hooks report to the
 * analytics agent and detect when the whole app goes to the background or returns, forwarding the
 * change to Manager.appEnterBackground through the shared isBackground flag. Static open* flags
 * make an external album, camera, crop or contact picker count as foreground. Image picking runs
 * openSelectImageWindow, then openAlbum or openCamera, then cropImage, and ends in the
 * cropImageResult hook that subclasses override.
 */
package cn.galmeria.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.galmeria.antilost.NotifyMeFindDevice;
import cn.galmeria.antilost.R;
import cn.galmeria.bluetooth.AntiLostBluetoothManager3;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.ResourceCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.Manager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.PopupSelectImageActivity;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.ui.UIApplication;
import cn.galmeria.ui.UINavigation;
import cn.galmeria.ui.UINavigationInterface;
import cn.galmeria.ui.loading.LoadingDialog;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity implements UINavigationInterface {

	protected UINavigation navigation = null;
	/**
	 * True from onResume until the next onPause of this instance.
	 */
	protected boolean isShowActivity = false;//是否在显示本Activity
	/**
	 * Set in onCreate and again in onResume, so it points at the activity created or resumed most
	 * recently; finish does not clear it. The weak reference lets the activity be collected, so
	 * get() can return null.
	 */
	private static WeakReference<BaseActivity> currentActivity = null;
	private static InputMethodManager imm = null;
	private static NotificationManager notificationManager;
	/**
	 * Incremented for each notification, so every one gets its own id and none replaces an earlier
	 * one.
	 */
	private static int localID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the new activity before anything else, so static helpers can host dialogs on
		// it even before its first onResume.
		currentActivity = new WeakReference<BaseActivity>(this);
		activityList.add(currentActivity);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating without a parent lets the root view be set directly and then given the shared
		// blurred background.
		View view = getLayoutInflater().inflate(layoutResID, null);
		if (null != view) {
			super.setContentView(view);
			// 背景设置为模糊背景
			view.setBackground(ResourceCache.getBlurBackground());
		} else {
			super.setContentView(layoutResID);
		}
	}

	/**
	 * Uses the plain inflation path, so the layout keeps its own background instead of the blur.
	 */
	public void setContentViewOri(int layoutResID) {
		super.setContentView(layoutResID);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The input method service is looked up once and cached for all activities.
		if (null == imm) {
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		}
		View view = getCurrentFocus();
		if (null != view) {
			// Any touch that reaches the activity, not consumed by a child view, hides the soft
			// keyboard of the focused view.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void finish() {
		finish(true);
	}
	
	public void finish(boolean anim) {
		// Removes this activity's entry from activityList; if no entry matches, del stays null and
		// the list is not changed.
		super.finish();
		
		if (!activityList.isEmpty()) {
			WeakReference<BaseActivity> del = null;
			for (WeakReference<BaseActivity> activity: activityList) {
				if (null != activity) {
					if (this.equals(activity.get())) {
						del = activity;
						break;
					}
				}
			}
			activityList.remove(del);
			assert(null == currentActivity);
		}
		// Releases whatever CacheContainer holds bound to this activity.
		CacheContainer.getInstance().unbind(this);
		if (anim) {
			// The exit transition is set right after finishing so it applies to this close.
			pop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-pointing here means that after returning to an earlier activity, static helpers
		// target the one now visible.
		currentActivity = new WeakReference<BaseActivity>(this);
		MobclickAgent.onResume(this);
		// isBackground is set by onStop or screenOn; the first resume after that reports that the
		// app is in the foreground again.
		if (isBackground) {
			isBackground = !isBackground;
			LogWarpper.LogW("程序进入前台");
			Manager.appEnterBackground(false);
		}
		isShowActivity = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		isShowActivity = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Checks the whole process, not this activity, so moving between the app's own activities
		// does not report background, and an open picker counts as foreground through the open*
		// flags.
		if (!isAppOnForeground()) {
			LogWarpper.LogW("程序进入后台");
			isBackground = true;
			Manager.appEnterBackground(true);
		}
	}
	
	/**
	 * Must run after setContentView, because the bar is found in the view tree; the setters below
	 * do nothing while navigation is null.
	 */
	protected void setNavigation(int res) {
		navigation = (UINavigation) findViewById(res);
		navigation.setListener(this);
	}

	protected void setRightButtonText(String text) {
		if (navigation != null) {
			navigation.setRightButtonText(text);
		}
	}

	protected void setRightButtonText(int text) {
		if (navigation != null) {
			navigation.setRightButtonText(getString(text));
		}
	}
	
	protected void setRightButtonImage(int res) {
		if (navigation != null) {
			navigation.setRightButtonImage(res);
		} 
	}

	protected void setNavTitle(String text) {
		if (navigation != null) {
			navigation.setTitle(text);
		}
	}

	protected void setTitleByResource(int res) {
		if (navigation != null) {
			navigation.setTitle(getString(res));
		}
	}

	protected void setLeftButtonImage(int res) {
		if (navigation != null) {
			navigation.setLeftButtonImage(res);
		}
	}

	protected void setLeftVisible(boolean visible) {
		if (navigation != null) {
			navigation.setLeftVisible(visible);
		}
	}
	
	protected void setRightVisible(boolean visible) {
		if (navigation != null) {
			navigation.setRightVisible(visible);
		}
	}

	public Intent createIntent(Class cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		return intent;
	}

	/**
	 * Copies each map entry as a string extra, starts the target and applies the slide-in
	 * transition.
	 */
	public void push(Class cls, Map<String, String> data) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		if (null != data) {
			Set<String> keys = data.keySet();
			for (String k : keys) {
				intent.putExtra(k, data.get(k));
			}
		}
		startActivity(intent);
		push();
	}
	
	public static void pushActivity(Class cls, Map<String, String> data) {
		pushActivity(cls, data, false);
	}
	
	/**
	 * Does nothing if there is no current activity or it already has class cls. Unless repeat is
	 * true, it also returns when any live entry in activityList has that class: with the list
	 * Main, Detail, Settings, pushActivity(Detail.class) starts nothing, while repeat true opens a
	 * second Detail.
	 */
	public static void pushActivity(Class cls, Map<String, String> data, boolean repeat) {
		if (null != currentActivity && null != currentActivity.get()) {
			if (!currentActivity.get().getClass().equals(cls)) {
				if (!repeat) {
					for (int i = activityList.size() - 1;i >= 0;--i) {
						WeakReference<BaseActivity> baseActivityWeakReference = activityList.get(i);
						if (baseActivityWeakReference != null && baseActivityWeakReference.get() != null) {
							BaseActivity baseActivity = baseActivityWeakReference.get();
							if (baseActivity.getClass().equals(cls)) {
								return;
							}
						}
					}
				}
				Intent intent = new Intent();
				intent.setClass(currentActivity.get(), cls);
				if (null != data) {
					Set<String> keys = data.keySet();
					for (String k : keys) {
						intent.putExtra(k, data.get(k));
					}
				}
				currentActivity.get().startActivity(intent);
				currentActivity.get().push();
			}
		}
	}

	private static LoadingDialog loadingDialog = null;
	private static Timer timer = null;
	/**
	 * The four request codes are consecutive: camera, then album +1, contact +2 and crop +3, so
	 * each result is routed apart in onActivityResult.
	 */
	protected static int OPEN_CAMERA_REQUEST_CODE = 9823231;// 照相和打开手机图库适配后，回调使用
	protected static int OPEN_ALBUM_REQUEST_CODE = OPEN_CAMERA_REQUEST_CODE + 1;
	protected static int OPEN_CONTACT_REQUEST_CODE = OPEN_CAMERA_REQUEST_CODE + 2;
	protected static int OPEN_IMAGE_CROP_REQUEST_CODE = OPEN_CAMERA_REQUEST_CODE + 3;
	/**
	 * Shared by every activity, so a background change is reported once for the app, not once per
	 * screen.
	 */
	protected static boolean isBackground = false;
	/**
	 * Each of these four flags is set just before an external picker is launched and cleared when
	 * its result arrives; while any is set, isAppOnForeground returns true.
	 */
	protected static boolean openCamera = false;
	protected static boolean openAlbum = false;
	protected static boolean openCropImage = false;
	protected static boolean openContact = false;
	/**
	 * Held between launching the camera and receiving its result, since the camera writes to this
	 * file rather than returning data.
	 */
	private static File cameraFile = null;
	private static File cropFile;

	/**
	 * Only one loading dialog exists at a time: a call while one is held does nothing. The dialog
	 * is hosted by the current activity, and a Timer closes it after 15000 ms (15 s) if
	 * stopLoading has not, posting back to the main thread because Timer runs on its own thread.
	 */
	public static void startLoading() {
		ThreadDispatch.asyncMainThread(new Runnable() {
			@Override
			public void run() {
				if (null == loadingDialog) {
					if (null != timer) {
						// A timer left from an earlier dialog is cancelled here, so it cannot
						// close the new one.
						timer.cancel();
						timer = null;
					}
					loadingDialog = new LoadingDialog(currentActivity.get());
					loadingDialog.show();
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							ThreadDispatch.asyncMainThread(new Runnable() {
								@Override
								public void run() {
									if (null != loadingDialog) {
										boolean showing = loadingDialog.isShowing();
										loadingDialog.hide();
										// Hides first, then dismisses only if the dialog was
										// shown and belongs to the current activity. The static
										// reference is always cleared, so the next startLoading
										// builds a new dialog.
										if (showing && loadingDialog.getContext() == currentActivity.get()) {
											loadingDialog.dismiss();
										}
										loadingDialog = null;
									}
								}
							});
						}
					}, 15000);
				}
			}
		});
	}

	/**
	 * Closes the dialog the same way the timeout does: always hidden, dismissed only if it was
	 * showing and its host is still the current activity, and the static reference is cleared so
	 * the next startLoading builds a new dialog.
	 */
	public static void stopLoading() {
		ThreadDispatch.asyncMainThread(new Runnable() {
			@Override
			public void run() {
				if (null != loadingDialog) {
					boolean showing = loadingDialog.isShowing();
					loadingDialog.hide();
					if (showing && loadingDialog.getContext() == currentActivity.get()) {
						loadingDialog.dismiss();
					}
					loadingDialog = null;
				}
			}
		});
	}

	/**
	 * Builds a max-priority notification with default sound, vibration and lights; tapping it
	 * starts this activity's class again through a PendingIntent with request code 0 and no flags.
	 */
	public void pushLocalNotfication(String msg) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	    builder.setSmallIcon(R.drawable.icon);
	    builder.setContentTitle("云知处");
	    builder.setContentText(msg);
        builder.setTicker("有新消息了");
	    builder.setPriority(NotificationCompat.PRIORITY_MAX);
	     //~ add extra sound/vibration  
	    builder.setDefaults(NotificationCompat.DEFAULT_ALL); 
	    
	     //~ Intent for returning to this Activity 
	    Intent intent =new Intent(this, this.getClass());
		PendingIntent pi =PendingIntent.getActivity(this,0,intent, 0);
		builder.setContentIntent(pi);
	    
		if (null == notificationManager) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
	    
	    notificationManager.notify(localID++, builder.build());
	}
	

	/**
	 * Static entry point that forwards to the current activity; with none alive, nothing is
	 * posted.
	 */
	public static void pushLocalNotifaction(String msg) {
		if (null != currentActivity && null != currentActivity.get()) {
			currentActivity.get().pushLocalNotfication(msg);
		}
	}

	/**
	 * Returns true only when the state is ENABLE. NOT_SUPPORT shows a toast, DISABLE asks the
	 * system to turn Bluetooth on with request code 139392, handled in onActivityResult, and any
	 * other state returns false silently.
	 */
	protected boolean isBluetoothEnable() {
		boolean result = false;
		if (Manager.get_ble_state() == Manager.BLE_STATE.ENABLE) {
			result = true;
		} else if (Manager.get_ble_state() == Manager.BLE_STATE.NOT_SUPPORT) {
			ToastUtil.show(R.string.ble_not_support_tip);
		} else if (Manager.get_ble_state() == Manager.BLE_STATE.DISABLE) {
			Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(mIntent, 139392);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		if (requestCode == 139392) {
			// 提示返回结果
			if (resultCode == Activity.RESULT_OK) {
				ToastUtil.show("蓝牙已开启");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				ToastUtil.show("蓝牙没有开启");
			}
		} else if(requestCode == PopupSelectImageActivity.REQUEST_CODE) {
			// The popup returns which source the user picked; for the camera the target file is
			// kept in cameraFile for the later result.
			if(resultCode == RESULT_OK) {
				if (PopupSelectImageActivity.isOpenAlbum(data)) {
					openAlbum();
				} else if (PopupSelectImageActivity.isOpenCamera(data)) {
					cameraFile = openCamera();
				}
			}
		} else if (requestCode == OPEN_ALBUM_REQUEST_CODE) {
			// Flags are cleared whatever the result code, so a cancelled picker also ends the
			// window in which the app counts as foreground.
			openAlbum = false;
			if(resultCode == RESULT_OK) {
				// The picked image comes back as a content Uri; FileUtil.getPath turns it into a
				// file path for the crop step.
				Uri uri = data.getData();
				String path = FileUtil.getPath(uri);
				openAlbumResult(path);
			}
		} else if (requestCode == OPEN_CAMERA_REQUEST_CODE) {
			openCamera = false;
			if(resultCode == RESULT_OK) {
				openCameraResult(cameraFile);
			}
		} else if (requestCode == OPEN_IMAGE_CROP_REQUEST_CODE) {
			openCropImage = false;
			if (resultCode == RESULT_OK) {
				// cropFile is the file cropImage created and gave the crop activity as its output.
				cropImageResult(cropFile.getAbsolutePath());
			}
		} else if (requestCode == OPEN_CONTACT_REQUEST_CODE) {
			openContact = false;
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				// Reads the picked contact's first row for its display name, has-number flag and
				// _ID, which is used to look up its phone numbers.
				Cursor phoneCursor = this.getContentResolver().query(contactData, null, null, null, null);
				phoneCursor.moveToFirst();
				int PHONES_DISPLAY_NAME_INDEX = phoneCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				int PHONES_HAS_NUMBER_INDEX = phoneCursor.getColumnIndex(ContactsContract.PhoneLookup.HAS_PHONE_NUMBER);
				String hasPhone = phoneCursor.getString(PHONES_HAS_NUMBER_INDEX);
				String name = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
				String id = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.Contacts._ID));
				String phone = "";
				// Only contacts flagged "1" are queried; the loop keeps the last number returned,
				// so if a contact has two numbers the second one wins, and a contact without one
				// gives an empty string.
				if (hasPhone.equalsIgnoreCase("1")) {
					Cursor phones = this.getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
					while (phones.moveToNext()) {
						phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					}
					phones.close();
				}
				phoneCursor.close();
				// Spaces and hyphens are stripped, so "123-45 67" becomes "1234567" before it
				// reaches openContactResult.
				phone = phone.replace(" ", "").replace("-", "");
				LogWarpper.LogI("选择的手机号：" + phone + ", 名字：" + name);
				openContactResult(name, phone.trim());
			}
		}
	}

	/**
	 * By default a chosen image goes straight to cropping; a subclass can override this to use the
	 * file uncropped.
	 */
	protected void openAlbumResult(String file) {
		cropImage(Uri.fromFile(new File(file)));
	}

	protected void openCameraResult(File file) {
		cropImage(Uri.fromFile(file));
	}

	/**
	 * Hook for subclasses; receives the path of the 300 by 300 JPEG written by the crop activity.
	 */
	protected void cropImageResult(String file){

	};

	protected void openContactResult(String name, String phone) {
		// 子类重写
	};

	/**
	 * The flag is set before launching, so onStop during the picker is not taken as the app going
	 * to the background.
	 */
	protected void openAlbum() {
		openAlbum = true;
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, OPEN_ALBUM_REQUEST_CODE);
	}

	/**
	 * The camera writes into a new file from FileUtil, passed as a file Uri in EXTRA_OUTPUT; the
	 * file is returned so the caller can keep it for the result.
	 */
	protected File openCamera() {
		openCamera = true;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File imageFile = FileUtil.createImageFile();
		final Uri uri = Uri.fromFile(imageFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, OPEN_CAMERA_REQUEST_CODE);
		return imageFile;
	}

	protected void openContacts() {
		openContact = true;
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, OPEN_CONTACT_REQUEST_CODE);
	}

	/**
	 * First step of image selection; its result picks album or camera in onActivityResult.
	 */
	public void openSelectImageWindow() {
		Intent intent = createIntent(PopupSelectImageActivity.class);
		startActivityForResult(intent, PopupSelectImageActivity.REQUEST_CODE);
	}

	/**
	 * Left-slide transition, applied right after startActivity so it affects that launch.
	 */
	private void push() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void push(Intent intent) {
		startActivity(intent);
		push();
	}

	/**
	 * Starts for a result with the default transition, unlike push.
	 */
	public void pushForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	public void pushForResult(Class cls, int requestCode) {
		Intent intent = createIntent(cls);
		pushForResult(intent, requestCode);
	}

	public void pop() {
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	public void pushFromBottom() {
		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	public void popFromTop() {
		overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
	}

	/**
	 * Sends the image to the system crop action for a square 1:1 area scaled to 300 by 300 pixels.
	 * With return-data false, the JPEG is written to the new cropFile instead of being returned in
	 * the intent, and the result arrives under OPEN_IMAGE_CROP_REQUEST_CODE.
	 */
	public void cropImage(Uri uri) {
		openCropImage = true;
		cropFile = FileUtil.createImageFile();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");// uri是已经选择的图片Uri
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);// 输出图片大小
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("output", Uri.fromFile(cropFile));
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", false);
		intent.putExtra("circleCrop", true);
    	startActivityForResult(intent, OPEN_IMAGE_CROP_REQUEST_CODE);
	}

	/**
	 * The left navigation button acts as back and closes this activity.
	 */
	@Override
	public void leftClick() {
		finish();
	}

	/**
	 * Default does nothing; subclasses that show a right button override it.
	 */
	@Override
	public void rightClick() {

	}

	/**
	 * Appended in onCreate and pruned in finish; weak references keep the list from holding
	 * finished activities alive, so entries can return null.
	 */
	private static List<WeakReference<BaseActivity>> activityList = new ArrayList<WeakReference<BaseActivity>>();

	/**
	 * Finishes live activities from newest to oldest; walking downward keeps the indexes below i
	 * valid while finish removes entries. It then stops the Bluetooth manager, kills the package's
	 * background processes and exits, and also exits if any step throws.
	 */
	public static void quitapp() {
		try {
			for (int i = activityList.size() - 1;i >= 0;--i) {
				WeakReference<BaseActivity> baseActivityWeakReference = activityList.get(i);
				if (baseActivityWeakReference != null && baseActivityWeakReference.get() != null) {
					BaseActivity baseActivity = baseActivityWeakReference.get();
					baseActivity.finish();
				}
			}
			AntiLostBluetoothManager3.getInstance().stop();
			ActivityManager activityMgr = (ActivityManager) UIApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			activityMgr.killBackgroundProcesses(UIApplication.getContext().getPackageName());
			System.exit(0);
		} catch (Exception e) {
			System.exit(0);
		}
	}

	protected void stopScan() {
	}

	/**
	 * True while any picker flag is set; otherwise scans the running processes for one named as
	 * this package with foreground importance. A null process list gives false.
	 */
	public static boolean isAppOnForeground() {
		boolean result = false;
		if (openAlbum || openCamera || openCropImage || openContact) {
			result = true;
		} else {
			ActivityManager activityManager = (ActivityManager) UIApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			String packageName = UIApplication.getContext().getPackageName();
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null)
				return result;
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Reports a change only when it differs from isBackground. For example, screen off while the
	 * app is open reports background and sets the flag; screen on with the app visible then finds
	 * it in the foreground and reports false.
	 */
	public static void screenOn(boolean on) {
		if (on) {
			if (isAppOnForeground()) {
				if (isBackground) {
					Manager.appEnterBackground(false);
					isBackground = false;
				}
			} else {
				if (!isBackground) {
					Manager.appEnterBackground(true);
					isBackground = true;
				}
			}
		} else {
			if (!isBackground) {
				Manager.appEnterBackground(true);
				isBackground = true;
			}
		}
	}

	/**
	 * Tracks the last find-device dialog so a new one can replace it; createDialog uses a local
	 * variable, so its alerts are not tracked here.
	 */
	private static Dialog dialog = null;

	/**
	 * Shows a one-button alert on the current activity, on the main thread.
	 */
	public static void createDialog(final String title, final DialogInterface.OnClickListener onClickListener) {
		ThreadDispatch.asyncMainThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity.get());
				builder.setMessage(title);
				builder.setTitle("提示");
				builder.setPositiveButton("确认", onClickListener);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	/**
	 * Same dialog without a device address, so no signal is bound.
	 */
	public static void createNotifyMeFindDeviceDialog(final String text, final String leftBtnText, final String rightBtnText, final Drawable drawable, final DialogInterface.OnClickListener onClickListener) {
		createNotifyMeFindDeviceDialog(text, leftBtnText, rightBtnText, drawable, null, onClickListener);
	}

	/**
	 * A previous dialog that is still showing is dismissed first. The host is the current
	 * activity, or else the last live entry in activityList; if neither exists, nothing is shown
	 * and only a log line is written.
	 */
	public static void createNotifyMeFindDeviceDialog(final String text, final String leftBtnText, final String rightBtnText, final Drawable drawable, final String mac, final DialogInterface.OnClickListener onClickListener) {
		ThreadDispatch.asyncMainThread(new Runnable() {
			@Override
			public void run() {
				if (null != dialog && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				BaseActivity base = null;
				if (null != currentActivity  && null != currentActivity.get()) {
					base = currentActivity.get();
				} else if (!activityList.isEmpty()) {
					WeakReference<BaseActivity> w = activityList.get(activityList.size() - 1);
					if (null != w && null != w.get()) {
						base = w.get();
					}
				}
				if (base == null) {
					LogWarpper.log("current activity is null");
				} else {
					NotifyMeFindDevice notifyMeFindDevice = new NotifyMeFindDevice(base);
					notifyMeFindDevice.setText(text);
					if (leftBtnText != null) {
						notifyMeFindDevice.setLeftButtonText(leftBtnText);
					}
					if (rightBtnText != null) {
						notifyMeFindDevice.setRightButtonText(rightBtnText);
					}
					if (mac != null) {
						notifyMeFindDevice.bindSignal(mac);
					}
					notifyMeFindDevice.setImage(drawable);
					notifyMeFindDevice.setOnLeftClick(onClickListener);
					notifyMeFindDevice.show();
					dialog = notifyMeFindDevice;
				}
			}
		});
	}

	/**
	 * ACTION_CALL dials directly without showing the dialer, which Android allows only with the
	 * CALL_PHONE permission.
	 */
	public void call(String phone) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		startActivity(intent);
	}

	/**
	 * Forwards to the current activity; with none alive, no call is made.
	 */
	public static void call_(String phone) {
		if (null != currentActivity && null != currentActivity.get()) {
			currentActivity.get().call(phone);
		}
	}
}
