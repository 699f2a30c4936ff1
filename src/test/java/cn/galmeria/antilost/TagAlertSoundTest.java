package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.biz.BizProxy;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class TagAlertSoundTest {

    @Test
    public void aSoundChosenOnTheTagsPageBecomesThatTagsAlert() throws Exception {
        String mobile = "13700000081";
        String mac = "0000C081";
        // This user's tag, bound earlier on another phone.
        Server.callAs(mobile, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));
        Server.callAs(mobile, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"info\":{\"name\":\"钥匙\"}}"));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);
        // The settings icon slides the drawer in.
        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("我的云豆");
        DeviceListActivity devices = host.runUntil(DeviceListActivity.class, 10000);
        host.await(() -> AndroidHost.describe(devices).contains("钥匙"), 10000);
        host.tapRow(R.id.device_list, "钥匙");
        host.runUntil(DeviceDetailActivity.class, 10000);
        host.tap("提醒铃声");
        DeviceSelectAlertSoundActivity page = host.runUntil(DeviceSelectAlertSoundActivity.class, 10000);
        ListView list = (ListView) page.findViewById(R.id.device_select_alert_list);

        host.tapRow(R.id.device_select_alert_list, "警报");
        assertEquals("警报", checked(list));
        // This phone's engine answers the next biz.get_current_alert.
        JSONObject[] answer = new JSONObject[1];
        BizProxy.getCurrentAlert(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                answer[0] = ((JSONObject) data).getJSONObject("value");
            }
        });
        host.await(() -> answer[0] != null, 10000);
        assertEquals("警报", answer[0].getString(mac));
        assertNull(answer[0].getString("global"));
    }

    /** The name of the row that shows the check mark. */
    private static String checked(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.sound_item_check).getVisibility() == View.VISIBLE) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.sound_item_name)).getText().toString();
            }
        }
        return null;
    }
}
