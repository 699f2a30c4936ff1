package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class HelpFindTest {

    @Test
    public void aRelativesLostTagSeenByThisPhoneIsReportedAsALeadToTheOwner() throws Exception {
        String mobile = "13700000271";
        String aunt = "13700000272";
        String mac = "0000C271";
        OtherPhones.name(aunt, "张阿姨");
        OtherPhones.family(aunt, "我家", mobile, "我");
        OtherPhones.tag(aunt, mac, null, false);

        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        host.gpsFix(31.2304, 121.4737);

        // The aunt reports her tag lost; this phone is asked to look out for it, then passes by it.
        OtherPhones.lost(aunt, mac, 31.2, 121.4);
        // This phone's engine keeps the tag in its help-find list.
        host.await(() -> Server.helpFindList().containsKey(mac), 10000);
        host.tagInRange(mac, -60);
        ShowFamilyHelpFindDeviceActivity ask = host.runUntil(ShowFamilyHelpFindDeviceActivity.class, 20000);
        assertEquals("张阿姨 的物品在你的周围，是否帮助他找回丢失物品？",
                ((TextView) ask.findViewById(R.id.show_family_help_find_device_text)).getText().toString());

        // The aunt's phone sees the new lead and where it was seen.
        assertEquals(1, Server.callAs(aunt, "biz.get_report_info", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}")).getJSONObject("info").getIntValue("num"));
        JSONObject seen = Server.callAs(aunt, "biz.get_report_trace", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}")).getJSONArray("trace").getJSONObject(0);
        assertEquals(Server.userid(mobile), seen.getString("reporter"));
        assertEquals(31.2304, seen.getJSONObject("location").getDoubleValue("lat"), 1e-6);
    }
}
