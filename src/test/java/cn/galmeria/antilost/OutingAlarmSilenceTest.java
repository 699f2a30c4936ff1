package cn.galmeria.antilost;

import static org.junit.Assert.assertFalse;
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

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class OutingAlarmSilenceTest {

    @Test
    public void aTapOnTheWarnedTagsRowSilencesTheAlarm() throws Exception {
        String mobile = "13700000031", mother = "13700000032", tag = "0000C002";
        // Another phone: the mother makes a family with this mobile in it and shares her bag's tag.
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        Server.callAs(mother, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + tag + "\"}"));
        Server.callAs(mother, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"" + tag + "\",\"info\":{\"name\":\"书包\"},\"share\":true}"));
        // The phone's sound files last a minute each; every media player the app makes is watched.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // The mother's phone starts an outing with me and her bag, sees the bag, then loses it.
        String devices = "{\"" + tag + "\":\"" + Server.userid(mother) + "\"}";
        String ssid = Server.callAs(mother, "biz.start_activity", JSONObject.parseObject(
                "{\"userlist\":[\"" + Server.userid(mobile) + "\"],\"devices\":" + devices + "}")).getString("ssid");
        host.await(() -> AndroidHost.describe(main).contains("活动进行中"), 10000);
        Server.callAs(mother, "biz.report_ble", JSONObject.parseObject("{\"ssid\":\"" + ssid + "\",\"add\":[\"" + tag + "\"]}"));
        Server.callAs(mother, "biz.report_ble", JSONObject.parseObject("{\"ssid\":\"" + ssid + "\",\"remove\":[\"" + tag + "\"]}"));
        host.await(() -> shadowOf(vibrator).isVibrating(), 10000);
        host.await(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), 5000);

        // The user taps the warned bag's row.
        tapRow(main.findViewById(R.id.main_activity_listview), "书包");
        host.await(() -> !shadowOf(vibrator).isVibrating(), 5000);
        assertFalse(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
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
