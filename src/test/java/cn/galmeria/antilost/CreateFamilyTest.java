package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class CreateFamilyTest {

    @Test
    public void aFamilyCreatedFromTheDrawerIsShownAndKeptByTheServer() throws Exception {
        String mobile = "13720000001";
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("我的家庭");
        FamilyActivity families = host.runUntil(FamilyActivity.class, 10000);
        // The entry's text is not clickable itself: the tap lands on its row.
        families.findViewById(R.id.family_list_create_my_family_layout).performClick();
        CreateFamilyActivity create = host.runUntil(CreateFamilyActivity.class, 10000);
        ((EditText) create.findViewById(R.id.create_family_name)).setText("快乐一家");
        host.tap("完成");

        host.backTo(FamilyActivity.class, 10000);
        host.await(() -> AndroidHost.describe(families).contains("快乐一家"), 10000);
        // The same user on another phone: the server lists the family, owned by me.
        JSONObject family = Server.callAs(mobile, "biz.get_family", null).getJSONArray("family").getJSONObject(0);
        assertEquals("快乐一家", family.getJSONObject("info").getString("name"));
        assertEquals(Server.userid(mobile), family.getJSONObject("info").getString("owner"));
    }
}
