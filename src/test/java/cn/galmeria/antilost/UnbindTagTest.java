package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnbindTagTest {

    @Test
    public void myTagsSwipeMenuOffersCancelBindAndReleasesIt() throws Exception {
        String mobile = "13700000021";
        String mac = "0000C002";
        // The tag was bound to this mobile before (on another phone).
        OtherPhones.tag(mobile, mac, null, false);
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        // The tip row reads that no tag is nearby; a tap on it opens the tag list.
        host.tagList("所有云豆都不在附近", "已绑定");

        host.swipeMenu(R.id.device_list, "已绑定", "解除绑定");
        host.await(() -> "".equals(OtherPhones.tagInfo("13700000022", mac).getString("owner")), 10000);
        assertEquals("", OtherPhones.tagInfo("13700000022", mac).getString("owner"));
    }
}
