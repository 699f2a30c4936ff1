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
import android.widget.TextView;

import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.biz.BizProxy;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AlertSoundTest {

    @Test
    public void anotherSoundBecomesTheAlertASystemSoundStaysAndARecordingIsAdded() throws Exception {
        AndroidHost host = new AndroidHost(false);
        host.launch();
        LoginActivity login = host.throughGuide();
        host.logIn(login, host.askCode(login, "13700000051"));
        MainActivity main = host.runUntil(MainActivity.class, 20000);
        // The settings icon slides the drawer in.
        main.findViewById(R.id.navigation_left_image_btn).performClick();
        host.drawFrames(500);
        host.tap("提醒声音");
        SoundSettingActivity page = host.runUntil(SoundSettingActivity.class, 10000);
        ListView list = (ListView) page.findViewById(R.id.sound_setting_list);
        assertEquals("默认", checked(list));

        host.tapRow(R.id.sound_setting_list, "小手鼓");
        assertEquals("小手鼓", checked(list));
        assertEquals("小手鼓", engine(host, BizProxy::getCurrentAlert).getString("global"));

        host.swipe(R.id.sound_setting_list, 0);
        host.tap("删除");
        assertEquals(page.getString(R.string.can_not_delete_system_voice), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getCount());

        // The user holds the record button, then lets it go where it was pressed, and names the sound.
        View record = page.findViewById(R.id.sound_setting_record);
        long down = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 12, 10, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("门铃");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(AndroidHost.describe(page).contains("门铃"));
        assertTrue(engine(host, BizProxy::getAlerts).containsKey("门铃"));
    }

    /** The "value" of this phone's engine's answer to that call. */
    private static JSONObject engine(AndroidHost host, Consumer<CommonCallback> call) throws InterruptedException {
        JSONObject[] answer = new JSONObject[1];
        call.accept(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                answer[0] = ((JSONObject) data).getJSONObject("value");
            }
        });
        host.await(() -> answer[0] != null, 10000);
        return answer[0];
    }

    /** The name of the row that shows the check mark. */
    private static String checked(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.sound_item_check).getVisibility() == View.VISIBLE) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.sound_item_name)).getText().toString();
            }
        }
        return null;
    }
}
