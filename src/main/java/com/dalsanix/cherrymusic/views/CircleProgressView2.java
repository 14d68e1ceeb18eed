/*
 * Draws a ring-shaped progress indicator with two arcs that start at the top and sweep clockwise:
 * one in colorBack for the loaded fraction and one in colorFront, painted over it, for the
 * progress fraction. Each fraction is multiplied by 360 degrees, so 0 to 1 covers the full circle.
 * Setters store a value and invalidate, and hideSeekBar and showSeekBar turn all drawing off or
 * on.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalsanix.cherrymusic.R;

public class CircleProgressView2 extends View  {

	private Paint paint;

	private RectF rectF;

	public interface onWheelChangeListener {

	}

	private onWheelChangeListener mListener;

	private float strokeWidth = 20;
	private int colorBack = Color.BLACK;
	private int colorFront = Color.RED;

	private float percent = 0.0f;
	private float loadPercent = 0.0f;

	private boolean mShowSeekBar = true;

	public CircleProgressView2(Context context) {
		super(context);
		init(null, 0);
	}

	public CircleProgressView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public CircleProgressView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CircleProgressView2, defStyle, 0);

		// Styleable indices: 0 stroke width, 1 progress, 2 load progress, 3 back color, 4 front
		// color; the current field values serve as defaults.
		percent = a.getFloat(1,
				percent);
		loadPercent = a.getFloat(2,
				loadPercent);
		strokeWidth = a.getDimension(0,
				strokeWidth);
		colorBack = a.getColor(3,
				colorBack);
		colorFront = a.getColor(4,
				colorFront);

		a.recycle();

		paint = new Paint();
		paint.setAntiAlias(true);// 抗锯齿
		paint.setStyle(Paint.Style.STROKE);// 设置空心
		paint.setStrokeWidth(strokeWidth);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mShowSeekBar)
			drawProgressBar(canvas);
	}

	private void drawProgressBar(Canvas canvas) {
		if (rectF == null) {
			// Insets the arc bounds by half the stroke so the stroke stays inside the view; the
			// rectangle is built from the size at first draw and reused after that.
			rectF = new RectF(strokeWidth / 2, strokeWidth / 2, getWidth()
					- strokeWidth / 2, getHeight() - strokeWidth / 2);
		}

		{
			// 空
			// 当前进度百分数转换成角度

			if (loadPercent > 0) {
				paint.setColor(colorBack);
				// Angle 270 is the top of the circle; a loadPercent of 0.25 sweeps 90 degrees and
				// ends at the three o'clock position.
				canvas.drawArc(rectF, 270, loadPercent * 360, false, paint);
			}
		}

		{
			// 实
			// 当前进度百分数转换成角度
			if (percent > 0) {
				// Drawn after the load arc, so the progress arc covers it where the two overlap.
				paint.setColor(colorFront);
				canvas.drawArc(rectF, 270, percent * 360, false, paint);
			}
		}
	}

	public void setLoadPercent(float loadPercent) {
		this.loadPercent = loadPercent;
		invalidate();
	}

	public void setProgressPercent(float progress) {
		this.percent = progress;
		invalidate();
	}

	public void hideSeekBar() {
		mShowSeekBar = false;
		invalidate();
	}

	public void showSeekBar() {
		mShowSeekBar = true;
		invalidate();
	}

	public void setOnWheelChangeListener(onWheelChangeListener listener) {
		this.mListener = listener;
	}

}
