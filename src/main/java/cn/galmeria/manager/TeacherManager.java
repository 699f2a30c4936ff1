/*
 * Serves the organisation's teacher list and tracks the signed-in teacher, which is set through
 * setMe. The list is fetched once with the org ID from ClassManager and then kept. Each teacher
 * JSON is merged into CacheContainer, and the TeacherCache objects it returns are what callers
 * receive. getAllTeacheresExceptMe builds on getAllTeachers and drops the entry equal to me.
 */
package cn.galmeria.manager;

import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.TeacherCache;
import cn.galmeria.manager.biz.BizProxy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TeacherManager extends Manager{
    private static TeacherManager inst = null;
    public static TeacherManager getInstance(){
        if(inst == null){
            inst = new TeacherManager();
        }

        return inst;
    }

    /**
     * Set only by setMe and null until then.
     */
    private TeacherCache me = null;

    public TeacherCache getMe(){
        return me;
    }

    /**
     * Filled by the first successful fetch and then returned without a request. A failed fetch
     * leaves it null, so the next call fetches again.
     */
    private List<TeacherCache> teacherCacheList = null;
    /**
     * With the list already held, the caller is answered synchronously; otherwise the answer comes
     * when the request returns.
     */
    public void getAllTeachers(final CommonCallback commonCallback){
        if(teacherCacheList != null){
            callback(commonCallback, true, teacherCacheList);
        }else{
            BizProxy.getAllTeacheres(ClassManager.getInstance().getOrgID(), new CommonCallback() {
                @Override
                public void callback(boolean result, Object data) {
                    if (result) {
                        teacherCacheList = new ArrayList<>();
                        JSONArray teachers = getJSONArray((JSONObject)data, "teachers");
                        if (teachers != null) {
                            for (int i = 0; i < teachers.size(); i++) {
                                JSONObject teacher = teachers.getJSONObject(i);
                                // update stores this teacher's JSON in the cache and returns the
                                // TeacherCache that is collected.
                                TeacherCache t = (TeacherCache)CacheContainer.getInstance().update(teacher, CacheContainer.CacheType.TEACHER_CACHE);
                                teacherCacheList.add(t);
                            }
                        }

                        Manager.callback(commonCallback, true, teacherCacheList);
                    } else {
                        // The request's reason is copied onto the caller's callback before the
                        // failure is reported.
                        commonCallback.setShowReason(getShowReason());
                        Manager.callback(commonCallback, false, null);
                    }
                }
            });
        }
    }

    public void getAllTeacheresExceptMe(CommonCallback commonCallback){
        getAllTeachers(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if(result){
                    // The cast holds because on success getAllTeachers passes the ArrayList it
                    // built.
                    ArrayList<TeacherCache> list = (ArrayList<TeacherCache>)data;
                    List<TeacherCache> ret = new ArrayList<>();
                    for(TeacherCache tc : list){
                        // While me is unset, no teacher equals null, so the whole list is
                        // returned.
                        if(!tc.equals(getMe())){
                            ret.add(tc);
                        }
                    }

                    Manager.callback(commonCallback, true, ret);
                }else{
                    commonCallback.setShowReason(getShowReason());
                    Manager.callback(commonCallback, false, null);
                }
            }
        });
    }

    public void setMe(TeacherCache cache){
        me = cache;
    }

    private TeacherManager(){
        super();
    }

}
