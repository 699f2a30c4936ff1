package cn.galmeria.antilost;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class TagLastPositionTest {

    @Test
    public void wereAFamilyMemberLastSawMySharedTagShowsOnTheMap() throws Exception {
        String mobile = "13700000041";
        String mother = "13700000042";
        String mac = "0000C004";
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        Server.callAs(mobile, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));
        Server.callAs(mobile, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"share\":true}"));
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);
        // The mother's phone passes by the tag and reports where it saw it.
        Server.callAs(mother, "biz.report_share_pos", JSONObject.parseObject("{\"macs\":[\"" + mac + "\"],"
                + "\"location\":{\"lat\":31.2304,\"lon\":121.4737,\"radius\":30}}"));

        // The tip row reads that no tag is nearby; a tap on it opens the tag list.
        host.await(() -> AndroidHost.describe(main).contains("所有云豆都不在附近"), 10000);
        main.findViewById(R.id.main_activity_add_device).performClick();
        DeviceListActivity list = host.runUntil(DeviceListActivity.class, 10000);
        host.await(() -> AndroidHost.describe(list).contains("已共享"), 10000);
        host.swipe(R.id.device_list, 0);
        host.tap("查看位置");
        MonitoringActivity map = host.runUntil(MonitoringActivity.class, 10000);

        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
        host.await(() -> {
            for (Marker marker : aMap.getMapScreenMarkers()) {
                if (marker.getPosition().latitude == 31.2304 && marker.getPosition().longitude == 121.4737) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }
}
