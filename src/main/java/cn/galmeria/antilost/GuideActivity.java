package cn.galmeria.antilost;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.galmeria.log.LogWarpper;
import cn.galmeria.util.BaseActivity;

/**
 * First-run guide. LaunchActivity pushes it on the first launch of a new version and then pushes
 * no login screen, so the guide's button turns to the second page and from there opens
 * LoginActivity. The pages sit in a UserGuide1 overlay that covers the window.
 */
public class GuideActivity extends BaseActivity {

    private View firstPage;
    private View secondPage;
    private Button nextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWarpper.log("进入引导界面");
        UserGuide1 userGuide = new UserGuide1(this).setActivity(this);
        getLayoutInflater().inflate(R.layout.activity_guide, userGuide);

        firstPage = findViewById(R.id.guide_page_1);
        secondPage = findViewById(R.id.guide_page_2);
        nextBtn = (Button) findViewById(R.id.guide_next);
    }

    /**
     * On the first page it shows the second one; on the second it opens the login screen and
     * closes the guide, so going back from login does not return here.
     */
    public void action_guide_next(View view) {
        if (firstPage.getVisibility() == View.VISIBLE) {
            firstPage.setVisibility(View.GONE);
            secondPage.setVisibility(View.VISIBLE);
            nextBtn.setText(R.string.guide_start);
        } else {
            push(LoginActivity.class, null);
            // Without the pop animation, so the push animation of the login screen stays.
            finish(false);
        }
    }
}
