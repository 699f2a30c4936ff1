/*
 * A stranger's phone reports seeing this user's lost tag while the user is signed in. The test
 * waits for the sighting dialog and checks that its text names the tag. It then follows the OK
 * button to the tag's page, which shows one new lead.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LostTagSeenNoticeTest {

    @Test
    public void aSightingOfMyLostTagIsToldInADialogThatLeadsToTheTagsPage() throws Exception {
        String mobile = "13700000281";
        String mac = "0000C281";
        OtherPhones.tag(mobile, mac, "钥匙", false);
        OtherPhones.lost(mobile, mac, 31.2, 121.4);

        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        OtherPhones.seen("13700000282", mac, 31.23, 121.47);
        // Polls the newest dialog until it is the sighting notice; any other dialog shown first
        // keeps the wait going.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof NotifyMeFindDevice, 10000);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("你挂失的 钥匙 有了新的线索, 请点击查看",
                ((TextView) notice.findViewById(R.id.notify_me_find_device_text)).getText().toString());

        notice.findViewById(R.id.notify_me_find_ok).performClick();
        host.runUntil(DeviceDetailActivity.class, 10000);
        host.awaitShown("有 1 条新的线索，请查看挂失线索");
    }
}
