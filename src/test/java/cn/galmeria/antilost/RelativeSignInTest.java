/*
 * Signs a mobile into an AndroidHost and checks that the role LoginManager then reports is
 * anything but TEACHER. No particular role is asserted.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertNotEquals;

import cn.galmeria.manager.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelativeSignInTest {

    @Test
    public void aRelativeWhoSignsInIsNotTakenForATeacher() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.signIn("13700000005");
        assertNotEquals(LoginManager.TEACHER, LoginManager.getRole());
    }
}
