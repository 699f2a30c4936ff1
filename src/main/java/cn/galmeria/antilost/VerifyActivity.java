/*
 * Checks whether a device is genuine as soon as the screen opens and shows one of three outcomes.
 * verify() asks FamilyRelativeManager about the MAC from the intent's "mac" extra. Success shows
 * how many people have checked it, a network problem shows a retry button, and any other failure
 * reports the device as not genuine. The result image stays hidden until the first answer arrives.
 */
package cn.galmeria.antilost;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.util.BaseActivity;

/**
 * 防伪检测
 */
public class VerifyActivity extends BaseActivity {

    private TextView textView;
    private ImageView imageview;
    private Button verifyBtn;
    private String mac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        setNavigation(R.id.verify_navigation);

        textView = (TextView)findViewById(R.id.verify_textview);
        imageview = (ImageView)findViewById(R.id.verify_imageview);
        verifyBtn = (Button)findViewById(R.id.verify_reverify);

        imageview.setVisibility(View.INVISIBLE);

        mac = getIntent().getStringExtra("mac");

        verify();
    }


    private void verify(){
        startLoading();

        // Each view update in the callback is posted to the main thread. The retry button becomes
        // visible only after a network failure.
        FamilyRelativeManager.getInstance().verifyDevice(mac, "", new CommonCallback() {
            @Override
            public void callback(boolean result, final Object data) {
                stopLoading();
                if (result){
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success, data is the check count as an Integer; for example, 12
                            // gives "… 共经过 12 人检测".
                            int count = (Integer)data;
                            textView.setText("该云豆为示例厂商所出正品，共经过 " + count + " 人检测");
                            imageview.setImageResource(R.drawable.icon);
                            imageview.setVisibility(View.VISIBLE);
                            verifyBtn.setVisibility(View.INVISIBLE);
                        }
                    });
                }else {
                    if (isNetworkProblem()){
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("网络验证超时，请重新验证");
                                imageview.setImageResource(R.drawable.net_work_problem);
                                imageview.setVisibility(View.VISIBLE);
                                verifyBtn.setVisibility(View.VISIBLE);
                            }
                        });
                    }else {
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("该云豆非示例厂商所出正品");
                                imageview.setImageResource(R.drawable.not_zhenpin);
                                imageview.setVisibility(View.VISIBLE);
                                verifyBtn.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs the same check again, and the views are overwritten by the new outcome.
     */
    public void action_reverify(View view){
        verify();
    }
}
