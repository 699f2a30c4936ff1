/*
 * Drives tag binding from the main screen: it opens the tag list, brings an unbound tag into range
 * and binds it from its swipe menu. A second account then confirms the new owner through the
 * server.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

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
        host.signIn(mobile);

        host.awaitShown("点击绑定云豆");
        host.tap("点击绑定云豆");
        DeviceListActivity list = host.runUntil(DeviceListActivity.class, 10000);
        // Keeps the tag in range until the list's text shows an unbound entry, for up to twenty
        // seconds.
        host.inRangeUntil(mac, () -> AndroidHost.describe(list).contains("未绑定"), 20000);

        host.swipeMenu(R.id.device_list, "未绑定", "绑定");
        host.awaitShown("已绑定");
        // Another phone asks the server about the tag: I am its owner.
        assertEquals(Server.userid(mobile), OtherPhones.tagInfo("13700000012", mac).getString("owner"));
    }
}
