/*
 * Works on the alert sound screen opened from the drawer. Picking another system sound must move
 * the check mark and set the engine's global alert. Deleting the default sound through the swipe
 * menu must be refused with a toast, leaving three rows. Holding the record button and naming the
 * recording must add it to the screen and to the engine's alerts.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.galmeria.manager.biz.BizProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest {

    @Test
    public void anotherSoundBecomesTheAlertASystemSoundStaysAndARecordingIsAdded() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.signIn("13700000051");
        host.drawer("提醒声音");
        SoundSettingActivity page = host.runUntil(SoundSettingActivity.class, 10000);
        ListView list = (ListView) page.findViewById(R.id.sound_setting_list);
        // Before any choice, the default sound carries the check mark.
        assertEquals("默认", host.checkedSound(R.id.sound_setting_list));

        host.tapRow(R.id.sound_setting_list, "小手鼓");
        assertEquals("小手鼓", host.checkedSound(R.id.sound_setting_list));
        assertEquals("小手鼓", host.answer(BizProxy::getCurrentAlert).getString("global"));

        host.swipeMenu(R.id.sound_setting_list, "默认", "删除");
        assertEquals(page.getString(R.string.can_not_delete_system_voice), ShadowToast.getTextOfLatestToast());
        // The refused delete leaves the list at three rows.
        assertEquals(3, list.getCount());

        // The user holds the record button, then lets it go where it was pressed, and names the sound.
        View record = page.findViewById(R.id.sound_setting_record);
        // Down and up share one downTime; the up comes 2000 ms later at x 12, 2 px from the press,
        // so it counts as a release in place after a held recording.
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 12, 10, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("门铃");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the save that follows the positive button run on the main looper before the screen
        // and the engine are checked.
        host.idle();
        assertTrue(AndroidHost.describe(page).contains("门铃"));
        assertTrue(host.answer(BizProxy::getAlerts).containsKey("门铃"));
    }
}
