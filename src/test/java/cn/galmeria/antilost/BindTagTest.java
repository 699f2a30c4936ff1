package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class BindTagTest {

    @Test
    public void aNearbyUnboundTagIsBoundToMeFromItsSwipeMenu() throws Exception {
        String mobile = "13700000011";
        String mac = "0000C001";
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        host.await(() -> AndroidHost.describe(main).contains("点击绑定云豆"), 10000);
        // The tip's text is not clickable itself: the tap lands on its row.
        main.findViewById(R.id.main_activity_add_device).performClick();
        DeviceListActivity list = host.runUntil(DeviceListActivity.class, 10000);
        host.await(() -> {
            host.tagInRange(mac, -60);
            return AndroidHost.describe(list).contains("未绑定");
        }, 20000);

        host.swipe(R.id.device_list, 0);
        host.tap("绑定");
        host.await(() -> AndroidHost.describe(list).contains("已绑定"), 10000);
        // Another phone asks the server about the tag: I am its owner.
        JSONObject info = Server.callAs("13700000012", "biz.get_ble_info", JSONObject.parseObject("{\"devices\":[\"" + mac + "\"]}"));
        assertEquals(Server.userid(mobile), info.getJSONArray("info").getJSONObject(0).getString("owner"));
    }
}
