package cn.galmeria.antilost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.manager.FamilyRelativeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest {

    /** My tag with that mac and status, as get_family_ble would store it, and its page. */
    private DeviceDetailActivity openMyTag(String mac, String status) {
        JSONObject me = new JSONObject();
        me.put("userid", "u1");
        // Makes user u1 the signed-in person, so the tag whose owner is u1 counts as mine.
        FamilyRelativeManager.getInstance().setMe((RelativeCache) CacheContainer.getInstance().update(me, CacheContainer.CacheType.RELATIVE_CACHE));
        JSONObject ble = new JSONObject();
        ble.put("mac", mac);
        ble.put("owner", "u1");
        ble.put("status", status);
        // Caches the tag keyed by its mac; the page is given the same mac in the data extra.
        CacheContainer.getInstance().update(ble, CacheContainer.CacheType.BLUETOOTH_CACHE);
        Intent intent = new Intent().putExtra("data", mac);
        return Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
    }

    @Test
    public void cancellingTheLostReportIsOfferedOnlyWhileTheTagIsLost() throws InterruptedException {
        String mac = "AA:BB:CC:00:00:02";
        DeviceDetailActivity page = openMyTag(mac, "normal");
        // A normal tag has no lost report to cancel, so the control stays hidden.
        assertFalse(page.findViewById(R.id.device_detail_cancel_lost).isShown());

        ((BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE)).setLostDevice();
        // The change reaches the page through the background thread, then the main looper.
        for (int i = 0; i < 500 && !page.findViewById(R.id.device_detail_cancel_lost).isShown(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(page.findViewById(R.id.device_detail_cancel_lost).isShown());
    }
}
