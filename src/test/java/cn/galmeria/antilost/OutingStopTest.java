package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.LoginManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class OutingStopTest {

    @Test
    public void stoppingMyOutingEndsItForTheOthersToo() throws Exception {
        String mobile = "13700000041", mother = "13700000042", tag = "0000C003";
        // Another phone: the mother makes a family with this mobile in it and shares her bag's tag.
        OtherPhones.name(mother, "妈妈");
        OtherPhones.family(mother, "我家", mobile, "我");
        OtherPhones.tag(mother, tag, "书包", true);
        AndroidHost host = new AndroidHost(false);
        MainActivity main = host.signIn(mobile);

        // I start an outing with the mother and the bag beside me.
        host.inRangeUntil(tag, () -> AndroidHost.describe(main).contains("书包") && AndroidHost.describe(main).contains("妈妈"), 20000);
        host.tapRow(R.id.main_activity_listview, "书包");
        host.tapRow(R.id.main_activity_listview, "妈妈");
        host.tap("开始活动");
        host.inRangeUntil(tag, () -> AndroidHost.describe(main).contains("活动进行中"), 10000);
        JSONObject outing = Server.callAs(mother, "biz.get_my_activity", null).getJSONObject("activity");
        assertEquals(Server.userid(mobile), outing.getJSONObject("stanza").getString("owner"));

        // On the map screen the user stops the outing.
        host.tap("我的位置");
        MonitoringActivity map = host.runUntil(MonitoringActivity.class, 10000);
        host.tap("停止活动");
        host.backTo(MainActivity.class, 10000);
        // The closed map screen is let go of.
        assertTrue(FamilyRelativeManager.getInstance().getDelegate().stream().noneMatch(d -> d.get() == map));
        assertTrue(LoginManager.getInstance().getDelegate().stream().noneMatch(d -> d.get() == map));
        host.awaitShown("发起活动");
        assertNull(Server.callAs(mother, "biz.get_my_activity", null).getJSONObject("activity"));
    }
}
