/*
 * Launches the app, goes through the guide to the login screen and checks that the login input
 * layout is visible there.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartGoesThroughTheGuideToTheLoginForm() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        // isShown is true only when the view and every ancestor are visible.
        assertTrue(login.findViewById(R.id.login_input_layout).isShown());
    }
}
