/*
 * Opens the map for a shared tag whose position no one has reported. It expects a toast saying so,
 * and a single marker, this user's own, that can show its info window. After the map closes, no
 * FamilyRelativeManager delegate may still refer to it.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galmeria.manager.FamilyRelativeManager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagWithoutLastPositionTest {

    @Test
    public void aTagNobodyHasSeenHasNoPlaceAndMyOwnMarkerStillOpens() throws Exception {
        String mobile = "13700000043";
        String mac = "0000C043";
        OtherPhones.tag(mobile, mac, null, true);
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        host.tagList("所有云豆都不在附近", "已共享");
        host.swipeMenu(R.id.device_list, "已共享", "查看位置");
        MonitoringActivity map = host.runUntil(MonitoringActivity.class, 10000);
        host.awaitToast("该云豆没有最近位置信息");
        // The only marker is my own; a tap on it opens its window.
        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
        assertEquals(1, aMap.getMapScreenMarkers().size());
        aMap.getMapScreenMarkers().get(0).showInfoWindow();
        // Idling lets the work started by showInfoWindow run, so an exception there fails the
        // test.
        host.idle();

        // Closing the map lets go of it.
        map.finish();
        host.backTo(DeviceListActivity.class, 10000);
        assertTrue(FamilyRelativeManager.getInstance().getDelegate().stream().noneMatch(d -> d.get() == map));
    }
}
