/*
 * Builds the guide screen directly with Robolectric and clicks its next button twice. The first
 * click stays on the guide and shows the second page. The second click starts the login screen and
 * finishes the guide.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void theGuideTurnsItsPageThenGoesOnToLogin() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        View next = guide.findViewById(R.id.guide_next);

        next.performClick();
        // getNextStartedActivity takes the queued start off the queue, so null here proves the
        // first click launched nothing.
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertTrue(guide.findViewById(R.id.guide_page_2).isShown());

        next.performClick();
        Intent started = shadowOf(guide).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
