package cn.galmeria.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of one row's swipe menu, in the order they were added. The index of an item is the
 * index that OnMenuItemClickListener reports and getMenuItem takes.
 */
public class SwipeMenu {
	private Context context;
	private List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	public SwipeMenuItem getMenuItem(int index) {
		return items.get(index);
	}

	List<SwipeMenuItem> getMenuItems() {
		return items;
	}
}
