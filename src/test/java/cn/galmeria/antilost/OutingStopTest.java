package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class OutingStopTest {

    @Test
    public void stoppingMyOutingEndsItForTheOthersToo() throws Exception {
        String mobile = "13700000041", mother = "13700000042", tag = "0000C003";
        // Another phone: the mother makes a family with this mobile in it and shares her bag's tag.
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mother, "biz.set_user_info", JSONObject.parseObject("{\"detail\":{\"name\":\"妈妈\"}}"));
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        Server.callAs(mother, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + tag + "\"}"));
        Server.callAs(mother, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"" + tag + "\",\"info\":{\"name\":\"书包\"},\"share\":true}"));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // I start an outing with the mother and the bag beside me.
        inRangeUntil(host, tag, () -> AndroidHost.describe(main).contains("书包") && AndroidHost.describe(main).contains("妈妈"), 20000);
        ListView rows = main.findViewById(R.id.main_activity_listview);
        tapRow(rows, "书包");
        tapRow(rows, "妈妈");
        host.tap("开始活动");
        inRangeUntil(host, tag, () -> AndroidHost.describe(main).contains("活动进行中"), 10000);
        JSONObject outing = Server.callAs(mother, "biz.get_my_activity", null).getJSONObject("activity");
        assertEquals(Server.userid(mobile), outing.getJSONObject("stanza").getString("owner"));

        // On the map screen the user stops the outing.
        host.tap("我的位置");
        host.runUntil(MonitoringActivity.class, 10000);
        host.tap("停止活动");
        host.backTo(MainActivity.class, 10000);
        host.await(() -> AndroidHost.describe(main).contains("发起活动"), 10000);
        assertNull(Server.callAs(mother, "biz.get_my_activity", null).getJSONObject("activity"));
    }

    /** Each running scan sees the tag while time passes, until the condition holds. */
    private static void inRangeUntil(AndroidHost host, String tag, BooleanSupplier until, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in time, on " + AndroidHost.describe(host.current()));
            }
            host.tagInRange(tag, -60);
            host.idle();
            Thread.sleep(50);
        }
    }

    /** A tap on the list's row that shows exactly this text. */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (found.stream().anyMatch(v -> text.contentEquals(((TextView) v).getText()))) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row reads " + text);
    }
}
