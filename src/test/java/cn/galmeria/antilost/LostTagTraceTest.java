/*
 * Opens the trace of a lost tag that one stranger has seen. A second stranger then sees it, and
 * the test follows the sighting notice, reopens the trace and checks that it lists two entries,
 * each once. Tapping found then closes the trace, and the server reads the tag as normal again.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

        // Another sighting is told; back on the tag's page, the trace opened again shows both, once each.
        OtherPhones.seen("13700000303", mac, 31.25, 121.5);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof NotifyMeFindDevice, 10000);
        ShadowDialog.getLatestDialog().findViewById(R.id.notify_me_find_ok).performClick();
        trace.onBackPressed();
        host.backTo(DeviceDetailActivity.class, 10000);
        host.tap("查看挂失线索");
        trace = host.runUntil(FindDeviceLocationActivity.class, 10000);
        host.awaitShown("31.25,121.5");
        // Two rows, one for each sighting at 31.23,121.47 and 31.25,121.5; a third row would mean
        // the first sighting was added again when the screen reopened.
        assertEquals(2, ((ListView) trace.findViewById(R.id.find_device_location_listview)).getAdapter().getCount());

        host.tap("已找到");
        host.awaitToast("操作成功");
        assertTrue(trace.isFinishing());
        // The status is read through the finder's phone, so the closed report is checked as the
        // server holds it.
        assertEquals("normal", OtherPhones.tagInfo(finder, mac).getString("status"));
    }
}
