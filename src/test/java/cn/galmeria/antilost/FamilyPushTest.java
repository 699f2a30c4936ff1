package cn.galmeria.antilost;

import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class FamilyPushTest {

    @Test
    public void whatAnotherPhoneChangesInAFamilyOfMineShowsWithoutAnyActionOfMine() throws Exception {
        String mobile = "13720000051";
        String mother = "13720000052";
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);
        host.await(() -> AndroidHost.describe(main).contains("还没有家人"), 10000);

        // Another phone: the mother makes a family and adds this mobile to it.
        Server.callAs(mother, "biz.set_user_info", JSONObject.parseObject("{\"detail\":{\"name\":\"妈妈\"}}"));
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"妈妈的家\"}")).getString("family");
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        host.await(() -> AndroidHost.describe(main).contains("妈妈"), 10000);
        assertFalse(AndroidHost.describe(main).contains("还没有家人"));

        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("我的家庭");
        FamilyActivity families = host.runUntil(FamilyActivity.class, 10000);
        host.await(() -> AndroidHost.describe(families).contains("妈妈的家"), 10000);
        // The mother renames her family while my family screen is open.
        Server.callAs(mother, "biz.set_family_info", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"name\":\"温馨小家\"}"));
        host.await(() -> AndroidHost.describe(families).contains("温馨小家"), 10000);
    }
}
