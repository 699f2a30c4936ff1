/*
 * A guide overlay view that shows a blurred background and uses an empty click listener so clicks
 * stop at it instead of reaching views underneath. It attaches itself to an activity's window
 * decor view when setActivity is called.
 */
package cn.galmeria.antilost;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class UserGuide1 extends RelativeLayout {

    private Activity activity;

    public UserGuide1(Context context) {
        super(context);

        setBackgroundResource(R.drawable.blur_background);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Must be called for the overlay to appear; it returns this so it can be chained after the
     * constructor.
     */
    public UserGuide1 setActivity(Activity activity) {
        this.activity = activity;
        // 在 activity 的window 中添加引导view
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        rootView.addView(this);

        return this;
    }
}
