package cn.galmeria.antilost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInRetryTest {

    @Test
    public void aSavedLoginThatMeetsNoNetworkOffersARetryThatSignsInOnceItIsBack() throws Exception {
        String mobile = "13720000071";
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);
        host.closeTask();

        // The network goes, and the app signs in by itself before its receiver has heard of it.
        host.networkUntold(false);
        host.launch();
        host.runUntil(LoginActivity.class, 20000);
        host.awaitShown("网络连接失败，点击重新登录");

        host.network(true);
        host.tap("网络连接失败，点击重新登录");
        host.runUntil(MainActivity.class, 20000);
    }
}
