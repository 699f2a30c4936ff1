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
        MainActivity main = host.signIn(mobile);
        host.awaitShown("还没有家人");

        // Another phone: the mother makes a family and adds this mobile to it.
        OtherPhones.name(mother, "妈妈");
        String fid = OtherPhones.family(mother, "妈妈的家", mobile, "我");
        host.awaitShown("妈妈");
        assertFalse(AndroidHost.describe(main).contains("还没有家人"));

        host.families();
        host.awaitShown("妈妈的家");
        // The mother renames her family while my family screen is open.
        Server.callAs(mother, "biz.set_family_info", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"name\":\"温馨小家\"}"));
        host.awaitShown("温馨小家");
    }
}
