package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import cn.galmeria.ui.EditTextActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class RenameFamilyTest {

    @Test
    public void theNameEditedForMyFamilyIsShownAndReachesItsMembers() throws Exception {
        String mobile = "13720000041";
        String father = "13720000042";
        String fid = Server.callAs(mobile, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mobile, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + father + "\",\"name\":\"爸爸\"}"));
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("我的家庭");
        FamilyActivity families = host.runUntil(FamilyActivity.class, 10000);
        families.findViewById(R.id.family_list_my_family_layout).performClick();
        FamilyRelativeListActivity members = host.runUntil(FamilyRelativeListActivity.class, 10000);
        // The title bar reads the name too: the tap goes to the header's name.
        members.findViewById(R.id.family_relative_list_family_name).performClick();
        EditTextActivity edit = host.runUntil(EditTextActivity.class, 10000);
        EditText text = (EditText) edit.findViewById(R.id.edit_text_input);
        assertEquals("我家", text.getText().toString());
        text.setText("幸福一家");
        host.tap("完成");

        host.backWithResult(FamilyRelativeListActivity.class, 10000);
        host.await(() -> AndroidHost.describe(members).contains("幸福一家"), 10000);
        // The father's phone: the server has the new name.
        JSONObject his = Server.callAs(father, "biz.get_family", null).getJSONArray("family").getJSONObject(0);
        assertEquals("幸福一家", his.getJSONObject("info").getString("name"));
    }
}
