/*
 * Starts the app's service and hands the data manager a connected device with a 29-byte record. It
 * then checks that the tag is cached under the id in that record, not under the device address.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import cn.galmeria.bluetooth.BluetoothDataManager;
import cn.galmeria.cache.CacheContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectedTagTest {

    @Test
    public void aTagThatConnectsIsKeptUnderItsOwnId() throws Exception {
        new AndroidHost(false).startService();
        // The tag's iBeacon record carries its id, 0000C008, at byte 25.
        byte[] record = new byte[29];
        // Bytes 25 and 26 stay zero, so bytes 25 to 28 read 00 00 C0 08.
        record[27] = (byte) 0xC0;
        record[28] = 0x08;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        BluetoothDataManager.getInstance().addConnected(device, record);
        assertNotNull(CacheContainer.getInstance().getCache("0000C008", CacheContainer.CacheType.BLUETOOTH_CACHE));
    }
}
