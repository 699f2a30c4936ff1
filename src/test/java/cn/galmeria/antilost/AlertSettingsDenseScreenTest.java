/*
 * On an xhdpi screen, the drawer's voice switch label must be 16 sp, i.e. 16 × scaledDensity
 * pixels (32 px at 2.0), within half a pixel.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsDenseScreenTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void theDrawersSwitchTextIsSixteenScaledPixelsOnADenseScreen() throws Exception {
        MainActivity main = new AndroidHost(false).signIn("13700000032");
        TextView text = (TextView) main.findViewById(R.id.main_activity_switch_voice).findViewById(R.id.switch_btn);
        assertEquals(16 * main.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.5f);
    }
}
