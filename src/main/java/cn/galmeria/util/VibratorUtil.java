/*
 * Drives the device vibrator through static state: the system service is looked up lazily, start
 * runs a repeating pattern once until stop cancels it, and a user switch blocks or stops
 * vibration.
 */
package cn.galmeria.util;

import android.app.Service;
import android.os.Vibrator;

import cn.galmeria.ui.UIApplication;

public class VibratorUtil {

	private static Vibrator vibrator;

	private static boolean isVibrator = true;

	private static boolean run = false;

	public static void Init() {
		if (vibrator == null) {
			vibrator = (Vibrator) UIApplication.getContext().getSystemService(
					Service.VIBRATOR_SERVICE);
		}
	}

	// 震动
	public static void start() {
		if (vibrator == null) {
			vibrator = (Vibrator) UIApplication.getContext().getSystemService(
					Service.VIBRATOR_SERVICE);
		}
		
		if (vibrator != null && isVibrator() && !run) {
			run = true;
			// The pattern alternates off and on times in ms; repeat index 2 loops the last 100 ms
			// pause and 400 ms pulse until cancel.
			long[] pattern = {100, 400, 100, 400};
			vibrator.vibrate(pattern, 2);
		}
	}

	public static void stop() {
		if (vibrator != null) {
			vibrator.cancel();
		}
		run = false;
	}
	
	public static boolean isVibrator(){
		return isVibrator;
	}
	
	public static void setIsVibrator(boolean isVibrator){
		VibratorUtil.isVibrator = isVibrator;
		if (!isVibrator) {
			stop();
		}
	}
	
}
