/*
 * Signs a new user in, opens the drawer's FAQ entry and checks that the FAQ screen's text includes
 * the first and the tenth question from the string resources.
 */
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
        host.signIn("13700000071");
        host.drawer("常见问题");
        FaqActivity faq = host.runUntil(FaqActivity.class, 10000);
        String shown = AndroidHost.describe(faq);
        // The whole described text is the failure message, so a missing question shows what the
        // screen held instead.
        assertTrue(shown, shown.contains(faq.getString(R.string.faq_q_1)));
        assertTrue(shown, shown.contains(faq.getString(R.string.faq_q_10)));
    }
}
