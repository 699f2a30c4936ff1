/*
 * Sends JSON-encoded calls to a native library through EJRouter and routes the native replies back
 * to registered EjRunnable callbacks. init(Context, ...) must run first: it loads the library,
 * creates the router, the listener map and the bridge, copies the lua assets, then passes the
 * bridge to native init. async_call and on store callbacks in all_listeners_. The bridge parses
 * each native reply and chooses a listener by aux.action. A "callback" reply is matched by the
 * last "from" entry, and that listener is removed after it runs. Any other reply is matched by aux
 * "to", and that listener stays registered.
 */
package com.caltazo.JavaCaller;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;

public class JavaCaller {

    private static final String tag = "JavaCaller";
    private static JavaCaller instance = new JavaCaller();

    private EJRouter jniCaller_;
    /**
     * Call ids from async_call and method names from on share this one map. An id equal to a
     * method name therefore replaces that listener.
     */
    private HashMap<String, EjRunnable> all_listeners_;
    private RunnableWrap native2java_bridge_;

    /**
     * Native code calls run(String) on this object. run parses the JSON reply, stores it on
     * callback_ and then runs callback_.
     */
    public class RunnableWrap {

        public RunnableWrap(RunnableWrap t){
            callback_ = t.callback_;
        }

        public RunnableWrap(EjRunnable cb) {
            callback_ = cb;
        }

        public void run(String result) {
            // The result is stored before run() is called, so the callback can read it through
            // getResult.
            JSONObject obj = JSONObject.parseObject(result);
            callback_.setResult(obj);
            callback_.run();
        }

        public EjRunnable callback_;
    }

    private JavaCaller() {

    }

    private void init() {
        System.loadLibrary("epEngine");
        jniCaller_ = new EJRouter();
        all_listeners_ = new HashMap<String, EjRunnable>();

        // Dispatcher that runs for every native reply. Replies that are not JSON objects are
        // skipped, as are replies without "aux".
        native2java_bridge_ = new RunnableWrap(new EjRunnable() {
            public void run() {
                JSONObject obj = this.getResult();
                if (obj != null) {
                    Log.d(tag, "callback:" + obj.toJSONString());
                    JSONObject obj_aux = obj.getJSONObject("aux");
                    if (obj_aux != null) {
                        String action = obj_aux.getString("action");
                        if (action != null && action.equals("callback")) {
                            JSONArray from_arr = obj_aux.getJSONArray("from");
                            if (from_arr != null && from_arr.size() > 0) {
                                // The last "from" entry is the call id that async_call puts there.
                                String call_id = from_arr.getString(from_arr.size()-1);
                                if (call_id != null && !call_id.isEmpty() && all_listeners_.containsKey(call_id)) {
                                    EjRunnable run_obj = all_listeners_.get(call_id);
                                    if (run_obj != null) {
                                        run_obj.setResult(obj);
                                        run_obj.run();
                                        // Removing the listener makes an async_call callback fire
                                        // at most once.
                                        all_listeners_.remove(call_id);
                                    }
                                }
                            }
                        } else {
                            // This branch covers a missing action and any action other than
                            // "callback".
                            String method_name = obj_aux.getString("to");
                            if (method_name != null) {
                                EjRunnable runnable = all_listeners_.get(method_name);
                                if (runnable != null) {
                                    runnable.setResult(obj);
                                    runnable.run();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public void init(Context context, String module_path, String appdata_path) {

        try {
            //copy files for users
            init();
            Log.d(tag, "init");
            String luaPath = module_path + "/lua";
            FileUtils.copyAssetDirToFiles(context, luaPath);
        } catch (IOException e) {
            Log.e(tag, "init error:" + e.getMessage());
        }

        // This call sits outside the try, so native init still happens when the asset copy throws
        // IOException. The router is created inside init(), before the copy.
        jniCaller_.init(module_path, appdata_path, native2java_bridge_);
    }

    public void stop() {

    }

    public static JavaCaller getInstance() {
        return instance;
    }

    /**
     * @param id     call id, used to find cb when the callback arrives
     * @param to     target method name
     * @param param  call arguments, may be null
     * @param cb     callback, may be null
     */
    public void async_call(String id, String to, JSONObject param, EjRunnable cb) {
        JSONObject aux = new JSONObject();
        aux.put("id", id);
        aux.put("to", to);

        // With no cb, no listener is stored and no "from" array is sent. A reply then has no call
        // id to route back by.
        if (cb != null) {
            cb.resetTime();
            if (param != null)
                cb.setMethod(to + "," + param.toJSONString());
            else
                cb.setMethod(to);
            // The key is id, and the reply's last "from" entry is later matched against it.
            all_listeners_.put(id, cb);
            JSONArray from_arr = new JSONArray();
            from_arr.add(id);
            aux.put("from", from_arr);
        }

        JSONObject jobj = new JSONObject();
        // The message sent looks like
        // {"txfl_type":"call","aux":{"id":id,"to":to,"from":[id]},"args":{...}}, and "from" is
        // present only when cb is given.
        jobj.put("txfl_type", "call");
        jobj.put("aux", aux);
        // A null param is sent as an empty args object rather than left out.
        if (param == null)
            jobj.put("args", new JSONObject());
        else
            jobj.put("args", param);


        jniCaller_.native_async_call(jobj.toString());
    }

    /**
     * @param method_to 要监听的 method 名
     */
    public void on(String method_to, EjRunnable cb) {
        // A cb registered here is never removed, because replies for it are matched by aux "to"
        // and that branch keeps the listener.
        cb.isOnListener = true;
        all_listeners_.put(method_to, cb);
    }


    /**
     * This message has top-level "to" and "info" keys, without the aux and args wrapping that
     * async_call uses.
     */
    private void log(String text_){
        JSONObject log = new JSONObject();
        log.put("to", "log");
        log.put("info", text_);
        jniCaller_.native_async_call(log.toJSONString());
    }
}
