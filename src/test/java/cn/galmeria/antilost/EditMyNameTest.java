package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditMyNameTest {

    @Test
    public void theNewNameShowsInTheDrawerAndReachesMyFamily() throws Exception {
        String mobile = "13700000021";
        String mother = "13700000022";
        // Another phone: the mother puts this mobile in her family under the name 小明.
        OtherPhones.family(mother, "我家", mobile, "小明");

        AndroidHost host = new AndroidHost(false);
        MainActivity main = host.signIn(mobile);
        host.drawer("小明");
        host.edit("明明", MainActivity.class);
        TextView name = (TextView) main.findViewById(R.id.setting_person_name);
        host.await(() -> "明明".contentEquals(name.getText()), 10000);
        // The mother's phone asks the server about this user.
        assertEquals("明明", OtherPhones.userDetail(mother, mobile).getString("name"));
    }
}
