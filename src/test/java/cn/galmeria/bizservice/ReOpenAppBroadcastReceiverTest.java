/*
 * Calls the receiver directly with an empty intent and checks that it starts LaunchActivity with
 * FLAG_ACTIVITY_NEW_TASK set.
 */
package cn.galmeria.bizservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReOpenAppBroadcastReceiverTest {

    @Test
    public void tappingTheKilledNotificationRelaunchesTheLaunchScreen() {
        Application app = RuntimeEnvironment.getApplication();
        new ReOpenAppBroadcastReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("cn.galmeria.antilost.LaunchActivity", started.getComponent().getClassName());
        // Masking isolates that one flag, so other flags on the intent don't affect the check;
        // Android requires it when an activity is started from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
