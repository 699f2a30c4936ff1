/*
 * Takes the user through two system settings pages, auto-start and background power, each opened
 * by a button handler that also records the click. Once both have been clicked, in either order,
 * checkEnterApp shows the enter-app view and hides the cancel view. Cancel opens LoginActivity and
 * finishes this screen.
 */
package cn.galmeria.antilost;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.galmeria.util.BaseActivity;

public class SettingNotifyActivity extends BaseActivity {
    private boolean auto_run_click = false;
    private boolean background_setting_click = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notify);
    }

    public void action_open_auto_run(View view) {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.OP_AUTO_START");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        // Flags are set only after startActivity returns and are never reset, so clicking one
        // button twice never counts as clicking the other.
        this.auto_run_click = true;
        this.checkEnterApp();
    }

    public void action_open_background_setting(View view) {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.POWER_HIDE_MODE_ACTIVITY");
        startActivity(intent);
        this.background_setting_click = true;
        this.checkEnterApp();
    }

    public void action_cancel(View view) {
        pushActivity(LoginActivity.class, null);
        finish();
    }

    private void checkEnterApp() {
        if(this.auto_run_click && this.background_setting_click) {
            findViewById(R.id.activity_setting_notify_enter_app).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_setting_notify_cancel).setVisibility(View.GONE);
        }
    }
}
