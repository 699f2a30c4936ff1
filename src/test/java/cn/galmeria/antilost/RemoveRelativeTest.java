/*
 * Covers two ways a family loses a member. Deleting the father through the swipe menu on the
 * family's member list leaves him in no family on the server. A FamilyCache given a null member
 * list reports an empty list. The first test builds the family through OtherPhones before sign-in,
 * so the list already holds the father when it opens.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.FamilyCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoveRelativeTest {

    @Test
    public void aRelativeDeletedFromHisSwipeMenuLeavesMyFamily() throws Exception {
        String mobile = "13720000021";
        String father = "13720000022";
        OtherPhones.family(mobile, "我家", father, "爸爸");
        AndroidHost host = new AndroidHost(false);
        host.signIn(mobile);

        FamilyRelativeListActivity members = host.myFamily("我家");
        // Rows in this list are labelled as name followed by the mobile in brackets.
        host.swipeMenu(R.id.family_relative_list, "爸爸(" + father + ")", "删除");

        // The deletion completes asynchronously, so the rendered list is polled for up to 10
        // seconds before the server is asked.
        host.await(() -> !AndroidHost.describe(members).contains("爸爸"), 10000);
        // His phone: the server has him in no family any more.
        assertEquals(0, OtherPhones.families(father).size());
    }

    @Test
    public void aFamilyWhoseMemberListIsSetToNullHasNoMembers() {
        FamilyCache family = new FamilyCache("f1", CacheContainer.CacheType.FAMILY_CACHE);
        family.setMember(null);
        assertTrue(family.getMember().isEmpty());
    }
}
