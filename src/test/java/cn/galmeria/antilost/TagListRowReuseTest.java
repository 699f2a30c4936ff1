/*
 * Checks that when the tag list's adapter rebinds a row view from one tag to another, the signal
 * icon follows the new tag. The bag's tag is kept in range until its RSSI level is positive, so
 * its row shows a different signal from the keys' row before the view is reused.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagListRowReuseTest {

    @Test
    public void aRowReusedForAnotherTagShowsThatTagsSignal() throws Exception {
        String mobile = "13700000035";
        String near = "0000C035";
        OtherPhones.tag(mobile, near, "书包", false);
        OtherPhones.tag(mobile, "0000C036", "钥匙", false);
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        host.myTags("钥匙");
        BluetoothDataCache bag = (BluetoothDataCache) CacheContainer.getInstance().getCache(near, CacheContainer.CacheType.BLUETOOTH_CACHE);
        host.inRangeUntil(near, () -> bag.getRSSILevel() > 0, 10000);

        // The list scrolls: the bag's row view is given to the keys' row.
        ListView rows = (ListView) host.current().findViewById(R.id.device_list);
        // The adapter's order isn't fixed, so the bag's position is looked up, and 1 - bagAt is
        // the keys' row.
        int bagAt = rows.getAdapter().getItem(0) == bag ? 0 : 1;
        View reused = rows.getAdapter().getView(1 - bagAt, rows.getAdapter().getView(bagAt, null, rows), rows);
        BluetoothDataCache keys = (BluetoothDataCache) rows.getAdapter().getItem(1 - bagAt);
        assertSame(keys.getRSSIDrawable(), ((ImageView) reused.findViewById(R.id.device_list_neayby)).getDrawable());
    }
}
