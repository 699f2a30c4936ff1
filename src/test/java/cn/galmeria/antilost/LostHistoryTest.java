package cn.galmeria.antilost;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class LostHistoryTest {

    @Test
    public void theDrawersLostHistoryShowsMyReportAndThePlatformsFigures() throws Exception {
        String mobile = "13700000291";
        String finder = "13700000292";
        String mac = "0000C291";
        // I lost my keys on the Bund; a stranger found them.
        Server.callAs(mobile, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));
        Server.callAs(mobile, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"info\":{\"name\":\"钥匙\"}}"));
        Server.callAs(mobile, "biz.report_lose", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"location\":{\"lat\":31.24,\"lon\":121.49,\"radius\":50}}"));
        Server.callAs(finder, "biz.report_find_item", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"location\":{\"lat\":31.23,\"lon\":121.47}}"));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);
        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("丢失记录");
        LostHistoryActivity history = host.runUntil(LostHistoryActivity.class, 10000);

        host.await(() -> AndroidHost.describe(history).contains("找回丢失的物品"), 10000);
        String shown = AndroidHost.describe(history);
        // The row: the tag's name and where it was lost (no place name known for the point here).
        assertTrue(shown, shown.contains("钥匙"));
        assertTrue(shown, shown.contains("31.24,121.49"));
        assertTrue(shown, shown.contains("迄今为至，已经有1人在云知处平台挂失"));
        assertTrue(shown, shown.contains("我们已经成功为1人找回丢失的物品"));
    }
}
