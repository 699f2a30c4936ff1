/*
 * Shows a prompt that a family member's device is nearby and lets the user report it found,
 * decline, or open a device search. onCreate reads the device MAC, the owner and an optional text
 * from the launching intent. Without a text it builds the prompt from the owner's cached name;
 * with one it switches to a notification layout with relabeled buttons. The device's avatar and
 * name come from the Bluetooth cache, and a binding on its "img" key keeps the avatar current. The
 * three action methods all use the same mac and owner fields.
 */
package cn.galmeria.antilost;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.CircleImageView;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 展示我有物品在你身边
 */
public class ShowFamilyHelpFindDeviceActivity extends BaseActivity {

    private String mac;
    private String owner;
    private String text;

    private CircleImageView head;
    private TextView textView;
    private TextView nameView;
    private Button btn2;
    private Button btn3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_family_help_find_device);

        setNavigation(R.id.show_family_help_find_device_navigation);

        head  =(CircleImageView)findViewById(R.id.show_family_help_find_device_head);
        textView = (TextView)findViewById(R.id.show_family_help_find_device_text);
        nameView = (TextView)findViewById(R.id.show_family_help_find_device_name);
        btn2 = (Button)findViewById(R.id.show_family_help_find_device_btn2);
        btn3 = (Button)findViewById(R.id.show_family_help_find_device_btn3);

        Intent intent = getIntent();
        // The MAC arrives under the "data" key. It is the key for the Bluetooth cache lookup, the
        // image binding, the found report and the search screen.
        mac = intent.getStringExtra("data");
        owner = intent.getStringExtra("owner");
        text = intent.getStringExtra("text");

        // A missing text means a fresh prompt: the owner's relative name is used when that cache
        // exists, otherwise a generic family-member wording. A supplied text marks a notification,
        // so the title and both button labels change instead.
        if (text == null){
            RelativeCache cache = (RelativeCache)CacheContainer.getInstance().getCache(owner, CacheContainer.CacheType.RELATIVE_CACHE);
            if (cache != null){
                text = cache.getName() + " 的物品在你的周围，是否帮助他找回丢失物品？";
            }else {
                text = "你家庭成员 的物品在你的周围，是否帮助他找回丢失物品？";
            }
        }else {
            setNavTitle("通知");
            btn2.setText("已找到");
            btn3.setText("没有找到");
        }

        textView.setText(text);

        // The final text, whether built here or supplied, is also passed on as a local message.
        FamilyRelativeManager.getInstance().notifyLocalMsg(text);

        final BluetoothDataCache bluetoothDataCache = (BluetoothDataCache)CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
        if (bluetoothDataCache != null){
            head.setImageDrawable(bluetoothDataCache.getHeadDrawable());
            nameView.setText(bluetoothDataCache.getName());
        }


        // The avatar update is posted to the main thread because views must be changed there. It
        // rereads the drawable from the cache object captured above.
        CacheContainer.getInstance().bind(mac, "img", this, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
            @Override
            public void valueChanged(Object user, Object older, Object newer) {
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        head.setImageDrawable(bluetoothDataCache.getHeadDrawable());
                    }
                });

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_family_help_find_device, menu);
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

    /**
     * Reports the device as found for this owner. The loading indicator stays until the reply,
     * then the screen closes on success or shows the reason from getShowReason() on failure.
     */
    public void action_find_and_notify(View view){

        startLoading();
        FamilyRelativeManager.getInstance().reportDeviceFind(mac, owner, new CommonCallback() {
            @Override
            public void callback(final boolean result, final Object data) {
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLoading();
                        if (result){
                            finish();
                        }else {
                            ToastUtil.show(getShowReason());
                        }
                    }
                });
            }
        });



    }

    public void action_reject(View view){
        LogWarpper.LogI("拒绝");
        finish();
    }

    /**
     * Opens the search screen with the MAC under the "mac" key.
     */
    public void action_search_device(View view){
        Map<String, String> data = new HashMap<String, String>();
        data.put("mac", mac);
        push(SearchDeviceActivity.class, data);
    }

}
