/*
 * The mother reports where she saw a tag this user has shared. The test then opens that tag's
 * position from the tag list's swipe menu and waits for a map marker at exactly the reported
 * coordinates.
 */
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
        OtherPhones.family(mother, "我家", mobile, "我");
        // The final true makes the tag shared, which is why its row is found by 已共享 below.
        OtherPhones.tag(mobile, mac, null, true);
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        // The mother's phone passes by the tag and reports where it saw it.
        Server.callAs(mother, "biz.report_share_pos", JSONObject.parseObject("{\"macs\":[\"" + mac + "\"],"
                + "\"location\":{\"lat\":31.2304,\"lon\":121.4737,\"radius\":30}}"));

        // The tip row reads that no tag is nearby; a tap on it opens the tag list.
        host.tagList("所有云豆都不在附近", "已共享");
        host.swipeMenu(R.id.device_list, "已共享", "查看位置");
        MonitoringActivity map = host.runUntil(MonitoringActivity.class, 10000);

        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
        host.await(() -> {
            for (Marker marker : aMap.getMapScreenMarkers()) {
                // Coordinates are compared with ==, so the marker must carry 31.2304 and 121.4737
                // exactly as reported, not rounded or converted.
                if (marker.getPosition().latitude == 31.2304 && marker.getPosition().longitude == 121.4737) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }
}
