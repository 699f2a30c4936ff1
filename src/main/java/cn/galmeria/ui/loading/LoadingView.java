/*
 * Builds its children in code: both constructors run init, which lays an indeterminate ProgressBar
 * and a TextView side by side, centred. setLoadingText changes only the text.
 */
package cn.galmeria.ui.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A turning spinner with a line of text beside it, shown while something is in progress.
 */
public class LoadingView extends LinearLayout {
	private TextView text;

	public LoadingView(Context context) {
		super(context);
		init();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		ProgressBar spinner = new ProgressBar(getContext());
		spinner.setIndeterminate(true);
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		text = new TextView(getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// An 8 dp gap converted to pixels, e.g. 8 × 2.0 = 16 px at density 2.0; the cast drops any
		// fraction.
		lp.leftMargin = (int) (8 * getResources().getDisplayMetrics().density);
		addView(text, lp);
	}

	public void setLoadingText(String loadingText) {
		text.setText(loadingText);
	}
}
