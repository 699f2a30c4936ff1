/*
 * Drives the app end to end through AndroidHost: the user signs in, opens a family, and adds a
 * relative by phone and name. The test checks both the shown row and the server's family list for
 * the relative's number.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddRelativeTest {

    @Test
    public void aRelativeAddedByMobileAndNameJoinsMyFamily() throws Exception {
        String mobile = "13720000011";
        String father = "13720000012";
        // The family is made on the server for this mobile before sign-in, so it shows under "我家";
        // fid is checked at the end.
        String fid = OtherPhones.family(mobile, "我家");
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        host.myFamily("我家");
        host.tap("添加家人");
        AddRelativeActivity add = host.runUntil(AddRelativeActivity.class, 10000);
        ((EditText) add.findViewById(R.id.add_relative_phone)).setText(father);
        ((EditText) add.findViewById(R.id.add_relative_name)).setText("爸爸");
        host.tap("添加");

        host.backTo(FamilyRelativeListActivity.class, 10000);
        host.awaitShown("爸爸(" + father + ")");
        // The father's phone: the server has him in my family.
        JSONArray his = OtherPhones.families(father);
        // Exactly one family on the relative's side, and it is the one created above.
        assertEquals(1, his.size());
        assertEquals(fid, his.getJSONObject(0).getString("id"));
    }
}
