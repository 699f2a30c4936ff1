package cn.galmeria.antilost;

import android.os.Bundle;

import cn.galmeria.util.BaseActivity;

/**
 * The drawer's FAQ entry: questions and answers on what the app does. The texts are string
 * resources laid out in activity_faq.
 */
public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setNavigation(R.id.faq_navigation);
    }
}
