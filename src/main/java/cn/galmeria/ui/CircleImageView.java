/*
 * Each draw rebuilds a circular clip from the current size and lets ImageView draw the picture
 * inside it. The border is stroked after the clip is removed. setBorderHighlight and
 * clearBorderHighlight only flip a flag and redraw.
 */
package cn.galmeria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture inside the largest circle that fits. A highlighted border
 * (setBorderHighlight) marks the owner of a family or an outing.
 */
public class CircleImageView extends ImageView {
	private static final int BORDER_COLOR = Color.rgb(0xFF, 0xA5, 0x00);
	private boolean borderHighlight = false;
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path clip = new Path();

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(BORDER_COLOR);
		// A 3dp stroke, so 6px at density 2.
		borderPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setBorderHighlight() {
		borderHighlight = true;
		invalidate();
	}

	public void clearBorderHighlight() {
		borderHighlight = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// A 100x80 view gives centre (50, 40) and radius 40.
		float radius = Math.min(cx, cy);
		// The path is reused on each draw, so it is emptied first or the old circles would stay in
		// it.
		clip.reset();
		clip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (borderHighlight) {
			// Inset by half the stroke so the ring's outer edge stays on the circle: radius 40 and
			// stroke 6 draw at 37, covering 34 to 40.
			canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth() / 2, borderPaint);
		}
	}
}
