package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class AddRelativeTest {

    @Test
    public void aRelativeAddedByMobileAndNameJoinsMyFamily() throws Exception {
        String mobile = "13720000011";
        String father = "13720000012";
        String fid = Server.callAs(mobile, "biz.create_family", JSONObject.parseObject("{\"name\":\"我家\"}")).getString("family");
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
        host.tap("添加家人");
        AddRelativeActivity add = host.runUntil(AddRelativeActivity.class, 10000);
        ((EditText) add.findViewById(R.id.add_relative_phone)).setText(father);
        ((EditText) add.findViewById(R.id.add_relative_name)).setText("爸爸");
        host.tap("添加");

        host.backTo(FamilyRelativeListActivity.class, 10000);
        host.await(() -> AndroidHost.describe(members).contains("爸爸(" + father + ")"), 10000);
        // The father's phone: the server has him in my family.
        JSONArray his = Server.callAs(father, "biz.get_family", null).getJSONArray("family");
        assertEquals(1, his.size());
        assertEquals(fid, his.getJSONObject(0).getString("id"));
    }
}
