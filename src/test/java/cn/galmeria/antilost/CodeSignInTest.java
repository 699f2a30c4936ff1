package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class CodeSignInTest {

    @Test
    public void aWrongCodeIsRefusedThenTheRightOneReachesTheMainScreenWithFamilyAndTags() throws Exception {
        String mobile = "13700000001";
        String mother = "13700000002";
        // Another phone: the mother makes a family with this mobile in it and shares her tag.
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mother, "biz.set_user_info", JSONObject.parseObject("{\"detail\":{\"name\":\"妈妈\"}}"));
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        Server.callAs(mother, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"0000A001\"}"));
        Server.callAs(mother, "biz.set_ble_info", JSONObject.parseObject("{\"mac\":\"0000A001\",\"info\":{\"name\":\"妈妈的钥匙\"},\"share\":true}"));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        String code = host.askCode(login, mobile);

        host.logIn(login, code.equals("0000") ? "1111" : "0000");
        host.await(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("验证码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login_input_layout).isShown());

        host.logIn(login, code);
        MainActivity main = host.runUntil(MainActivity.class, 20000);
        host.await(() -> AndroidHost.describe(main).contains("妈妈"), 10000);
        BluetoothDataCache tag = (BluetoothDataCache) CacheContainer.getInstance().getCache("0000A001", CacheContainer.CacheType.BLUETOOTH_CACHE);
        assertEquals("妈妈的钥匙", tag.getName());
    }
}
