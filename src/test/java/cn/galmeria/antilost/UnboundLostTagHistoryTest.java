/*
 * Reports a tag lost at 31.25,121.48 and releases it on the server before this phone signs in. It
 * then opens 丢失记录 from the drawer and expects LostHistoryActivity to show that position, though
 * the tag is no longer bound.
 */
package cn.galmeria.antilost;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class UnboundLostTagHistoryTest {

    @Test
    public void aLostTagThatIUnboundSinceStillShowsInMyLostHistory() throws Exception {
        String mobile = "13700000293";
        String mac = "0000C293";
        // I reported my umbrella lost, then unbound its tag: the app no longer knows the tag.
        OtherPhones.tag(mobile, mac, "雨伞", false);
        OtherPhones.lost(mobile, mac, 31.25, 121.48);
        Server.callAs(mobile, "biz.release_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));

        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        host.drawer("丢失记录");
        host.runUntil(LostHistoryActivity.class, 10000);
        host.awaitShown("31.25,121.48");
    }
}
