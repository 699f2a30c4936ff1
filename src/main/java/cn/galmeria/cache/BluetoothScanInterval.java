/*
 * Fixes three interval values once, when the class loads, from the device model string, and
 * exposes them through static getters.
 */
package cn.galmeria.cache;

import android.os.Build;

public class BluetoothScanInterval {
    enum PHONE_MODEL {
        MI4,
        MI_NOTE,
        REDMI_NOTE_3,
        UNKNOW,
    }

    private static PHONE_MODEL type = PHONE_MODEL.UNKNOW;

    private static final int NORMAL_DEFALUT_INTERVAL = 40000;
    private static final int ACTIVITY_DEFALUT_INTERVAL = 45000;
    private static int normal_interval = 20000;
    private static int activity_interval = 20000;
    private static int check_interval = 4000;

    static {
        // Any model string containing "mi", in any case, is treated as MI4; no other statement in
        // this class sets type.
        if (Build.MODEL.toLowerCase().contains("mi")) {
            type = PHONE_MODEL.MI4;
        }

        // Both branches set the check interval to 10000 and replace all three field initializers.
        // The matched model gets 90000 for both scans, while others get 40000 normal and 45000
        // activity.
        if (type == PHONE_MODEL.MI_NOTE || type == PHONE_MODEL.MI4) {
            normal_interval = 90000;
            activity_interval = 90000;
            check_interval = 10000;
        } else {
            normal_interval = NORMAL_DEFALUT_INTERVAL;
            activity_interval = ACTIVITY_DEFALUT_INTERVAL;
            check_interval = 10000;
        }
    }

    public static int getScanIntervalNormal() {
        return normal_interval;
    }

    public static int getScanIntervalActivity() {
        return activity_interval;
    }

    public static int getCheckInterval() {
        return check_interval;
    }
}
