/*
 * Turns the network off and waits for the main screen's network banner to show, while the mother
 * adds this user to her family. The test then turns the network back on and waits for the banner
 * to hide and for the mother's name to appear.
 */
package cn.galmeria.antilost;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkBannerTest {

    @Test
    public void theBannerShowsWhileTheNetworkIsGoneAndWhatCameMeanwhileArrivesWhenItIsBack() throws Exception {
        String mobile = "13720000061";
        String mother = "13720000062";
        AndroidHost host = new AndroidHost(false);
        MainActivity main = host.signIn(mobile);
        host.awaitShown("还没有家人");
        View banner = main.findViewById(R.id.main_network_state);

        host.network(false);
        host.await(() -> banner.getVisibility() == View.VISIBLE, 10000);
        // Meanwhile the mother adds this mobile to her family.
        OtherPhones.name(mother, "妈妈");
        OtherPhones.family(mother, "妈妈的家", mobile, "我");

        host.network(true);
        host.await(() -> banner.getVisibility() == View.GONE, 10000);
        host.awaitShown("妈妈");
    }
}
