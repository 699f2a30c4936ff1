/*
 * Pairs a student with the teacher responsible for them, for one row of a danger list: getContent
 * builds the row text and getHead the student's picture. Equality follows the student alone, so a
 * model equals another model or a bare StudentCache with the same student. A model whose student
 * is null equals nothing.
 */
package cn.galmeria.antilost;

import android.graphics.drawable.Drawable;

import cn.galmeria.cache.BaseModel;
import cn.galmeria.cache.StudentCache;
import cn.galmeria.cache.TeacherCache;

public class MonitoringDangerModel extends BaseModel {

    private StudentCache studentCache;
    private TeacherCache guider;

    public MonitoringDangerModel(StudentCache studentCache, TeacherCache guider) {
        this.studentCache = studentCache;
        this.guider = guider;
    }

    /**
     * A null student or guider leaves that name blank; the tab and the label between the names are
     * always written.
     */
    public String getContent() {
        StringBuffer sb = new StringBuffer();
        if (studentCache != null) {
            sb.append(studentCache.getName());
        }
        sb.append("\t");
        sb.append("负责人:");
        if (guider != null) {
            sb.append(guider.getName());
        }
        return sb.toString();
    }

    public Drawable getHead() {
        return studentCache.getHeadDrawable();
    }

    @Override
    public boolean equals(Object o) {
        boolean isOk = false;
        if (studentCache != null && o != null) {
            if (o instanceof MonitoringDangerModel) {
                MonitoringDangerModel temp = (MonitoringDangerModel) o;
                isOk = studentCache.equals(temp.studentCache);
            } else if (o instanceof StudentCache) {
                isOk = studentCache.equals(o);
            }
        }
        return isOk;
    }
}
