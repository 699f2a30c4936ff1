package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class ReportLostTest {

    @Test
    public void myTagThatNobodySeesOnAnOutingIsReportedLostFromItsRow() throws Exception {
        String mobile = "13700000241";
        String mother = "13700000242";
        String mac = "0000C241";
        OtherPhones.family(mother, "我家", mobile, "我");
        OtherPhones.tag(mobile, mac, "书包", true);
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        // The mother starts an outing with me and my tag; this phone does not see the tag.
        JSONObject outing = new JSONObject();
        outing.put("userlist", new String[] {Server.userid(mobile)});
        outing.put("devices", JSONObject.parseObject("{\"" + mac + "\":\"" + Server.userid(mobile) + "\"}"));
        Server.callAs(mother, "biz.start_activity", outing);
        host.awaitShown("书包");

        // The tag's row, swiped open, offers to report it lost.
        host.swipeMenu(R.id.main_activity_listview, "书包", "挂失");
        host.awaitToast("挂失成功");
        assertEquals("lose", OtherPhones.tagInfo(mother, mac).getString("status"));
    }
}
