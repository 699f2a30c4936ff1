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
        String fid = Server.callAs(aunt, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(aunt, "biz.set_user_info", JSONObject.parseObject("{\"detail\":{\"name\":\"张阿姨\"}}"));
        Server.callAs(aunt, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        Server.callAs(aunt, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        host.runUntil(MainActivity.class, 20000);
        host.gpsFix(31.2304, 121.4737);

        // The aunt reports her tag lost; this phone is asked to look out for it, then passes by it.
        Server.callAs(aunt, "biz.report_lose", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"location\":{\"lat\":31.2,\"lon\":121.4}}"));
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
