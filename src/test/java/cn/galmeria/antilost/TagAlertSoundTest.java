/*
 * Picks the sound 警报 for a tag from its detail page and checks the checked row in
 * DeviceSelectAlertSoundActivity. It also checks what the engine reports through
 * BizProxy.getCurrentAlert: that sound keyed by the tag's mac, and nothing under global.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.galmeria.manager.biz.BizProxy;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagAlertSoundTest {

    @Test
    public void aSoundChosenOnTheTagsPageBecomesThatTagsAlert() throws Exception {
        String mobile = "13700000081";
        String mac = "0000C081";
        // This user's tag, bound earlier on another phone.
        OtherPhones.tag(mobile, mac, "钥匙", false);

        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        host.myTags("钥匙");
        host.tagPage("钥匙");
        host.tap("提醒铃声");
        host.runUntil(DeviceSelectAlertSoundActivity.class, 10000);

        // Only this tag's sound is chosen, which is why the global entry must stay null.
        host.tapRow(R.id.device_select_alert_list, "警报");
        assertEquals("警报", host.checkedSound(R.id.device_select_alert_list));
        // This phone's engine answers the next biz.get_current_alert.
        JSONObject alerts = host.answer(BizProxy::getCurrentAlert);
        assertEquals("警报", alerts.getString(mac));
        assertNull(alerts.getString("global"));
    }
}
