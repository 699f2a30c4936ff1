/*
 * Builds a grouped PinnedHeaderListView with two headers, three rows and the two-button swipe
 * menu. A header row and a row marked by setUnSwipe stay closed when swiped, until
 * clearSwipeSetting lifts the marks.
 */
package cn.galmeria.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedHeaderListViewTest {

	@Test
	public void headersAndMarkedRowsStayPutWhileOtherRowsOpen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Rows: 0 header, 1 甲, 2 乙, 3 header, 4 丙.
		PinnedHeaderListAdapter adapter = new PinnedHeaderListAdapter(activity, null) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row is a plain TextView at least 60px tall, leaving swipe() a row middle to
				// aim at.
				TextView view = new TextView(context);
				view.setText(String.valueOf(getItem(position)));
				view.setMinHeight(60);
				return view;
			}
		};
		adapter.addItemToGroup("云豆", "甲");
		adapter.addItemToGroup("云豆", "乙");
		adapter.addItemToGroup("家庭成员", "丙");
		PinnedHeaderListView list = new PinnedHeaderListView(activity);
		list.setAdapter(adapter);
		list.setMenuCreator(SwipeMenuListViewTest.TWO_BUTTONS);
		SwipeMenuListViewTest.show(activity, list);
		list.setUnSwipe(2);

		// Position 3 is the 家庭成员 header.
		assertEquals(0, SwipeMenuListViewTest.swipe(list, 3).getContentView().getLeft());
		assertEquals(0, SwipeMenuListViewTest.swipe(list, 2).getContentView().getLeft());
		// After a refill the marks are cleared, and the row opens like any other.
		list.clearSwipeSetting();
		// -200 is both 100px buttons of TWO_BUTTONS fully revealed.
		assertEquals(-200, SwipeMenuListViewTest.swipe(list, 2).getContentView().getLeft());
	}
}
