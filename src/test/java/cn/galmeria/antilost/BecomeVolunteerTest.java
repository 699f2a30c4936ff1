package cn.galmeria.antilost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class BecomeVolunteerTest {

    @Test
    public void theVolunteerSwitchShowsTheBadgeAndTheServerKeepsIt() throws Exception {
        String mobile = "13700000041";
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // The settings icon slides the drawer in.
        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("成为志愿者");
        View badge = main.findViewById(R.id.main_activity_is_vip);
        host.await(() -> badge.getBackground() != null && shadowOf(badge.getBackground()).getCreatedFromResId() == R.drawable.vip, 10000);
        // Another phone asks the server about this user.
        JSONObject info = Server.callAs("13700000042", "biz.get_user_info", JSONObject.parseObject("{\"userid\":\"" + Server.userid(mobile) + "\"}"));
        assertTrue(info.getJSONObject("info").getJSONObject("detail").getBooleanValue("vip"));
    }
}
