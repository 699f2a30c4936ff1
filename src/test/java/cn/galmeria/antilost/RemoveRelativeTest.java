package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class RemoveRelativeTest {

    @Test
    public void aRelativeDeletedFromHisSwipeMenuLeavesMyFamily() throws Exception {
        String mobile = "13720000021";
        String father = "13720000022";
        String fid = Server.callAs(mobile, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mobile, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + father + "\",\"name\":\"爸爸\"}"));
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("我的家庭");
        FamilyActivity families = host.runUntil(FamilyActivity.class, 10000);
        families.findViewById(R.id.family_list_my_family_layout).performClick();
        FamilyRelativeListActivity members = host.runUntil(FamilyRelativeListActivity.class, 10000);
        ListView list = (ListView) members.findViewById(R.id.family_relative_list);
        int row = 0;
        while (!((TextView) list.getChildAt(row).findViewById(R.id.family_relative_list_item_name)).getText().toString().startsWith("爸爸")) {
            row++;
        }
        host.swipe(R.id.family_relative_list, row);
        // The finger lands on the "delete" button that the swipe uncovered at the row's right end.
        touch(list, list.getChildAt(row), list.getWidth() - 20);

        host.await(() -> !AndroidHost.describe(members).contains("爸爸"), 10000);
        // His phone: the server has him in no family any more.
        assertEquals(0, Server.callAs(father, "biz.get_family", null).getJSONArray("family").size());
    }

    private static void touch(ListView list, View row, float x) {
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
