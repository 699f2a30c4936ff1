/*
 * Signs in with a code from the login screen. A wrong code must raise an error toast and keep the
 * input shown. The right code must reach the main screen with the family and the tag that another
 * account set up beforehand.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CodeSignInTest {

    @Test
    public void aWrongCodeIsRefusedThenTheRightOneReachesTheMainScreenWithFamilyAndTags() throws Exception {
        String mobile = "13700000001";
        String mother = "13700000002";
        // Another phone: the mother makes a family with this mobile in it and shares her tag.
        OtherPhones.name(mother, "妈妈");
        OtherPhones.family(mother, "我家", mobile, "我");
        OtherPhones.tag(mother, "0000A001", "妈妈的钥匙", true);

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        String code = host.askCode(login, mobile);

        // Picks a code that surely differs from the real one: if the sent code is 0000 it sends
        // 1111, otherwise it sends 0000.
        host.logIn(login, code.equals("0000") ? "1111" : "0000");
        host.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login_input_layout).isShown());

        host.logIn(login, code);
        host.runUntil(MainActivity.class, 20000);
        host.awaitShown("妈妈");
        // The shared tag must be cached under its mac, with the name its owner gave it.
        BluetoothDataCache tag = (BluetoothDataCache) CacheContainer.getInstance().getCache("0000A001", CacheContainer.CacheType.BLUETOOTH_CACHE);
        assertEquals("妈妈的钥匙", tag.getName());
    }
}
