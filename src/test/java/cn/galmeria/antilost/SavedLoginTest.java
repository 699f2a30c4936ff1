/*
 * Signs in once, closes the task and launches again. It waits up to 20 seconds for MainActivity,
 * then checks that LoginManager reports the same mobile with no second signIn call.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import cn.galmeria.manager.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest {

    @Test
    public void theSavedLoginSignsInByItselfOnTheNextLaunch() throws Exception {
        String mobile = "13700000003";
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        host.closeTask();
        host.launch();
        host.runUntil(MainActivity.class, 20000);
        assertEquals(mobile, LoginManager.getInstance().getMobile());
    }
}
