/*
 * Draws expanding, fading rings centered at (startX, startY). A Handler runs two self-rescheduling
 * message loops: one adds a fresh ring every 500 ms, and the other, every 30 ms, grows each ring,
 * lowers its alpha, drops rings that have faded and invalidates so that onDraw paints the rest.
 * Neither loop runs until setXY is called, and destroy stops both and clears the rings.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.dalsanix.cherrymusic.R;

import java.util.ArrayList;

public class CircleAnimView extends View {

	private int startX = 0;
	private int startY = 0;
	
	private static final int DELAY_ADD_CIRCLE = 500;
	private static final int MESSAGE_ADD_CIRCLE = 1;

	private static final int DELAY_CHANGE = 30;
	private static final int MESSAGE_CHANGE = 0;

	private static final int RADIUS_CHANGE = 10;
	private static final int ALPHA_CHANGE = -5;

	private Paint paint;
	private ArrayList<Circle> circles;

	public CircleAnimView(Context context) {
		super(context);
		init(null, 0);
	}

	public CircleAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public CircleAnimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CircleAnimView, defStyle, 0);
		final int mColor = a.getColor(2,
				Color.RED);
		// Attribute indices 0 to 3 hold x, y, color and stroke width; x and y keep their zero
		// defaults when absent.
		startX = a.getInteger(0, startX);
		startY = a.getInteger(1, startY);
		float mStroke = a.getDimension(3, 1);
		
		a.recycle();
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(mColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(mStroke);
		
		circles = new ArrayList<CircleAnimView.Circle>();
	}
	
	/**
	 * Removing pending messages before sending new ones keeps a single copy of each loop, so
	 * repeated calls restart the timing instead of doubling it.
	 */
	public void setXY(int startX, int startY) {
		this.startX = startX;
		this.startY = startY;
		handler.removeMessages(MESSAGE_ADD_CIRCLE);
		handler.removeMessages(MESSAGE_CHANGE);
		handler.sendEmptyMessage(MESSAGE_ADD_CIRCLE);
		handler.sendEmptyMessage(MESSAGE_CHANGE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Moves the origin to the ring center, so each ring is drawn at (0, 0).
		canvas.translate(startX, startY);
		for (Circle circle : circles) {
			paint.setAlpha(circle.alpha);
			canvas.drawCircle(0, 0, circle.radius, paint);
		}
	}
	
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		circles.clear();
	}
	
	private class Circle {
		int alpha = 255;
		int radius = 0;

		/**
		 * One tick of growth: alpha drops by 5 and radius grows by 10. Starting at 255, alpha
		 * reaches 0 on the 51st tick, about 1.5 s at 30 ms per tick, when the radius is 510, so
		 * about three rings are visible at once.
		 */
		public boolean change() {
			alpha += ALPHA_CHANGE;
			radius += RADIUS_CHANGE;

			return alpha > 0;
		}
	}
	
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MESSAGE_ADD_CIRCLE:
				
				circles.add(new Circle());
				invalidate();

				sendEmptyMessageDelayed(MESSAGE_ADD_CIRCLE, DELAY_ADD_CIRCLE);

				break;
			case MESSAGE_CHANGE:

				final int size = circles.size();
				if (size >= 0) {
					// The index advances only when the ring survives, because a removal shifts the
					// next ring into position i.
					for (int i = 0; i < circles.size();) {
						Circle circle = circles.get(i);
						if (circle.change()) {
							i++;
						} else
							circles.remove(i);
					}

					invalidate();
				}
				
				sendEmptyMessageDelayed(MESSAGE_CHANGE, DELAY_CHANGE);
				break;
			}
		}
		
	};

}
