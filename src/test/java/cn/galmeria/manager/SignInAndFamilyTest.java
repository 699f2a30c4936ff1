package cn.galmeria.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.galmeria.antilost.AndroidHost;
import cn.galmeria.cache.FamilyCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epengine.Server;

/**
 * Sign-in and families through the app's own chain: managers, BizProxy, TXFLService, JavaCaller
 * and the engine stand-in under it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInAndFamilyTest {

    static class Answer extends CommonCallback {
        volatile boolean done, ok;
        volatile Object data;

        @Override
        public void callback(boolean result, Object data) {
            this.ok = result;
            this.data = data;
            this.done = true;
        }
    }

    private AndroidHost host;

    private Answer await(Answer answer) throws InterruptedException {
        host.await(() -> answer.done, 10000);
        return answer;
    }

    @Before
    public void startTheService() throws Exception {
        host = new AndroidHost(false);
        host.startService();
        host.await(LoginManager::isAppInit, 10000);
    }

    @Test
    public void createdFamilyComesBackFromTheServerAsMine() throws InterruptedException {
        String mobile = "13800138001";
        await(answerOf(a -> LoginManager.getInstance().getVerifyCode(mobile, a)));
        assertTrue(await(answerOf(a -> LoginManager.getInstance().login(Server.verifyCode(mobile), a))).ok);
        String me = FamilyRelativeManager.getInstance().getMe().getKey();

        assertTrue(await(answerOf(a -> FamilyRelativeManager.getInstance().addFamily("我的家", null, a))).ok);
        assertTrue(await(answerOf(a -> FamilyRelativeManager.getInstance().getFamily(a))).ok);

        // The owner is known only from the server's stored family.
        FamilyCache mine = FamilyRelativeManager.getInstance().getMyFamily();
        assertNotNull(mine);
        assertEquals("我的家", mine.getName());
        assertEquals(me, mine.getOwnerID());
        assertEquals(1, mine.getMember().size());
        assertEquals(me, mine.getMember().get(0).getKey());
    }

    private interface Call {
        void with(Answer answer);
    }

    private static Answer answerOf(Call call) {
        Answer answer = new Answer();
        call.with(answer);
        return answer;
    }
}
