/*
 * Sets up a tag this user owns and has reported lost. The test shares it with the family from its
 * page and returns to the tag list, checking the row still reads lost and not shared.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LostTagRowTest {

    @Test
    public void sharingALostTagLeavesItsRowShowingItLost() throws Exception {
        String mobile = "13700000033";
        String mac = "0000C033";
        OtherPhones.tag(mobile, mac, "书包", false);
        OtherPhones.lost(mobile, mac, 31.2304, 121.4737);
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        host.myTags("已挂失");
        host.tagPage("书包");
        host.tap("共享给家人");
        host.awaitShown("取消共享给家人");
        // Finishing the current tag page returns to the tag list without a back press.
        host.current().finish();
        DeviceListActivity list = host.backTo(DeviceListActivity.class, 10000);
        assertTrue(AndroidHost.describe(list).contains("已挂失"));
        assertFalse(AndroidHost.describe(list).contains("已共享"));
    }
}
