package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class LostTagSeenNoticeTest {

    @Test
    public void aSightingOfMyLostTagIsToldInADialogThatLeadsToTheTagsPage() throws Exception {
        String mobile = "13700000281";
        String finder = "13700000282";
        String mac = "0000C281";
        Server.callAs(mobile, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));
        Server.callAs(mobile, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"info\":{\"name\":\"钥匙\"}}"));
        Server.callAs(mobile, "biz.report_lose", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"location\":{\"lat\":31.2,\"lon\":121.4}}"));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        host.runUntil(MainActivity.class, 20000);

        // A stranger's phone passes by the tag and reports where it saw it.
        JSONObject seen = JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"rssi\":-70,\"location\":{\"lat\":31.23,\"lon\":121.47,\"radius\":30}}");
        seen.put("owner", Server.userid(mobile));
        Server.callAs(finder, "biz.report_item", seen);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof NotifyMeFindDevice, 10000);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("你挂失的 钥匙 有了新的线索, 请点击查看",
                ((TextView) notice.findViewById(R.id.notify_me_find_device_text)).getText().toString());

        notice.findViewById(R.id.notify_me_find_ok).performClick();
        DeviceDetailActivity page = host.runUntil(DeviceDetailActivity.class, 10000);
        host.await(() -> AndroidHost.describe(page).contains("有 1 条新的线索，请查看挂失线索"), 10000);
    }
}
