/*
 * Lets the user pick, preview, delete and record alert sounds. The list is filled from SoundUtil
 * and reloaded from it after each delete or save. The adapter tracks the checked name, which is
 * also written to Alert. Tapping a row both selects it and toggles preview playback, while swiping
 * a row offers delete, which is refused for built-in sounds. Holding the record button records
 * until release; a release far from the press point cancels, otherwise the clip is named in a
 * dialog that stays open until the name is accepted.
 */
package cn.galmeria.antilost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.UmengUtil;
import cn.galmeria.ui.DensityUtil;
import cn.galmeria.ui.SwipeMenu;
import cn.galmeria.ui.SwipeMenuCreator;
import cn.galmeria.ui.SwipeMenuItem;
import cn.galmeria.ui.SwipeMenuListView;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.Alert;
import cn.galmeria.util.BaseActivity;
import cn.galmeria.util.SoundUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SoundSettingActivity extends BaseActivity {

    private SwipeMenuListView listView;
    private List<SoundModel> list = new ArrayList<SoundModel>();
    private AlertSoundListAdaptor adaptor;
    /**
     * Row currently previewing, or -1 when none is. A second tap on the same row uses it to stop
     * playback instead of restarting it.
     */
    private int playIndex = -1;
    private ImageButton record;

    /**
     * Press and release points of the record button, compared on release to decide between saving
     * and cancelling.
     */
    private float fposY = Float.MIN_VALUE;
    private float fposX = Float.MIN_VALUE;
    private float eposX;
    private float eposY;
    private boolean isMove = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_setting);

        setNavigation(R.id.sound_setting_navigation);


        record = (ImageButton)findViewById(R.id.sound_setting_record);
        listView = (SwipeMenuListView) findViewById(R.id.sound_setting_list);

        list.addAll(SoundUtil.getInstance().getAlerts());

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));

                // set item width
                deleteItem.setWidth(DensityUtil.dp2px(100f));
                // set item title font size
                deleteItem.setTitleSize(18);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitle(R.string.delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        listView.setMenuCreator(creator);

        adaptor = new AlertSoundListAdaptor(this, list);
        adaptor.setCheck(SoundUtil.getInstance().getCurrentAlert());
        listView.setAdapter(adaptor);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Selection and playback are separate: the tapped row becomes the current alert
                // even when the tap stops its preview. If something is playing it is stopped
                // first. Tapping the same row again then leaves it silent with playIndex -1, while
                // a different row starts its own sound.
                adaptor.setCheck(list.get(position).getName());
                Alert.setCurrentAlert(list.get(position).getName());

                if (SoundUtil.getInstance().isPlayer()) {
                    SoundUtil.getInstance().stopPlay();
                    if (playIndex != position) {
                        SoundUtil.getInstance().playAlert(list.get(position).getSoundFile());
                        playIndex = position;
                    } else {
                        playIndex = -1;
                    }
                } else {
                    SoundUtil.getInstance().playAlert(list.get(position).getSoundFile());
                    playIndex = position;

                    UmengUtil.event("select_gloabl_alert_voice");

                }
            }
        });

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                LogWarpper.LogI("删除声音文件");
                SoundModel soundModel = list.get(position);

                // Built-in sounds cannot be deleted. Deleting the sound that is the current alert
                // resets the alert to the default and checks the "默认" row, so the check moves off
                // the removed sound.
                if (soundModel.isSystem()) {
                    ToastUtil.show(R.string.can_not_delete_system_voice);
                } else {
                    SoundUtil.getInstance().deleteAlert(soundModel.getName());
                    if (soundModel.getName().equals(Alert.getCurrentAlert())) {
                        Alert.setDefaultAlert();
                        adaptor.setCheck("默认");
                    }
                    // The list is rebuilt from SoundUtil rather than by removing one row, so it
                    // matches the stored alerts.
                    list.clear();
                    list.addAll(SoundUtil.getInstance().getAlerts());
                    adaptor.notifyDataSetChanged();
                }
            }
        });

        record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下
                    SoundUtil.getInstance().startRecord();
                    fposX = event.getX();
                    fposY = event.getY();

                    LogWarpper.LogI("按下 录音 x:" + fposX + ", y:" + fposY);
                    SoundSettingActivity.this.setNavTitle(getString(R.string.voice_setting) + "(录音中)");
                } else if (event.getAction() == MotionEvent.ACTION_UP) { // 松开
                    eposY = event.getY();
                    eposX = event.getX();

                    SoundSettingActivity.this.setTitleByResource(R.string.voice_setting);

                    LogWarpper.LogI("结束 录音x:" + eposX + ", y:" + eposY);

                    // A move of more than 200 pixels on either axis cancels. For example, a press
                    // at (50, 40) and release at (280, 60) gives dx 230, so the recording is
                    // discarded; a release at (120, 90) gives dx 70 and dy 50, so it is saved.
                    if (Math.abs(eposX - fposX) > 200 || Math.abs(eposY - fposY) > 200) {
                        ToastUtil.show(R.string.cancal_record_voice, Toast.LENGTH_LONG);
                        LogWarpper.LogI("取消录音");
                        SoundUtil.getInstance().cancalRecord();
                    } else {
                        LogWarpper.LogI("结束录音");
                        String file = SoundUtil.getInstance().stopRecord();
                        saveRecordName(file);
                    }
                }

                // Returning false lets the button's own touch handling run as well.
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sound_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        Alert.stop(adaptor.getCheck());
    }

    private void saveRecordName(final String file) {

        UmengUtil.event("record_alert_voice");

        final EditText editText = new EditText(this);
        new AlertDialog.Builder(this).setTitle("请输入声音名称").setIcon(android.R.drawable.ic_dialog_info).setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString();
                        // An empty name, or one that addAlert refuses, keeps the dialog open for
                        // another try. On success the list is reloaded and the dialog may close.
                        if ("".equals(name)) {
                            ToastUtil.show(R.string.has_not_empty);
                            canCloseDialog(dialog, false);
                        } else if (!SoundUtil.getInstance().addAlert(name, file)) {
                            ToastUtil.show(R.string.has_exist_sound);
                            canCloseDialog(dialog, false);
                        } else {
                            SoundUtil.getInstance().addAlert(name, file);
                            // refresh
                            list.clear();
                            list.addAll(SoundUtil.getInstance().getAlerts());
                            adaptor.notifyDataSetChanged();

                            canCloseDialog(dialog, true);
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                canCloseDialog(dialog, true);
            }
        }).show();
    }

    /**
     * Writes the given flag into the private "mShowing" field declared on the dialog's superclass
     * via reflection. Callers pass false to keep the dialog open after a button press and true to
     * let it close. Any reflection failure is printed and otherwise ignored.
     */
    private void canCloseDialog(DialogInterface dialog, boolean can) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            if (field != null) {
                field.setAccessible(true);
                field.set(dialog, can);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
