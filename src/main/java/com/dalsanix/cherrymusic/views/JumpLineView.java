/*
 * Draws count vertical bars that jump to random heights while playing. setState starts or stops a
 * background thread. Every 200 ms that thread fills values with random heights and posts
 * invalidate through a Handler, so redraws happen on the thread that built the view. Pause freezes
 * the bars and stop zeroes them. Detaching ends the thread, and attaching restarts it if the state
 * is still playing.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.dalsanix.cherrymusic.R;

import java.util.Random;

public class JumpLineView extends View {
	
	public static final int STATE_PAUSE = 2;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_STOP = 3;
	
	private int color = 0xffff0000;
	private float lineWidth = 32;
	private int count = 4;
	
	/**
	 * One bar height per index in pixels, measured up from the bottom edge. The animation thread
	 * writes it and onDraw reads it.
	 */
	private int[] values;
	
	private Handler handler;
	private Thread animThread;
	private Paint paint;
	
	private int state;

	public JumpLineView(Context context) {
		super(context);
		init(null, 0);
	}

	public JumpLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public JumpLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	
	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray typedArray = getContext().obtainStyledAttributes(
				attrs, R.styleable.JumpLineView, defStyle, 0);

		color = typedArray.getColor(1, color);

		lineWidth = typedArray.getDimension(2, lineWidth);

		count = typedArray.getInteger(0, count);
		
		typedArray.recycle();
		
		paint = new Paint();
		paint.setColor(color);
		
		// Sized once from count, so count must not change after init.
		values = new int[count];
		
		// Bound to the looper of the constructing thread. That is where updateValues posts its
		// invalidate.
		handler = new Handler();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}
	
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// count bars plus count-1 gaps, each lineWidth wide. Example: 4 bars at 32 give 32 * 7
			// = 224.
			result = ((int) lineWidth) * (count + (count - 1));
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}
	
	private int measureHeight(int measureSpec) {
		return MeasureSpec.getSize(measureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Spreads the space left over from the bars evenly across count-1 gaps. Example: width 224
		// gives (224 - 128) / 3 = 32.
		int padding = (int) ((getWidth() - lineWidth * count) / (count - 1));
		for (int i = 0; i < count; i++) {
			int startX = (int) (i * lineWidth + padding * i);
			// Each bar rises from the bottom edge by its value, so a 0 value draws nothing.
			int startY = getHeight() - values[i];
			canvas.drawRect(startX, startY,
					startX + lineWidth, startY + values[i], paint);
		}
	}
	
	/**
	 * The state is kept even for unlisted values, and onAttachedToWindow checks it later.
	 */
	public void setState(int state) {
		this.state = state;
		switch(state) {
		case STATE_PAUSE :
			onPause();
			break;
		case STATE_PLAYING :
			onPlaying();
			break;
		case STATE_STOP :
			onStop();
			break;
		}
	}
	
	private void onPlaying() {
		// The null check keeps repeated playing calls from starting a second thread.
		if (animThread == null) {
			animThread = new Thread() {
				
				@Override
				public void run() {
					super.run();
					
					// An interrupt during sleep throws and breaks out. One during updateValues is
					// caught by this check on the next pass.
					while(!isInterrupted()) {
						updateValues();
						
						try {
							sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			};
			
			animThread.start();
		}
	}
	
	/**
	 * The thread stops but values are kept, so the bars stay frozen at their last heights.
	 */
	private void onPause() {
		if (animThread != null) {
			animThread.interrupt();
			animThread = null;
		}
		
		invalidate();
	}

	private void onStop() {
		if (animThread != null) {
			animThread.interrupt();
			animThread = null;
		}
		
		for (int i = 0; i < count; i++) {
			values[i] = 0;
		}
		
		invalidate();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the thread that onDetachedFromWindow stopped, but only if playing was the last
		// state set.
		if (state == STATE_PLAYING) {
			onPlaying();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (animThread != null) {
			animThread.interrupt();
			animThread = null;
		}
		super.onDetachedFromWindow();
	}
	
	private void updateValues() {
		if (getHeight() == 0) {
			for (int i = 0; i < count; i++) {
				values[i] = 0;
			}
		} else {
			Random random = new Random();
			for (int i = 0; i < count; i++) {
				// Random in [0, height), so a bar never quite reaches the top.
				values[i] = random.nextInt(getHeight());
			}
		}
		
		// Invalidate is posted rather than called here, because this runs on the animation thread.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				invalidate();
			}
		});
	}
}
