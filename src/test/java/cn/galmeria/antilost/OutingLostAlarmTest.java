package cn.galmeria.antilost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutingLostAlarmTest {

    @Test
    public void aTagLeftBehindOnAnOutingSoundsTheAlarm() throws Exception {
        String mobile = "13700000021", mother = "13700000022", tag = "0000C001";
        // Another phone: the mother makes a family with this mobile in it and shares her tag.
        OtherPhones.family(mother, "我家", mobile, "我");
        OtherPhones.tag(mother, tag, "书包", true);
        AndroidHost host = new AndroidHost(false);
        host.watchPlayers();
        MainActivity main = host.signIn(mobile);

        // The bag is beside the phone: its row shows; the user picks it and starts an outing.
        host.inRangeUntil(tag, () -> AndroidHost.describe(main).contains("书包"), 20000);
        host.tapRow(R.id.main_activity_listview, "书包");
        host.tap("开始活动");
        host.inRangeUntil(tag, () -> AndroidHost.describe(main).contains("活动进行中"), 10000);
        host.tap("我的位置");
        host.runUntil(MonitoringActivity.class, 10000);

        // The bag is left behind: no scan sees it any more. The app's own timeout (45 s in an
        // outing) decides it is gone, reports it, and the server's warning sets off the alarm.
        host.await(host::vibrating, 70000);
        host.await(host::playing, 5000);
    }
}
