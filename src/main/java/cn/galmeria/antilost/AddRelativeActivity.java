/*
 * Screen for sending a request to add a relative. The name and phone fields are filled by typing
 * or from the contact picker result. finish_add checks the phone number and passes it, with the
 * name and the fid read from the "data" intent extra, to FamilyRelativeManager. A loading
 * indicator covers the request. The screen closes on success and shows a toast with the reason on
 * failure.
 */
package cn.galmeria.antilost;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;
import cn.galmeria.util.Util;

public class AddRelativeActivity extends BaseActivity {

    private TextView phone;
    private TextView name;
    private String fid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_relative);
        setNavigation(R.id.add_relative_navigation);
        phone = (TextView)findViewById(R.id.add_relative_phone);
        name = (TextView)findViewById(R.id.add_relative_name);
        // fid comes from the launching intent's "data" extra and is passed to addRelative
        // unchanged, null included.
        fid = getIntent().getStringExtra("data");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_relative, menu);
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
    protected void openContactResult(String name, String phone) {
        this.phone.setText(phone);
        this.name.setText(name);
    }

    public void finish_add(View view) {
        final String phoneStr = phone.getText().toString();
        String nameStr = name.getText().toString();
        // Only the phone number is validated. An empty name is still sent.
        if (Util.isPhoneNum(phoneStr)) {
            startLoading();
            FamilyRelativeManager.getInstance().addRelative(fid ,phoneStr, nameStr, new CommonCallback() {
                @Override
                public void callback(boolean success, Object data) {
                    // The loading indicator is stopped before branching, so it ends on both
                    // outcomes.
                    stopLoading();
                    if(success){

                        ToastUtil.show(R.string.request_relative_success);
                        // Closing the screen is posted to the main thread through ThreadDispatch.
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                AddRelativeActivity.this.finish();
                            }
                        });
                    }else{
                        // The failure text comes from getShowReason() rather than from the
                        // callback's data.
                        ToastUtil.show(getShowReason());
                    }
                }
            });
        }else{
            ToastUtil.show(R.string.input_phone_error);
        }
    }

    public void action_select_contact(View view) {
        openContacts();
    }


}
