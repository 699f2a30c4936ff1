package epengine;

import com.caltazo.JavaCaller.EJRouter;
import com.caltazo.JavaCaller.JavaCaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine epEngine (library and Lua scripts, which cannot be had): a
 * Robolectric shadow of EJRouter's native methods. init keeps JavaCaller's bridge for the answers
 * and events; native_async_call hands each message to the in-memory Server, which answers on its
 * own thread. Named in src/test/resources/robolectric.properties.
 */
@Implements(EJRouter.class)
public class ShadowEJRouter {

    @Implementation
    protected void init(String modulePath, String epediaPath, JavaCaller.RunnableWrap bridge) {
        Server.attach(bridge, epediaPath);
    }

    @Implementation
    protected void stop() {
        Server.attach(null, null);
    }

    @Implementation
    protected void native_async_call(String data) {
        Server.receive(data);
    }
}
