/*
 * View that fills its whole area with an oval in one ARGB colour. MapManager renders it into
 * track-point marker icons.
 */
package cn.galmeria.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

class TrackView extends View {
	private ShapeDrawable circle = null;
	private int color = 0xff0000ff;

	/**
	 * The color argument is the ARGB fill color.
	 */
	public TrackView(Context context, int color) {
		super(context);
		this.color = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The drawable is made once and reused; the bounds are reset on each draw, so the oval
		// follows any size change.
		if (circle == null) {
			circle = new ShapeDrawable(new OvalShape());
		}
		circle.getPaint().setColor(color);
		circle.setBounds(0, 0, getWidth(), getHeight());
		circle.draw(canvas);
	}
}
