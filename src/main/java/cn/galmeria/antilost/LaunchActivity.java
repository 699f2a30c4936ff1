/*
 * Launch screen that waits for the login manager to finish app initialisation, then sends the user
 * to the guide or the login screen. It registers as a login delegate on creation and unregisters
 * on destroy. appInitSuccess is entered through that delegate or from onResume when initialisation
 * has already finished; login and networkStateChanged are left empty.
 */
package cn.galmeria.antilost;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.LoginInterface;
import cn.galmeria.manager.LoginManager;
import cn.galmeria.manager.Manager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.util.BaseActivity;

public class LaunchActivity extends BaseActivity implements LoginInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        LogWarpper.log("进入首界面");
        LoginManager.getInstance().addDelegate(this);
        // A launch activity that is not the root of its task closes at once and leaves the task's
        // existing screens in front; the registration above is undone in onDestroy.
        if (!isTaskRoot()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginManager.getInstance().removeDelegate(this);
    }

    @Override
    public void login(boolean success) {

    }

    @Override
    public void networkStateChanged(boolean connected) {

    }

    @Override
    public void appInitSuccess() {
        // For a new version, the guide is pushed and login history is fetched with no callback,
        // and the version is marked as seen right away without waiting for the main-thread work.
        // Otherwise login history loads first, and the login screen is pushed once it answers,
        // whatever its result.
        Manager.isNewVersion(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    // First launch of this version: show the guide
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            push(GuideActivity.class, null);
                            LoginManager.getInstance().getLoginHistory(null);
                        }
                    });
                    Manager.setNewVersion();
                } else {
                    LoginManager.getInstance().getLoginHistory(new CommonCallback() {
                        @Override
                        public void callback(boolean result, Object data) {
                            ThreadDispatch.asyncMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    push(LoginActivity.class, null);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_launch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers initialisation that finished before this screen resumed, so the routing still
        // runs; it runs again on each resume while the app stays initialised.
        if (LoginManager.isAppInit()) {
            appInitSuccess();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
