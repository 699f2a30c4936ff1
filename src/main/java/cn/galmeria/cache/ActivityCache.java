/*
 * Holds one cached activity entry, keyed by the JSON "id" field, and fills it from server JSON.
 * The base class copies "status" and "name" through the setters listed in map(); initWithJson here
 * then appends teacher and class ids and reads the nested detail time. Setters that call
 * notifyKeypathValueChanged pass the old and new values to objects bound through the base class,
 * while setSsid, setStatus and the list setters do not. The integer state tracks progress (0 not
 * begun, 1 in progress, 2 over), and setStatus resets it to 0 for "pending".
 */
package cn.galmeria.cache;

import android.graphics.drawable.Drawable;

import cn.galmeria.antilost.R;
import cn.galmeria.manager.Manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityCache extends BaseCache {
    private String name;
    private String image;
    private String ssid;
    private String time;
    private String status;
    private List<String> teacheres = new ArrayList<String>();
    private List<String> classes = new ArrayList<String>();
    private int state = 0;

    /**
     * Built on the first map() call and returned on every later one, so every update reuses one
     * table.
     */
    private HashMap<String, String> map;

    private List<String> macs = new ArrayList<String>();


    @Override
    public void initWithJson(JSONObject jsonObject) {
        // Runs the reflective copy first, so setStatus and setName fire and notify binders before
        // the lists and time below are touched.
        super.initWithJson(jsonObject);

        JSONArray teachers = Manager.getJSONArray(jsonObject, "teachers");

        if (teachers != null) {
            // Ids are appended to the current list, and nothing clears it first. When the array
            // comes back null, the list is left as it was.
            for (int i = 0; i < teachers.size(); i++) {
                String tid = teachers.getString(i);
                this.teacheres.add(tid);
            }
        }

        JSONArray clz = Manager.getJSONArray(jsonObject, "classes");
        if (clz != null) {
            for (int i = 0; i < clz.size(); i++) {
                String cid = clz.getString(i);
                classes.add(cid);
            }
        }

        JSONObject detail = jsonObject.getJSONObject("detail");
        if (detail != null) {
            String time = detail.getString("time");
            if (time != null) {
                // Written to the field directly, so binders of "time" get no notification here,
                // unlike a call to setTime.
                this.time = time;
            }
        }
    }

    @Override
    protected HashMap<String, String> map() {
        if (map != null) {
            return map;
        }

        map = super.map();
        map.putAll((new HashMap<String, String>() {{
            put("status", "status");
            put("name", "name");
        }}));

        return map;
    }

    public ActivityCache(String key, CacheContainer.CacheType type) {
        super(key, type);
    }

    public String getName() {
        return name;
    }


    public void setName(String name) {
        // Notifies before assigning, while the old value is still readable. Bind drops an equal
        // non-null new value, so binders hear only real changes.
        notifyKeypathValueChanged("name", this.name, name);
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        notifyKeypathValueChanged("image", this.image, image);
        this.image = image;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public List<String> getTeacheres() {
        return teacheres;
    }

    public void setTeacheres(List<String> teacheres) {
        this.teacheres = teacheres;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        notifyKeypathValueChanged("time", this.time, time);
        this.time = time;
    }

    public Drawable getHeadDrawable() {
        // With no image path, falls back to the bundled activity drawable; otherwise the path is
        // loaded as a file.
        return this.image == null
                ? ResourceCache.getDrawableByResource(R.drawable.activity)
                : ResourceCache.getDrawableByFile(this.image);
    }

    public List<String> getMacs() {
        return macs;
    }

    public void setMacs(List<String> macs) {
        this.macs = macs;
    }

    public List<String> getClasses() {
        return classes;
    }

    public void setClasses(List<String> classes) {
        this.classes = classes;
    }

    public static String createKey(JSONObject jsonObject) {
        return jsonObject.getString("id");
    }

    public int getState() {
        return state;
    }

    private void setState(int state) {
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        // Only "pending" changes state; any other status string leaves state as it was.
        if ("pending".equals(status)) {
            setState(0);
        }
    }

    public boolean isNotBegin() {
        return this.state == 0;
    }
    public void setNotBegin() {
        this.state = 0;
    }

    public boolean isProgressing() {
        return this.state == 1;
    }
    public void setProgressing() {
        this.state = 1;
    }

    public boolean isOver() {
        return this.state == 2;
    }
    public void setOver() {
        this.state = 2;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ActivityCache)) {
            return false;
        }
        ActivityCache cache = (ActivityCache) o;
        // Two entries are equal when their keys match, whatever their other fields hold.
        // CacheContainer relies on this through List.contains when it records bindings.
        return getKey().equals(cache.getKey());
    }

}
