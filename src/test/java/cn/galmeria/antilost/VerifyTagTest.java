package cn.galmeria.antilost;

import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class VerifyTagTest {

    @Test
    public void theGenuineCheckShowsHowManyHaveCheckedTheTag() throws Exception {
        String mobile = "13700000051";
        String mac = "0000C005";
        Server.callAs(mobile, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));
        // Someone else checked this tag before.
        Server.callAs("13700000052", "biz.anti_forgery", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"prv\":\"\"}"));
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // The tip row reads that no tag is nearby; a tap on it opens the tag list.
        host.await(() -> AndroidHost.describe(main).contains("所有云豆都不在附近"), 10000);
        main.findViewById(R.id.main_activity_add_device).performClick();
        DeviceListActivity list = host.runUntil(DeviceListActivity.class, 10000);
        host.await(() -> AndroidHost.describe(list).contains("已绑定"), 10000);
        ListView rows = (ListView) list.findViewById(R.id.device_list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        host.runUntil(DeviceDetailActivity.class, 10000);

        host.tap("正品验证");
        VerifyActivity verify = host.runUntil(VerifyActivity.class, 10000);
        host.await(() -> AndroidHost.describe(verify).contains("共经过 2 人检测"), 10000);
    }
}
