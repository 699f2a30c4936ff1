package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import cn.galmeria.ui.EditTextActivity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class EditMyNameTest {

    @Test
    public void theNewNameShowsInTheDrawerAndReachesMyFamily() throws Exception {
        String mobile = "13700000021";
        String mother = "13700000022";
        // Another phone: the mother puts this mobile in her family under the name 小明.
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"小明\"}"));

        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        // The settings icon slides the drawer in.
        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("小明");
        EditTextActivity edit = host.runUntil(EditTextActivity.class, 10000);
        ((EditText) edit.findViewById(R.id.edit_text_input)).setText("明明");
        host.tap("完成");
        host.backWithResult(MainActivity.class, 10000);
        TextView name = (TextView) main.findViewById(R.id.setting_person_name);
        host.await(() -> "明明".contentEquals(name.getText()), 10000);
        // The mother's phone asks the server about this user.
        JSONObject info = Server.callAs(mother, "biz.get_user_info", JSONObject.parseObject("{\"userid\":\"" + Server.userid(mobile) + "\"}"));
        assertEquals("明明", info.getJSONObject("info").getJSONObject("detail").getString("name"));
    }
}
