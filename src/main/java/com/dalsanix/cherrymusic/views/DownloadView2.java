/*
 * Draws a pill-shaped progress bar. It shows nothing for a negative percent, a wait label at 0,
 * and "N%" text above 0. updatePercent stores the number and picks the state, then invalidates.
 * onDraw fills the rounded background, draws the label at a baseline computed on first use, and
 * then places the close drawable at the right edge. The text paint is measured once in init, so
 * the baseline and width reflect the text size from attributes.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dalsanix.cherrymusic.R;

public class DownloadView2 extends View {

	private static final int STATE_NO_DOWNLOAD = 0;

	private static final int STATE_DOWNLOADING = 1;

	private static final int STATE_WAIT = 2;

	private int mBgColor = 0xffff0000;

	private Drawable mCloseDrawable;

	private float textSize = 18;

	private float drawableWH = 48;

	private TextPaint mTextPaint;

	private String waitForDownload;

	private float mTextWidth;

	private float mTextHeight;

	private FontMetrics fontMetrics;

	/**
	 * -1 means not computed. The first text draw fills it from the height at that time and keeps
	 * it afterwards.
	 */
	private float baseline = -1;

	private RectF rectF;

	private Paint paint;

	private int percent;

	private int state = STATE_NO_DOWNLOAD;

	public DownloadView2(Context context) {
		super(context);
		init(null, 0);
	}

	public DownloadView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public DownloadView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.DownloadView2, defStyle, 0);

		// Attribute values are read by index from the DownloadView2 styleable, with the field
		// defaults as fallbacks.
		mBgColor = typedArray.getColor(0, mBgColor);

		textSize = typedArray.getDimension(2, textSize);

		drawableWH = typedArray.getDimension(3, drawableWH);

		if (typedArray.hasValue(1)) {
			mCloseDrawable = typedArray.getDrawable(1);
			if (mCloseDrawable != null) {
				mCloseDrawable.setCallback(this);
			}
		}

		typedArray.recycle();

		// Only this string is measured, so mTextWidth follows the wait label, not the percent
		// text.
		this.waitForDownload = getContext().getString(R.string.wait_for_download);

		mTextPaint = new TextPaint();
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Align.LEFT);

		invalidateTextPaintAndMeasurements();

		paint = new Paint();
		paint.setAntiAlias(true);
	}

	private void invalidateTextPaintAndMeasurements() {
		mTextPaint.setTextSize(textSize);
		mTextPaint.setColor(0xffffffff);
		mTextWidth = mTextPaint.measureText(waitForDownload);

		fontMetrics = mTextPaint.getFontMetrics();
		// Only the descent below the baseline is stored, not a full line height. initBaseLine uses
		// it to build its text rect.
		mTextHeight = fontMetrics.bottom;
	}

	public void updatePercent(int percent) {
		this.percent = percent;

		if (percent < 0) {
			state = STATE_NO_DOWNLOAD;
		} else if (percent == 0) {
			state = STATE_WAIT;
		} else {
			state = STATE_DOWNLOADING;
		}

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		switch (state) {
		// Returns early, so neither the background nor the close drawable is drawn in this state.
		case STATE_NO_DOWNLOAD:
			// DO NOTHING
			return;

		case STATE_DOWNLOADING:
			drawableBg(canvas);
			onDownloadingDraw(canvas);
			break;

		case STATE_WAIT:
			drawableBg(canvas);
			onWaitDraw(canvas);
			break;

		default:
			break;
		}

		if (mCloseDrawable != null) {
			// A square drawableWH wide, flush against the right padding and centred vertically.
			// Example: width 300, padding 10, height 60 and size 48 give (242, 6, 290, 54).
			mCloseDrawable.setBounds((int) (getWidth() - drawableWH
					- getPaddingRight()), (int) ((getHeight() - drawableWH) / 2),
					getWidth() - getPaddingRight(),
					(int) ((getHeight() - drawableWH) / 2 + drawableWH));
			mCloseDrawable.draw(canvas);
		}
	}

	private void drawableBg(Canvas canvas) {
		paint.setColor(mBgColor);

		// The rect is built once with the size at the first draw. A later resize keeps the old
		// bounds.
		if (rectF == null) {
			rectF = new RectF();
			rectF.left = 0;
			rectF.top = 0;
			rectF.right = getWidth();
			rectF.bottom = getHeight();
		}

		// A corner radius of half the height rounds both ends fully into a pill.
		canvas.drawRoundRect(rectF, getHeight() / 2, getHeight() / 2, paint);
	}

	private void onDownloadingDraw(Canvas canvas) {
		if (baseline < 0)
			initBaseLine();

		canvas.drawText(percent + "%", getPaddingLeft(), baseline, mTextPaint);
	}

	private void initBaseLine() {
		RectF rectFText = new RectF(getPaddingLeft(),
				(getHeight() - mTextHeight) / 2, mTextWidth,
				((getHeight() - mTextHeight) / 2) + mTextHeight);

		// The rect height equals bottom, so this reduces to (H - bottom)/2 - top/2. Example: H 60,
		// bottom 5, top -20 gives 27.5 + 10 = 37.5.
		baseline = rectFText.top
				+ ((rectFText.bottom - rectFText.top) - (fontMetrics.bottom - fontMetrics.top))
				/ 2 - fontMetrics.top;
	}

	private void onWaitDraw(Canvas canvas) {
		if (baseline < 0)
			initBaseLine();

		canvas.drawText(waitForDownload, getPaddingLeft(), baseline, mTextPaint);
	}

}
