/*
 * Covers SelectTeacherModel's index key when sorted by ContactItemComparator, for both Chinese and
 * Latin names and for a teacher with no name. It also checks that TeacherManager loads the full
 * teacher list after an earlier load failed while offline. The sort tests build TeacherCache
 * objects directly; the load test signs in and switches the host's network around two
 * getAllTeachers calls.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.TeacherCache;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.TeacherManager;
import cn.galmeria.ui.contacts.ContactItemComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectTeacherModelTest {

    @Test
    public void teachersSortByThePinyinOfTheirNames() {
        List<SelectTeacherModel> teachers = new ArrayList<SelectTeacherModel>();
        for (String name : new String[] { "王老师", "bella", "李老师" }) {
            TeacherCache cache = new TeacherCache(name, CacheContainer.CacheType.TEACHER_CACHE);
            cache.setName(name);
            teachers.add(new SelectTeacherModel(cache));
        }
        Collections.sort(teachers, new ContactItemComparator());

        // Index keys are upper-case pinyin or Latin: 王老师 gives WANGLAOSHI and bella gives BELLA,
        // so the sorted order is B, L, W.
        assertEquals("BELLA", teachers.get(0).getItemForIndex());
        assertEquals("LILAOSHI", teachers.get(1).getItemForIndex());
        assertEquals("WANGLAOSHI", teachers.get(2).getItemForIndex());
    }

    @Test
    public void aTeacherWithoutANameSortsFirstAndTheOthersKeepTheirOrder() {
        List<SelectTeacherModel> teachers = new ArrayList<SelectTeacherModel>();
        for (String name : new String[] { "李老师", null, "王老师" }) {
            // Ids come from the list size (t0, t1, t2) because one of the names is null.
            TeacherCache cache = new TeacherCache("t" + teachers.size(), CacheContainer.CacheType.TEACHER_CACHE);
            cache.setName(name);
            teachers.add(new SelectTeacherModel(cache));
        }
        Collections.sort(teachers, new ContactItemComparator());

        // A null name gives a null index key, and the comparator places it before every named
        // teacher while 李 still precedes 王.
        assertEquals(null, teachers.get(0).getItemForIndex());
        assertEquals("LILAOSHI", teachers.get(1).getItemForIndex());
        assertEquals("WANGLAOSHI", teachers.get(2).getItemForIndex());
    }

    @Test
    public void teachersThatFailedToLoadAreLoadedWhenAskedAgain() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.signIn("13700000071");
        host.network(false);
        assertNull(allTeachers(host));
        host.network(true);
        assertEquals(2, ((List<?>) allTeachers(host)).size());
    }

    /** What TeacherManager answers for all the school's teachers: their list, or null on a failure. */
    private Object allTeachers(AndroidHost host) throws InterruptedException {
        // answer[0] holds the result flag and answer[1] the data. The flag is written last, so
        // once the wait sees it non-null the data is already stored.
        Object[] answer = new Object[2];
        TeacherManager.getInstance().getAllTeachers(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                answer[1] = data;
                answer[0] = result;
            }
        });
        host.await(() -> answer[0] != null, 10000);
        return answer[1];
    }
}
