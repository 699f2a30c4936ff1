/*
 * Carries the last JSON result, a timestamp and a method description for a callback. run does
 * nothing here, so subclasses override it and read the data through getResult.
 */
package com.caltazo.JavaCaller;

import com.alibaba.fastjson.JSONObject;

public class EjRunnable implements Runnable {
    private JSONObject result_obj_;
    private long time;
    private String method;
    /**
     * Set to true by JavaCaller.on for listeners registered by method name.
     */
    public boolean isOnListener = false;


    public EjRunnable() {
    }

    /**
     * Only the result is copied; time, method and isOnListener keep their defaults.
     */
    public EjRunnable(EjRunnable src){
        this.result_obj_ = src.result_obj_;
    }

    public void setResult(JSONObject result){
        result_obj_ = result;
    }

    public JSONObject getResult(){return result_obj_;}

    public long getTime(){
        return time;
    }

    public long resetTime(){
        time = System.currentTimeMillis();
        return time;
    }

    public String getMethod(){
        return method;
    }

    public void setMethod(String method){
        this.method = method;
    }

    @Override
    public void run() {

    }
}
