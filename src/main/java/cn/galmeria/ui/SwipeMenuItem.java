package cn.galmeria.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * One button of a swipe menu. Once SwipeMenuView has built the button, a new title is shown on it
 * at once, so a title can be changed while the row is being swiped.
 */
public class SwipeMenuItem {
	private Context context;
	private String title;
	private Drawable background;
	private int titleSize;
	private int titleColor;
	private int width;
	/**
	 * The button built for this item, or null until SwipeMenuView builds it.
	 */
	private TextView titleView;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setTitle(int resId) {
		setTitle(context.getString(resId));
	}

	public void setTitle(String title) {
		this.title = title;
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Takes a colour or drawable resource id.
	 */
	public void setBackground(int resId) {
		this.background = context.getDrawable(resId);
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	/**
	 * In sp.
	 */
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	/**
	 * In px.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Fills the button with this item's look and keeps it for later title changes.
	 */
	void bind(TextView view) {
		titleView = view;
		view.setText(title);
		view.setBackground(background);
		view.setTextColor(titleColor);
		if (titleSize > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
		}
	}
}
