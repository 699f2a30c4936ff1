package cn.galmeria.antilost;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    @Test
    public void theDrawersFaqEntryShowsTheQuestions() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, "13700000071"));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // The settings icon slides the drawer in.
        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("常见问题");
        FaqActivity faq = host.runUntil(FaqActivity.class, 10000);
        String shown = AndroidHost.describe(faq);
        assertTrue(shown, shown.contains(faq.getString(R.string.faq_q_1)));
        assertTrue(shown, shown.contains(faq.getString(R.string.faq_q_10)));
    }
}
