/*
 * Opens the add-relative screen from a family, then starts and cancels the contact picker. Android
 * is then made to report the app's process as cached, and the test checks that the app no longer
 * counts itself as in the foreground.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import cn.galmeria.util.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerClosedTest {

    @Test
    public void afterTheContactListIsClosedLeavingTheAppCountsAsGoingToTheBackground() throws Exception {
        String mobile = "13720000013";
        OtherPhones.family(mobile, "我家");
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        host.myFamily("我家");
        host.tap("添加家人");
        AddRelativeActivity add = host.runUntil(AddRelativeActivity.class, 10000);

        host.tap("从通讯录选择");
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        // The picker comes back with RESULT_CANCELED and no data, as when the user backs out
        // without a choice.
        shadowOf(add).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // Then the user leaves the app, and Android no longer runs it in the foreground.
        RunningAppProcessInfo app = new RunningAppProcessInfo(add.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED marks the process as not in the foreground, and setProcesses makes it
        // the only process the activity manager reports.
        app.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) add.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(app));
        assertFalse(BaseActivity.isAppOnForeground());
    }
}
