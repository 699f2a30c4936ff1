package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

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
        OtherPhones.tag(mobile, mac, "钥匙", false);
        OtherPhones.lost(mobile, mac, 31.24, 121.49);
        Server.callAs(finder, "biz.report_find_item", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"location\":{\"lat\":31.23,\"lon\":121.47}}"));

        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        host.drawer("丢失记录");
        LostHistoryActivity history = host.runUntil(LostHistoryActivity.class, 10000);

        host.awaitShown("找回丢失的物品");
        String shown = AndroidHost.describe(history);
        // The row: the tag's name and where it was lost (no place name known for the point here).
        assertTrue(shown, shown.contains("钥匙"));
        assertTrue(shown, shown.contains("31.24,121.49"));
        assertTrue(shown, shown.contains("迄今为至，已经有1人在云知处平台挂失"));
        assertTrue(shown, shown.contains("我们已经成功为1人找回丢失的物品"));

        // Opened again in the same run, it lists the report once.
        history.onBackPressed();
        host.backTo(MainActivity.class, 10000);
        host.tap("丢失记录");
        history = host.runUntil(LostHistoryActivity.class, 10000);
        host.awaitShown("钥匙");
        Thread.sleep(1000);
        host.idle();
        assertEquals(1, ((ListView) history.findViewById(R.id.lost_history_list)).getAdapter().getCount());
    }
}
