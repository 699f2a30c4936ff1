/*
 * Feeds the app an outing-start message that lists its devices as a JSON array of tag ids. The
 * test checks that the main screen shows the outing running and that the tag's bluetooth cache
 * entry is marked as monitored.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertTrue;

import cn.galmeria.bizservice.TXFLService;
import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class OutingStartArrayTest {

    @Test
    public void aTagThatTheStartOfAnOutingListsInAnArrayIsWatched() throws Exception {
        String mobile = "13700000023", tag = "0000C023";
        OtherPhones.tag(mobile, tag, "水壶", false);
        AndroidHost host = new AndroidHost(false);
        MainActivity main = host.signIn(mobile);
        // The start message is sent only once the tag has a bluetooth cache entry, which the final
        // isMonitor check reads.
        host.await(() -> CacheContainer.getInstance().contians(tag, CacheContainer.CacheType.BLUETOOTH_CACHE), 10000);

        // The engine brings the server's start of an outing that lists its tags as an array.
        TXFLService.on("{\"aux\":{\"to\":\"active_start\"},\"args\":{\"msg\":{\"stanza\":{\"ssid\":\"s23\",\"owner\":\""
                + Server.userid(mobile) + "\",\"devices\":[\"" + tag + "\"]}}}}");
        host.await(() -> AndroidHost.describe(main).contains("活动进行中"), 10000);
        assertTrue(((BluetoothDataCache) CacheContainer.getInstance().getCache(tag, CacheContainer.CacheType.BLUETOOTH_CACHE)).isMonitor());
    }
}
