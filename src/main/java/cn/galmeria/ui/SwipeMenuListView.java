package cn.galmeria.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left on a horizontal swipe to show a menu of buttons, built for
 * each row by the SwipeMenuCreator. Each row view is a SwipeMenuLayout around the adapter's view,
 * so that is the view OnItemClickListener gets. At most one row is open: a touch anywhere but on
 * its buttons closes it and does nothing else.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		/**
		 * A horizontal swipe of the row at position begins; its menu can still be changed here.
		 */
		void onSwipeStart(SwipeMenuView view, int position, SwipeMenu menu);

		/**
		 * The finger is lifted; the row has opened or closed.
		 */
		void onSwipeEnd(int position, SwipeMenu menu);
	}

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_SWIPE = 1;
	private static final int TOUCH_IGNORE = 2;

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private OnSwipeListener onSwipeListener;
	private boolean isSwipe = true;

	private int touchSlop;
	private int touchState = TOUCH_NONE;
	private float downX;
	private float downY;
	private int downOffset;
	private int touchPosition;
	private SwipeMenuLayout touchView;
	private SwipeMenuLayout openView;

	public SwipeMenuListView(Context context) {
		super(context);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.onSwipeListener = listener;
	}

	/**
	 * With false, no row opens any more and an open row is closed.
	 */
	public void setIsSwipe(boolean isSwipe) {
		this.isSwipe = isSwipe;
		if (!isSwipe) {
			closeOpenView();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	/**
	 * Whether the row at position may open. Subclasses add their own rules.
	 */
	protected boolean canSwipe(int position) {
		return isSwipe;
	}

	void menuItemClicked(SwipeMenuView view, int index) {
		SwipeMenuLayout layout = (SwipeMenuLayout) view.getParent();
		if (onMenuItemClickListener != null) {
			onMenuItemClickListener.onMenuItemClick(layout.getPosition(), view.getMenu(), index);
		}
		layout.close();
		if (openView == layout) {
			openView = null;
		}
	}

	private void closeOpenView() {
		if (openView != null) {
			openView.close();
			openView = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			touchState = TOUCH_NONE;
			touchPosition = pointToPosition((int) downX, (int) downY);
			View child = getChildAt(touchPosition - getFirstVisiblePosition());
			touchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
			if (openView != null && !(openView == touchView && openView.isOnMenu(downX - openView.getLeft()))) {
				closeOpenView();
				touchState = TOUCH_IGNORE;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchState == TOUCH_IGNORE || startSwipeIfNeeded(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (touchState == TOUCH_NONE) {
			startSwipeIfNeeded(ev);
		}
		if (touchState == TOUCH_IGNORE) {
			return true;
		}
		if (touchState != TOUCH_SWIPE) {
			return super.onTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_MOVE) {
			touchView.setOffset(downOffset + (int) (downX - ev.getX()));
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchState = TOUCH_NONE;
			// Opens when let go past half of the menu's width.
			if (touchView.getOffset() * 2 > touchView.getMenuView().getMenuWidth()) {
				touchView.open();
				openView = touchView;
			} else {
				touchView.close();
				openView = null;
			}
			if (onSwipeListener != null) {
				onSwipeListener.onSwipeEnd(touchPosition, touchView.getMenuView().getMenu());
			}
		}
		return true;
	}

	/**
	 * Starts a swipe of the touched row when the finger has moved sideways more than up or down.
	 */
	private boolean startSwipeIfNeeded(MotionEvent ev) {
		if (touchState != TOUCH_NONE || ev.getActionMasked() != MotionEvent.ACTION_MOVE
				|| touchView == null || !canSwipe(touchPosition)) {
			return false;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		touchState = TOUCH_SWIPE;
		downOffset = touchView.getOffset();
		// The list forgets the press or scroll it had begun, and the parents leave the swipe alone.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		getParent().requestDisallowInterceptTouchEvent(true);
		if (onSwipeListener != null) {
			onSwipeListener.onSwipeStart(touchView.getMenuView(), touchPosition, touchView.getMenuView().getMenu());
		}
		return true;
	}

	/**
	 * Wraps each view of the app's adapter in a SwipeMenuLayout with the row's own menu.
	 */
	private class MenuAdapter implements WrapperListAdapter {
		private ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
			if (layout == null) {
				View content = adapter.getView(position, null, parent);
				SwipeMenu menu = new SwipeMenu(getContext());
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
				layout = new SwipeMenuLayout(getContext(), content, new SwipeMenuView(menu, SwipeMenuListView.this));
			} else {
				layout.close();
				if (openView == layout) {
					openView = null;
				}
				layout.setContentView(adapter.getView(position, layout.getContentView(), parent));
			}
			layout.setPosition(position);
			return layout;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
