package cn.galmeria.antilost;

import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class OutingAlarmSilenceTest {

    @Test
    public void aTapOnTheWarnedTagsRowSilencesTheAlarm() throws Exception {
        String mobile = "13700000031", mother = "13700000032", tag = "0000C002";
        // Another phone: the mother makes a family with this mobile in it and shares her bag's tag.
        OtherPhones.family(mother, "我家", mobile, "我");
        OtherPhones.tag(mother, tag, "书包", true);
        AndroidHost host = new AndroidHost(false);
        host.watchPlayers();
        host.signIn(mobile);

        // The mother's phone starts an outing with me and her bag, sees the bag, then loses it.
        String devices = "{\"" + tag + "\":\"" + Server.userid(mother) + "\"}";
        String ssid = Server.callAs(mother, "biz.start_activity", JSONObject.parseObject(
                "{\"userlist\":[\"" + Server.userid(mobile) + "\"],\"devices\":" + devices + "}")).getString("ssid");
        host.awaitShown("活动进行中");
        Server.callAs(mother, "biz.report_ble", JSONObject.parseObject("{\"ssid\":\"" + ssid + "\",\"add\":[\"" + tag + "\"]}"));
        Server.callAs(mother, "biz.report_ble", JSONObject.parseObject("{\"ssid\":\"" + ssid + "\",\"remove\":[\"" + tag + "\"]}"));
        host.await(host::vibrating, 10000);
        host.await(host::playing, 5000);

        // The user taps the warned bag's row.
        host.tapRow(R.id.main_activity_listview, "书包");
        host.await(() -> !host.vibrating(), 5000);
        assertFalse(host.playing());
    }
}
