/*
 * Adds a child through ChildrenManager and dispatches a device mac to it. It checks that
 * getDeviceOwener returns that same child for the mac and null for a mac never dispatched.
 */
package cn.galmeria.manager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.galmeria.cache.ChildCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChildrenManagerTest {

    @Test
    public void aDeviceBelongsToTheChildItWasDispatchedTo() {
        final List<?>[] children = new List<?>[1];
        ChildrenManager manager = ChildrenManager.getInstance();
        manager.getAllChildren(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                children[0] = (List<?>) data;
            }
        });
        manager.addChildren("小明", "6", true, null);
        // The test relies on the list handed to getAllChildren's callback holding the child just
        // added, as its last element.
        ChildCache child = (ChildCache) children[0].get(children[0].size() - 1);

        manager.dispatchDevice("0A1B2C3D", child);

        assertSame(child, manager.getDeviceOwener("0A1B2C3D"));
        assertNull(manager.getDeviceOwener("FFFFFFFF"));
    }
}
