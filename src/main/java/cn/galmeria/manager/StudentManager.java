/*
 * Binds devices, identified by MAC, to students and answers which devices belong to whom from
 * cached StudentCache objects. A successful server bind also adds the device to the cached student
 * and recalculates its class's assigned-device count, so the cache matches the server without a
 * reload. The map form issues one bind per student and gathers the results through the shared
 * counting callback.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.BaseCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.ClassCache;
import cn.galmeria.cache.StudentCache;
import cn.galmeria.manager.biz.BizProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StudentManager extends Manager {
    private static StudentManager inst = null;
    public static StudentManager getInstance(){
        if(inst == null){
            inst = new StudentManager();
        }
        return inst;
    }

    /**
     * BizProxy takes the student ID before the MAC, the reverse of this method's parameters. The
     * show reason is copied onto commonCallback before forwarding, so commonCallback must not be
     * null.
     */
    public void dispatchDevice(final String mac, final String stuID, final CommonCallback commonCallback){
        BizProxy.bindDeviceWithStudent(stuID, mac, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if(result){
                    setStudentHasDeivce(stuID, mac);
                }
                commonCallback.setShowReason(getShowReason());
                Manager.callback(commonCallback, result, data);
            }
        });
    }

    /**
     * Keys are student IDs and values are MACs. The count is set to the map size before any
     * request, so the outer callback waits for the successes. ret collects MAC -> true and is
     * shared by all the requests. On failure the reason is set on the outer callback and also
     * passed as the data.
     */
    public void dispatchDevice(Map<String,String> map, final CommonCallback callback){
        Set<String> keys = map.keySet();
        final Map<String,Boolean> ret = new HashMap<>();
        callback.initCount(map.size());
        for(final String k : keys){
            final String value = map.get(k);
            dispatchDevice(value, k, new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    if(result){
                        ret.put(value, result);
                        Manager.callback(callback, true, ret);
                    }else{
                        callback.setShowReason(getShowReason());
                        Manager.callback(callback, false, getShowReason());
                    }
                }
            });
        }
    }

    /**
     * Joins every cached student's device list; a device listed under two students appears twice.
     */
    public List<String> getHasDiapatchDeviceAddress(){
        List<String> ret = new ArrayList<>();
        List<BaseCache> studentCacheList = CacheContainer.getInstance().getList(CacheContainer.CacheType.STUDENT_CACHE);
        for(BaseCache cache : studentCacheList){
            StudentCache studentCache = (StudentCache)cache;
            ret.addAll(studentCache.getDevices());
        }

        return ret;
    }

    //根据设备获得学生对象，如果不存在返回null
    public StudentCache getStudentByDevice(String deviceID){
        // Returns the first cached student whose device list contains the ID.
        List<BaseCache> list = CacheContainer.getInstance().getList(CacheContainer.CacheType.STUDENT_CACHE);
        for(BaseCache cache : list){
            StudentCache studentCache = (StudentCache)cache;
            if(studentCache.getDevices().contains(deviceID)){
                return studentCache;
            }
        }

        return null;
    }

    /**
     * The student and its class must already be cached, because neither lookup result is checked
     * for null.
     */
    private void setStudentHasDeivce(String stuID, String deviceID){
        StudentCache studentCache = (StudentCache)CacheContainer.getInstance().getCache(stuID, CacheContainer.CacheType.STUDENT_CACHE);
        studentCache.addDevice(deviceID);

        ClassCache classCache = (ClassCache)CacheContainer.getInstance().getCache(studentCache.getClassID(), CacheContainer.CacheType.ClASS_CACHE);
        classCache.recalcAssignDeivceCount();
    }

    private StudentManager(){
        super();
    }
}
