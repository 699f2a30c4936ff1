package cn.galmeria.antilost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class OutingLostAlarmTest {

    @Test
    public void aTagLeftBehindOnAnOutingSoundsTheAlarm() throws Exception {
        String mobile = "13700000021", mother = "13700000022", tag = "0000C001";
        // Another phone: the mother makes a family with this mobile in it and shares her tag.
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        Server.callAs(mother, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + tag + "\"}"));
        Server.callAs(mother, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"" + tag + "\",\"info\":{\"name\":\"书包\"},\"share\":true}"));
        // The phone's sound files last a minute each; every media player the app makes is watched.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // The bag is beside the phone: its row shows; the user picks it and starts an outing.
        inRangeUntil(host, tag, () -> AndroidHost.describe(main).contains("书包"), 20000);
        tapRow(main.findViewById(R.id.main_activity_listview), "书包");
        host.tap("开始活动");
        inRangeUntil(host, tag, () -> AndroidHost.describe(main).contains("活动进行中"), 10000);
        host.tap("我的位置");
        host.runUntil(MonitoringActivity.class, 10000);

        // The bag is left behind: no scan sees it any more. The app's own timeout (45 s in an
        // outing) decides it is gone, reports it, and the server's warning sets off the alarm.
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        host.await(() -> shadowOf(vibrator).isVibrating(), 70000);
        host.await(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), 5000);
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
