/*
 * Renames a family from its member list. A tap on the header's name opens EditTextActivity with
 * the current name filled in. The new name is confirmed back to FamilyRelativeListActivity, and
 * the test checks it both on screen and in what the server gives the other member.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import cn.galmeria.ui.EditTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenameFamilyTest {

    @Test
    public void theNameEditedForMyFamilyIsShownAndReachesItsMembers() throws Exception {
        String mobile = "13720000041";
        String father = "13720000042";
        // The family is created on the server before sign-in, so this phone finds it once logged
        // in.
        OtherPhones.family(mobile, "我家", father, "爸爸");
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        FamilyRelativeListActivity members = host.myFamily("我家");
        // The title bar reads the name too: the tap goes to the header's name.
        members.findViewById(R.id.family_relative_list_family_name).performClick();
        EditTextActivity edit = host.runUntil(EditTextActivity.class, 10000);
        assertEquals("我家", ((EditText) edit.findViewById(R.id.edit_text_input)).getText().toString());
        host.edit("幸福一家", FamilyRelativeListActivity.class);
        host.awaitShown("幸福一家");
        // The father's phone: the server has the new name.
        assertEquals("幸福一家", OtherPhones.families(father).getJSONObject(0).getJSONObject("info").getString("name"));
    }
}
