/*
 * Cached class entry keyed by "classid" and filled from the JSON name and detail.child_age. It
 * holds the class's students and two counts that binders can watch. studentCount follows
 * setStudents and clearStudent, and recalcAssignDeivceCount recomputes assignDeviceCount from the
 * students' devices.
 */
package cn.galmeria.cache;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassCache extends BaseCache {
    private String name;
    private String age;
    private HashMap<String, String> map;
    private int studentCount;
    private int assignDeviceCount;


    public ClassCache(String key, CacheContainer.CacheType type) {
        super(key, type);
    }

    @Override
    protected HashMap<String, String> map() {
        if (map != null) {
            return map;
        }

        map = super.map();
        map.putAll((new HashMap<String, String>() {{
            put("name", "name");
            // The nested child_age value under detail goes to setAge, which notifies no binders.
            put("detail.child_age", "age");
        }}));

        return map;
    }

    private List<StudentCache> students = new ArrayList<StudentCache>();

    public List<StudentCache> getStudents() {
        return students;
    }

    public void setStudents(List<StudentCache> students) {
        if (students == null) {
            // Null clears the currently held list in place, and the count becomes 0.
            clearStudent();
        } else {
            // The caller's list is kept by reference, so adding to it later does not update
            // studentCount.
            this.students = students;
            setStudentCount(students.size());
        }
    }

    public void clearStudent() {
        students.clear();
        setStudentCount(0);
    }

    public String getName() {
        return name;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public void setStudentCount(int studentCount) {
        // Old and new ints are boxed, and Bind drops equal counts, so binders hear only real
        // changes.
        notifyKeypathValueChanged("studentCount", this.studentCount, studentCount);

        this.studentCount = studentCount;
    }

    public int getAssignDeviceCount() {
        return assignDeviceCount;
    }

    public void setAssignDeviceCount(int assignDeviceCount) {
        notifyKeypathValueChanged("assignDeviceCount", this.assignDeviceCount, assignDeviceCount);

        this.assignDeviceCount = assignDeviceCount;
    }

    public void recalcAssignDeivceCount() {
        int count = 0;
        for (StudentCache studentCache : students) {
            // Counts students with at least one device and expects getDevices() to be non-null.
            // For example, three students of whom two have devices give 2.
            if (!studentCache.getDevices().isEmpty()) {
                count++;
            }
        }

        setAssignDeviceCount(count);
    }

    public static String createKey(JSONObject jsonObject) {
        return jsonObject.getString("classid");
    }

    public void setName(String name) {
        notifyKeypathValueChanged("name", this.name, name);

        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }
}
