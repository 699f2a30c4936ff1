/*
 * Signs in, opens the drawer entry that leads to the notification settings screen, and taps the
 * later button to get back to the main screen.
 */
package cn.galmeria.antilost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveScreenTest {

    @Test
    public void laterOnTheKeepAliveScreenTakesTheUserBackIntoTheApp() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.signIn("13720000081");
        host.drawer("关于我们");
        host.runUntil(SettingNotifyActivity.class, 10000);

        host.tap("以后再说");
        host.backTo(MainActivity.class, 10000);
    }
}
