package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import cn.galmeria.ui.EditTextActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class TagDetailTest {

    @Test
    public void aRenamedTagSharedWithTheFamilyReachesAFamilyMemberWithItsNewName() throws Exception {
        String mobile = "13700000031";
        String mother = "13700000032";
        String mac = "0000C003";
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        Server.callAs(mobile, "biz.occupy_ble", JSONObject.parseObject("{\"mac\":\"" + mac + "\"}"));
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // The tip row reads that no tag is nearby; a tap on it opens the tag list.
        host.await(() -> AndroidHost.describe(main).contains("所有云豆都不在附近"), 10000);
        main.findViewById(R.id.main_activity_add_device).performClick();
        DeviceListActivity list = host.runUntil(DeviceListActivity.class, 10000);
        host.await(() -> AndroidHost.describe(list).contains("已绑定"), 10000);
        ListView rows = (ListView) list.findViewById(R.id.device_list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        DeviceDetailActivity page = host.runUntil(DeviceDetailActivity.class, 10000);

        host.tap("修改名字");
        EditTextActivity editor = host.runUntil(EditTextActivity.class, 10000);
        ((EditText) editor.findViewById(R.id.edit_text_input)).setText("书包");
        host.tap("完成");
        host.backWithResult(DeviceDetailActivity.class, 10000);
        host.await(() -> AndroidHost.describe(page).contains("书包"), 10000);
        host.tap("共享给家人");
        host.await(() -> AndroidHost.describe(page).contains("取消共享给家人"), 10000);

        // The mother's phone asks for her relatives' tags.
        JSONObject seen = Server.callAs(mother, "get_family_ble", JSONObject.parseObject("{\"userlist\":[\"" + Server.userid(mobile) + "\"]}"));
        JSONObject tag = seen.getJSONArray("ble").getJSONObject(0);
        assertEquals(mac, tag.getString("mac"));
        assertEquals("书包", tag.getJSONObject("detail").getString("name"));
        assertEquals("1", tag.getString("share"));
    }
}
