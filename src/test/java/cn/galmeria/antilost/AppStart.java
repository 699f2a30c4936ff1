package cn.galmeria.antilost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run by the README's start command: the real app under Robolectric with the
 * stand-ins of stubs/, from the launcher to the login screen, printing each screen that it reaches.
 * With -Dmobile=NUMBER the user then signs in with that number and the code that the SMS
 * stand-in sent, and the main screen is printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost(true);
        host.launch();
        System.out.println("(the user taps through the guide when it shows)");
        LoginActivity login = host.throughGuide();
        String mobile = System.getProperty("mobile");
        if (mobile != null) {
            System.out.println("(the user signs in as " + mobile + " with the code that the SMS stand-in sent)");
            host.logIn(login, host.askCode(login, mobile));
            host.runUntil(MainActivity.class, 20000);
        }
    }
}
