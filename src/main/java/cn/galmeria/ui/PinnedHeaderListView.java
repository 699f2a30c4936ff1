package cn.galmeria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Swipe-menu list over a PinnedHeaderListAdapter. Header rows never swipe, nor do rows marked with
 * setUnSwipe. The header of the group at the top is drawn pinned over the list's top edge, and the
 * next group's header pushes it up as it arrives.
 */
public class PinnedHeaderListView extends SwipeMenuListView {
	private PinnedHeaderListAdapter headerAdapter;
	private Set<Integer> unSwipe = new HashSet<Integer>();
	private View pinnedHeader;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		headerAdapter = adapter instanceof PinnedHeaderListAdapter ? (PinnedHeaderListAdapter) adapter : null;
		pinnedHeader = null;
		super.setAdapter(adapter);
	}

	/**
	 * Marks the row at this position as one that must not swipe.
	 */
	public void setUnSwipe(int position) {
		unSwipe.add(position);
	}

	/**
	 * Forgets every setUnSwipe mark.
	 */
	public void clearSwipeSetting() {
		unSwipe.clear();
	}

	@Override
	protected boolean canSwipe(int position) {
		if (unSwipe.contains(position)) {
			return false;
		}
		if (headerAdapter != null && headerAdapter.isHeader(position)) {
			return false;
		}
		return super.canSwipe(position);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerAdapter == null || getChildCount() == 0) {
			return;
		}
		int first = getFirstVisiblePosition();
		int header = first;
		while (header >= 0 && !headerAdapter.isHeader(header)) {
			header--;
		}
		if (header < 0) {
			return;
		}
		pinnedHeader = headerAdapter.getView(header, pinnedHeader, this);
		if (pinnedHeader == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = pinnedHeader.getMeasuredHeight();
		pinnedHeader.layout(0, 0, width, height);
		// The next group's header, once it reaches the pinned one, pushes it up.
		int top = 0;
		if (getChildCount() > 1 && headerAdapter.isHeader(first + 1)) {
			int nextTop = getChildAt(1).getTop() - getPaddingTop();
			if (nextTop < height) {
				top = nextTop - height;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + top);
		pinnedHeader.draw(canvas);
		canvas.restore();
	}
}
