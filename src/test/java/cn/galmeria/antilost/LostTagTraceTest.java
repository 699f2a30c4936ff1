package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LostTagTraceTest {

    @Test
    public void myLostTagsPageShowsWhereItWasSeenAndFoundClosesTheReport() throws Exception {
        String mobile = "13700000301";
        String finder = "13700000302";
        String mac = "0000C301";
        OtherPhones.tag(mobile, mac, "钥匙", false);
        OtherPhones.lost(mobile, mac, 31.2, 121.4);
        OtherPhones.seen(finder, mac, 31.23, 121.47);

        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        host.gpsFix(31.2304, 121.4737);
        host.myTags("钥匙");
        host.tagPage("钥匙");

        host.awaitShown("查看挂失线索");
        host.tap("查看挂失线索");
        FindDeviceLocationActivity trace = host.runUntil(FindDeviceLocationActivity.class, 10000);
        host.awaitShown("31.23,121.47");

        host.tap("已找到");
        host.awaitToast("操作成功");
        assertTrue(trace.isFinishing());
        assertEquals("normal", OtherPhones.tagInfo(finder, mac).getString("status"));
    }
}
