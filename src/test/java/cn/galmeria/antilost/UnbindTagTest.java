package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class UnbindTagTest {

    @Test
    public void myTagsSwipeMenuOffersCancelBindAndReleasesIt() throws Exception {
        String mobile = "13700000021";
        String mac = "0000C002";
        // The tag was bound to this mobile before (on another phone).
        Server.callAs(mobile, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // The tip row reads that no tag is nearby; a tap on it opens the tag list.
        host.await(() -> AndroidHost.describe(main).contains("所有云豆都不在附近"), 10000);
        main.findViewById(R.id.main_activity_add_device).performClick();
        DeviceListActivity list = host.runUntil(DeviceListActivity.class, 10000);
        host.await(() -> AndroidHost.describe(list).contains("已绑定"), 10000);

        host.swipe(R.id.device_list, 0);
        host.tap("解除绑定");
        host.await(() -> "".equals(owner(mac)), 10000);
        assertEquals("", owner(mac));
    }

    /** The tag's owner as another user's phone reads it from the server ("" for none). */
    private static String owner(String mac) {
        JSONObject info = Server.callAs("13700000022", "biz.get_ble_info", JSONObject.parseObject("{\"devices\":[\"" + mac + "\"]}"));
        return info.getJSONArray("info").getJSONObject(0).getString("owner");
    }
}
