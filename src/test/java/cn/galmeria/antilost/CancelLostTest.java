/*
 * Other accounts seed a family that includes the mother, plus a tag of mine reported lost at a
 * position. The test then cancels the report on the tag's page and checks both the page and the
 * status the mother reads from the server.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CancelLostTest {

    @Test
    public void cancellingTheLostReportOnTheTagsPageMakesItNormalAgain() throws Exception {
        String mobile = "13700000251";
        String mother = "13700000252";
        String mac = "0000C251";
        OtherPhones.family(mother, "我家", mobile, "我");
        OtherPhones.tag(mobile, mac, "钥匙", false);
        OtherPhones.lost(mobile, mac, 31.2, 121.4);

        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        host.myTags("钥匙");
        host.tagPage("钥匙");
        // The seeded lost status must show first, so the later status change can only come from
        // the tap.
        host.awaitShown("状态：已挂失");

        host.tap("取消挂失");
        host.awaitToast("已取消挂失");
        host.awaitShown("状态：已绑定");
        // The mother, who was asked to help find it, sees it normal again.
        assertEquals("normal", OtherPhones.tagInfo(mother, mac).getString("status"));
    }
}
