package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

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
public class CancelLostTest {

    @Test
    public void cancellingTheLostReportOnTheTagsPageMakesItNormalAgain() throws Exception {
        String mobile = "13700000251";
        String mother = "13700000252";
        String mac = "0000C251";
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        Server.callAs(mobile, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));
        Server.callAs(mobile, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"info\":{\"name\":\"钥匙\"}}"));
        Server.callAs(mobile, "biz.report_lose", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"location\":{\"lat\":31.2,\"lon\":121.4}}"));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);
        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("我的云豆");
        DeviceListActivity tags = host.runUntil(DeviceListActivity.class, 10000);
        ListView list = (ListView) tags.findViewById(R.id.device_list);
        host.await(() -> row(list, "钥匙") != null, 10000);
        View row = row(list, "钥匙");
        list.performItemClick(row, list.getPositionForView(row), row.getId());
        DeviceDetailActivity page = host.runUntil(DeviceDetailActivity.class, 10000);
        host.await(() -> AndroidHost.describe(page).contains("状态：已挂失"), 10000);

        host.tap("取消挂失");
        host.await(() -> "已取消挂失".equals(ShadowToast.getTextOfLatestToast()), 10000);
        host.await(() -> AndroidHost.describe(page).contains("状态：已绑定"), 10000);
        // The mother, who was asked to help find it, sees it normal again.
        JSONObject ble = Server.callAs(mother, "biz.get_ble_info", JSONObject.parseObject("{\"devices\":[\"" + mac + "\"]}"));
        assertEquals("normal", ble.getJSONArray("info").getJSONObject(0).getString("status"));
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
