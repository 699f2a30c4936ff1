/*
 * Renames a tag from its detail page and shares it with the family. Then, acting as the mother, it
 * asks the server for her relatives' tags and expects this tag with its new name and share set to
 * 1.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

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
        OtherPhones.family(mother, "我家", mobile, "我");
        // The tag has no name yet, so its row is found by the status text 已绑定.
        OtherPhones.tag(mobile, mac, null, false);
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        // The tip row reads that no tag is nearby; a tap on it opens the tag list.
        host.tagList("所有云豆都不在附近", "已绑定");
        host.tagPage("已绑定");

        host.tap("修改名字");
        host.edit("书包", DeviceDetailActivity.class);
        host.awaitShown("书包");
        host.tap("共享给家人");
        // Waiting for the button to read 取消共享给家人 ensures the share request finished before the
        // server is queried.
        host.awaitShown("取消共享给家人");

        // The mother's phone asks for her relatives' tags.
        JSONObject seen = Server.callAs(mother, "get_family_ble", JSONObject.parseObject("{\"userlist\":[\"" + Server.userid(mobile) + "\"]}"));
        JSONObject tag = seen.getJSONArray("ble").getJSONObject(0);
        assertEquals(mac, tag.getString("mac"));
        assertEquals("书包", tag.getJSONObject("detail").getString("name"));
        assertEquals("1", tag.getString("share"));
    }
}
