package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

@RunWith(RobolectricTestRunner.class)
public class VerifyTagTest {

    @Test
    public void theGenuineCheckShowsHowManyPeopleHaveCheckedTheTag() throws Exception {
        String mobile = "13700000051";
        String mac = "0000C005";
        OtherPhones.tag(mobile, mac, null, false);
        // Someone else checked this tag before.
        Server.callAs("13700000052", "biz.anti_forgery", JSONObject.parseObject("{\"mac\":\"" + mac + "\",\"prv\":\"\"}"));
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        // The tip row reads that no tag is nearby; a tap on it opens the tag list.
        host.tagList("所有云豆都不在附近", "已绑定");
        host.tagPage("已绑定");

        host.tap("正品验证");
        VerifyActivity first = host.runUntil(VerifyActivity.class, 10000);
        host.awaitShown("共经过 2 人检测");
        first.onBackPressed();
        host.backTo(DeviceDetailActivity.class, 10000);

        // I check again while the network is gone, then once it is back: still two people.
        host.networkUntold(false);
        host.tap("正品验证");
        VerifyActivity verify = host.runUntil(VerifyActivity.class, 10000);
        host.awaitShown("网络验证超时，请重新验证");
        host.network(true);
        host.tap("重新验证");
        host.awaitShown("共经过 2 人检测");
        ImageView picture = verify.findViewById(R.id.verify_imageview);
        assertEquals(R.drawable.icon, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
