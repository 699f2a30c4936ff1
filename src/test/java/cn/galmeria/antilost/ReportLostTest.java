package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class ReportLostTest {

    @Test
    public void myTagThatNobodySeesOnAnOutingIsReportedLostFromItsRow() throws Exception {
        String mobile = "13700000241";
        String mother = "13700000242";
        String mac = "0000C241";
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        Server.callAs(mobile, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));
        Server.callAs(mobile, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"info\":{\"name\":\"书包\"},\"share\":true}"));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // The mother starts an outing with me and my tag; this phone does not see the tag.
        JSONObject outing = new JSONObject();
        outing.put("userlist", new String[] {Server.userid(mobile)});
        outing.put("devices", JSONObject.parseObject("{\"" + mac + "\":\"" + Server.userid(mobile) + "\"}"));
        Server.callAs(mother, "biz.start_activity", outing);
        ListView list = (ListView) main.findViewById(R.id.main_activity_listview);
        host.await(() -> row(list, "书包") != null, 10000);

        // The tag's row, swiped open, offers to report it lost.
        swipe(list, row(list, "书包"));
        host.idle();
        host.tap("挂失");
        host.await(() -> "挂失成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        JSONObject ble = Server.callAs(mother, "biz.get_ble_info", JSONObject.parseObject("{\"devices\":[\"" + mac + "\"]}"));
        assertEquals("lose", ble.getJSONArray("info").getJSONObject(0).getString("status"));
    }

    /** A finger drags the row all the way left, which opens its swipe menu. */
    private static void swipe(ListView list, View row) {
        float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        send(list, down, MotionEvent.ACTION_DOWN, x, y);
        send(list, down, MotionEvent.ACTION_MOVE, x - 40, y);
        send(list, down, MotionEvent.ACTION_MOVE, 10, y);
        send(list, down, MotionEvent.ACTION_UP, 10, y);
    }

    private static void send(ListView list, long down, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** The shown list row with this text, or null. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
