package cn.galmeria.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a SwipeMenuListView: the adapter's content view with the row's SwipeMenuView to its
 * right. Swiping slides both to the left by the offset, so the menu shows at the row's right end.
 */
public class SwipeMenuLayout extends ViewGroup {
	private View contentView;
	private SwipeMenuView menuView;
	private int position;
	/**
	 * How far the content is slid left: 0 is closed, the menu's width is open.
	 */
	private int offset;

	public SwipeMenuLayout(Context context, View contentView, SwipeMenuView menuView) {
		super(context);
		this.menuView = menuView;
		setContentView(contentView);
		addView(menuView);
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * The adapter may hand back another view than the recycled one (for a row of another kind);
	 * it then takes the old one's place.
	 */
	void setContentView(View view) {
		if (view == contentView) {
			return;
		}
		if (contentView != null) {
			removeView(contentView);
		}
		contentView = view;
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		addView(view, 0);
	}

	SwipeMenuView getMenuView() {
		return menuView;
	}

	int getPosition() {
		return position;
	}

	void setPosition(int position) {
		this.position = position;
	}

	int getOffset() {
		return offset;
	}

	boolean isOpen() {
		return offset > 0;
	}

	/**
	 * True when x (in this row's coordinates) falls on the part of the menu that shows.
	 */
	boolean isOnMenu(float x) {
		return offset > 0 && x >= getWidth() - offset;
	}

	/**
	 * Slides the row, kept between closed and fully open.
	 */
	void setOffset(int offset) {
		this.offset = Math.max(0, Math.min(offset, menuView.getMenuWidth()));
		layoutChildren();
		invalidate();
	}

	void open() {
		setOffset(menuView.getMenuWidth());
	}

	void close() {
		setOffset(0);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams lp = contentView.getLayoutParams();
		contentView.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT),
				getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
		int height = contentView.getMeasuredHeight();
		menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(contentView.getMeasuredWidth(), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	private void layoutChildren() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		contentView.layout(-offset, 0, width - offset, height);
		menuView.layout(width - offset, 0, width - offset + menuView.getMenuWidth(), height);
	}
}
