/*
 * Records every networkStateChanged value that a LoginManager delegate hears while the app is
 * closed and relaunched with a saved login. The test fails if any of those values is false. The
 * listener's other two callbacks are left empty because only network reports are checked.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertFalse;

import cn.galmeria.manager.LoginInterface;
import cn.galmeria.manager.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SavedLoginOnlineTest {

    @Test
    public void theSavedLoginOnlineDoesNotTellThatTheNetworkIsGone() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.signIn("13700000004");
        List<Boolean> told = new Vector<>();
        LoginInterface listener = new LoginInterface() {
            @Override
            public void networkStateChanged(boolean connected) {
                told.add(connected);
            }

            @Override
            public void appInitSuccess() {
            }

            @Override
            public void login(boolean success) {
            }
        };
        LoginManager.getInstance().addDelegate(listener);

        host.closeTask();
        host.launch();
        host.runUntil(MainActivity.class, 20000);
        assertFalse(told.toString(), told.contains(false));
        // The delegate is removed only after the assertion passes, so a failure leaves it
        // registered on the LoginManager singleton.
        LoginManager.getInstance().removeDelegate(listener);
    }
}
