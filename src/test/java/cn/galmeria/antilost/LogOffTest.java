/*
 * Logs off from the drawer and checks that the login form shows and that the login manager reports
 * no login. It then closes the task and relaunches to confirm the app stays on the login form
 * instead of signing in again.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galmeria.manager.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogOffTest {

    @Test
    public void afterLoggingOffTheLoginFormShowsAndTheNextLaunchAsksForACodeAgain() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.signIn("13700000061");

        host.drawer("注销登录");
        LoginActivity login = host.backTo(LoginActivity.class, 10000);
        assertTrue(login.findViewById(R.id.login_input_layout).isShown());
        assertFalse(LoginManager.getInstance().isLogin());

        host.closeTask();
        host.launch();
        login = host.runUntil(LoginActivity.class, 20000);
        boolean signedIn;
        // A failed wait for the main screen comes back as an AssertionError, which here is the
        // wanted outcome and leaves signedIn false.
        try {
            host.runUntil(MainActivity.class, 3000);
            signedIn = true;
        } catch (AssertionError stillOnTheForm) {
            signedIn = false;
        }
        assertFalse(signedIn);
        assertTrue(login.findViewById(R.id.login_input_layout).isShown());
    }
}
