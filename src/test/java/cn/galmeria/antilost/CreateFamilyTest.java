/*
 * Creates a family from the family screen and checks that it is listed both on screen and by the
 * server, with me as owner. It then checks that the finished family screen is dropped from the
 * manager's delegates.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.galmeria.manager.FamilyRelativeManager;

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
        host.signIn(mobile);

        FamilyActivity families = host.families();
        host.tap("创建我的家庭");
        CreateFamilyActivity create = host.runUntil(CreateFamilyActivity.class, 10000);
        ((EditText) create.findViewById(R.id.create_family_name)).setText("快乐一家");
        host.tap("完成");

        // Creating returns to the family screen, where the new name must appear.
        host.backTo(FamilyActivity.class, 10000);
        host.awaitShown("快乐一家");
        // The same user on another phone: the server lists the family, owned by me.
        JSONObject family = OtherPhones.families(mobile).getJSONObject(0);
        assertEquals("快乐一家", family.getJSONObject("info").getString("name"));
        assertEquals(Server.userid(mobile), family.getJSONObject("info").getString("owner"));

        // Back on the main screen, the closed family screen is let go of.
        families.finish();
        host.backTo(MainActivity.class, 10000);
        assertTrue(FamilyRelativeManager.getInstance().getDelegate().stream().noneMatch(d -> d.get() == families));
    }
}
