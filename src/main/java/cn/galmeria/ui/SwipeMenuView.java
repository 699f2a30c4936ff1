package cn.galmeria.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The buttons of one row's swipe menu, side by side in item order. A tap on a button goes to the
 * list, which reports it with the row's position and the button's index.
 */
public class SwipeMenuView extends LinearLayout {
	private SwipeMenu menu;
	private SwipeMenuListView listView;

	public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
		super(menu.getContext());
		this.menu = menu;
		this.listView = listView;
		setOrientation(HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			TextView button = new TextView(getContext());
			button.setGravity(Gravity.CENTER);
			items.get(i).bind(button);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SwipeMenuView.this.listView.menuItemClicked(SwipeMenuView.this, index);
				}
			});
			addView(button, new LayoutParams(items.get(i).getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	SwipeMenu getMenu() {
		return menu;
	}

	public void setItemHide(int index) {
		getChildAt(index).setVisibility(View.GONE);
	}

	public void setItemShow(int index) {
		getChildAt(index).setVisibility(View.VISIBLE);
	}

	/**
	 * Width of the buttons that are shown, which is how far the row opens.
	 */
	int getMenuWidth() {
		int width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				width += child.getLayoutParams().width;
			}
		}
		return width;
	}
}
