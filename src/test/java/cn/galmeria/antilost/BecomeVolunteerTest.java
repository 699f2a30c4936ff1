/*
 * Signs a new user in, turns on the volunteer entry in the drawer, and checks two things: the
 * badge on the main screen, and the vip flag that a second account reads back from the server.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BecomeVolunteerTest {

    @Test
    public void theVolunteerSwitchShowsTheBadgeAndTheServerKeepsIt() throws Exception {
        String mobile = "13700000041";
        AndroidHost host = new AndroidHost(false);
        MainActivity main = host.signIn(mobile);

        host.drawer("成为志愿者");
        View badge = main.findViewById(R.id.main_activity_is_vip);
        // Waits up to ten seconds for the badge view to get a background created from
        // R.drawable.vip; while the background is still null, the wait goes on.
        host.await(() -> badge.getBackground() != null && shadowOf(badge.getBackground()).getCreatedFromResId() == R.drawable.vip, 10000);
        // Another phone asks the server about this user.
        assertTrue(OtherPhones.userDetail("13700000042", mobile).getBooleanValue("vip"));
    }
}
