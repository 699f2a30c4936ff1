/*
 * Tests SwipeMenuListView with real touch events on a three-row list: opening a row's menu,
 * tapping a menu button, tapping row content, and swiping switched off. Each test sends
 * MotionEvents to the list and idles the main looper, so scrolling and click callbacks finish
 * before the asserts. PinnedHeaderListViewTest reuses TWO_BUTTONS and the static helpers.
 */
package cn.galmeria.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeMenuListViewTest {
	/** Two 100px buttons, like the device list's location and bind items. */
	static final SwipeMenuCreator TWO_BUTTONS = new SwipeMenuCreator() {
		@Override
		public void create(SwipeMenu menu) {
			// Each button is 100px wide, so a fully open row has its content moved 200px left.
			for (String title : new String[] {"位置", "绑定"}) {
				SwipeMenuItem item = new SwipeMenuItem(menu.getContext());
				item.setBackground(new ColorDrawable(Color.RED));
				item.setWidth(100);
				item.setTitle(title);
				menu.addMenuItem(item);
			}
		}
	};

	private SwipeMenuListView list;
	/**
	 * Listeners append strings such as position:index, so a test compares the whole click sequence
	 * in one assert.
	 */
	private final List<String> clicks = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new SwipeMenuListView(activity);
		list.setMenuCreator(TWO_BUTTONS);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("甲", "乙", "丙")));
		show(activity, list);
	}

	@Test
	public void menuButtonTapReportsRowAndButtonAndClosesTheRow() {
		list.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(SwipeMenuView view, int position, SwipeMenu menu) {
				menu.getMenuItem(1).setTitle("解绑");
			}

			@Override
			public void onSwipeEnd(int position, SwipeMenu menu) {
			}
		});
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				clicks.add(position + ":" + index);
			}
		});
		SwipeMenuLayout row = swipe(list, 1);
		assertEquals(-200, row.getContentView().getLeft());
		// The title changed when the swipe began shows on the built button.
		TextView second = (TextView) row.getMenuView().getChildAt(1);
		assertEquals("解绑", second.getText().toString());

		// The list's width minus 50 is the middle of the rightmost 100px button, index 1.
		tap(list, list.getWidth() - 50, row);
		assertEquals(Arrays.asList("1:1"), clicks);
		assertEquals(0, row.getContentView().getLeft());
	}

	@Test
	public void tapOnContentReachesItemClickWithTheSwipeMenuLayout() {
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicks.add(position + ":" + (view instanceof SwipeMenuLayout));
			}
		});
		// x = 50 lies far left of where the menu opens, so the tap lands on row content.
		tap(list, 50, list.getChildAt(2));
		assertEquals(Arrays.asList("2:true"), clicks);
	}

	@Test
	public void noRowOpensOnceSwipingIsTurnedOff() {
		list.setIsSwipe(false);
		assertEquals(0, swipe(list, 0).getContentView().getLeft());
	}

	static void show(Activity activity, ListView list) {
		activity.setContentView(list);
		// Idling runs the pending layout, so the list has children and sizes before any swipe or
		// tap.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the row at position leftwards by more than its menu is wide, then lets go. */
	static SwipeMenuLayout swipe(ListView list, int position) {
		// Child indexes count from the first visible row, hence the shift by
		// getFirstVisiblePosition.
		SwipeMenuLayout row = (SwipeMenuLayout) list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		// The drag ends 250px left of its start, wider than the 200px menu, with a 40px step
		// before the long move.
		float x = list.getWidth() - 10;
		// Every event of one gesture shares this down time.
		long down = SystemClock.uptimeMillis();
		send(list, down, MotionEvent.ACTION_DOWN, x, y);
		send(list, down, MotionEvent.ACTION_MOVE, x - 40, y);
		send(list, down, MotionEvent.ACTION_MOVE, x - 250, y);
		send(list, down, MotionEvent.ACTION_UP, x - 250, y);
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	static void tap(ListView list, float x, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		send(list, down, MotionEvent.ACTION_DOWN, x, y);
		send(list, down, MotionEvent.ACTION_UP, x, y);
		// Idling for a second lets delayed messages run, such as the click that follows a tap or a
		// row's closing scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void send(ListView list, long down, int action, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(ev);
		// Events from MotionEvent.obtain go back to the pool once dispatched.
		ev.recycle();
	}
}
