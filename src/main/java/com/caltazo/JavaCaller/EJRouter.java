/*
 * Declares three native methods with no Java bodies: init, which takes two path strings and a
 * RunnableWrap, then stop and native_async_call.
 */
package com.caltazo.JavaCaller;

public class EJRouter {

    public native void init(String modulePath, String epediaPath, JavaCaller.RunnableWrap bridge);
    public native void stop();
    public native void native_async_call(String data);


}
