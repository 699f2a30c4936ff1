/*
 * Taps the drawer's three alert switches and checks the values in the engine's settings. It then
 * logs out, logs in again with a new code, and checks that the switches show the same states.
 * toggle reads which drawable resource each switch's background was made from.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import cn.galmeria.manager.biz.BizProxy;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest {

    @Test
    public void theDrawersAlertSwitchesReachTheServerAndHoldAfterSigningInAgain() throws Exception {
        String mobile = "13700000031";
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        // Each entry is tapped once, flipping that switch from its state after a fresh sign-in.
        host.drawer("免打扰", "声音提醒", "震动提醒");
        // The engine's next biz.get_settings: "disturb" means alerts are allowed.
        JSONObject settings = host.answer(BizProxy::getSettings);
        assertEquals("false false false", settings.get("disturb") + " " + settings.get("voice") + " " + settings.get("vibrator"));

        host.tap("注销登录");
        LoginActivity login = host.backTo(LoginActivity.class, 10000);
        host.logIn(login, host.askCode(login, mobile));
        MainActivity again = host.runUntil(MainActivity.class, 20000);
        // After signing in again, the states come back from the stored settings, not from the old
        // screen, which was destroyed on logout.
        assertEquals(R.drawable.turn_on, toggle(again, R.id.main_activity_switch_donot_disturb));
        assertEquals(R.drawable.turn_off, toggle(again, R.id.main_activity_switch_voice));
        assertEquals(R.drawable.turn_off, toggle(again, R.id.main_activity_switch_vibrator));
    }

    /** The drawable that the switch's toggle shows. */
    private static int toggle(MainActivity main, int id) {
        // getCreatedFromResId is the resource id Robolectric recorded when loading the drawable,
        // so it can be compared with R.drawable ids.
        return shadowOf(main.findViewById(id).findViewById(R.id.switch_toggle).getBackground()).getCreatedFromResId();
    }
}
