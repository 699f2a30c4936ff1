/*
 * Another phone puts this user in the mother's family. The user then leaves it from the family's
 * member screen after confirming a dialog. The test checks both the family list here and the
 * member list that the mother's phone reads from the server.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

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
        OtherPhones.family(mother, "妈妈的家", mobile, "我");
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        FamilyActivity families = host.families();
        host.tap("妈妈的家");
        host.runUntil(FamilyRelativeListActivity.class, 10000);
        host.tap("退出");
        // getLatestDialog returns the last dialog shown, which here is the confirmation opened by
        // the quit tap.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(families.getString(R.string.are_you_quit), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.backTo(FamilyActivity.class, 10000);
        // Polls rather than checking once, so the list has time to drop the family's row after the
        // return.
        host.await(() -> !AndroidHost.describe(families).contains("妈妈的家"), 10000);
        // The mother's phone: I am no longer in her family.
        String members = OtherPhones.families(mother).getJSONObject(0).getJSONArray("member").toJSONString();
        assertFalse(members.contains(Server.userid(mobile)));
    }
}
