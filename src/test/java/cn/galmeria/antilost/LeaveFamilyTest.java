package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class LeaveFamilyTest {

    @Test
    public void iLeaveAFamilyIJoinedAfterConfirming() throws Exception {
        String mobile = "13720000031";
        String mother = "13720000032";
        String fid = Server.callAs(mother, "biz.create_family", JSONObject.parseObject("{\"name\":\"妈妈的家\"}")).getString("family");
        Server.callAs(mother, "biz.add_family_member", JSONObject.parseObject("{\"family\":\"" + fid + "\",\"mobile\":\"" + mobile + "\",\"name\":\"我\"}"));
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, mobile));
        MainActivity main = host.runUntil(MainActivity.class, 20000);

        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("我的家庭");
        FamilyActivity families = host.runUntil(FamilyActivity.class, 10000);
        ListView others = (ListView) families.findViewById(R.id.other_family_list);
        others.performItemClick(others.getChildAt(0), 0, others.getItemIdAtPosition(0));
        host.runUntil(FamilyRelativeListActivity.class, 10000);
        host.tap("退出");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(families.getString(R.string.are_you_quit), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.backTo(FamilyActivity.class, 10000);
        host.await(() -> !AndroidHost.describe(families).contains("妈妈的家"), 10000);
        // The mother's phone: I am no longer in her family.
        JSONObject hers = Server.callAs(mother, "biz.get_family", null).getJSONArray("family").getJSONObject(0);
        assertFalse(hers.getJSONArray("member").toJSONString().contains(Server.userid(mobile)));
    }
}
