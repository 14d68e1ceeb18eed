/*
 * Draws a round download button and drives its states from clicks and progress updates. onClick
 * moves from the icon to a confirm box, then to a wait label, and tells the DownloadListener to
 * start. A later click cancels from wait or downloading. updatePercent maps a percentage to a
 * state and a clockwise arc with a dot at its leading end. onMeasure fixes the circle and icon
 * sizes once. onDraw moves the origin to the centre and hands off to one draw helper per state,
 * and the helpers share one Paint.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;

import com.dalsanix.cherrymusic.R;

public class DownloadView extends View implements OnClickListener {
	/**
	 * Mode read by onDraw to pick a helper and by onClick to pick the next step. Clicks only lead
	 * to NO_DOWNLOAD, CONFIRM or WAIT. DOWNLOADING is reached through updatePercent or
	 * updateStateToDownloading.
	 */
	private static final int STATE_NO_DOWNLOAD = 0;
	private static final int STATE_DOWNLOAD_CONFIRM = 1;
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_WAIT = 3;
	
	private TextPaint mTextPaint;
	
	private final int StrokeWidth = 4;
	
	private Paint paint;
	private int downloadedColor = 0xffff0000;
	private float paddingDimension = 0;
	
	private Drawable iconNoDownload;
	private final int littleCircleRadius = 6;
	
	private Drawable iconDowning;
	/**
	 * -1 means not measured yet. onMeasure sets both values once and keeps them on later passes.
	 */
	private int halfCircleWH = -1;
	private int halfDrawableWH = -1;
	
	/**
	 * Sweep of the progress arc in degrees, clockwise from the top. -1 hides both the arc and the
	 * dot, and 0 draws only the dot.
	 */
	private int angle = -1;
	
	private float mTextSize = 14;
	private int mTextColor = 0xffff0000;
	private String textDownload = null;
	private String textWait = null;
	private FontMetrics fontMetrics;
	private float mTextWidth = 0;
	private float mTextHeight = 0;
	private float mTextWaitWidth = 0;
	
	private int state = STATE_NO_DOWNLOAD;
	
	private DownloadListener listener;

	public DownloadView(Context context) {
		super(context);
		init(null, 0);
	}

	public DownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public DownloadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Attribute values are read by index from the DownloadView styleable. Each current field value
	 * stays as the fallback when an attribute is absent.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray typedArray = getContext().obtainStyledAttributes(
				attrs, R.styleable.DownloadView, defStyle, 0);

		downloadedColor = typedArray.getColor(1, downloadedColor);

		paddingDimension = typedArray.getDimension(0, paddingDimension);
		
		mTextSize = typedArray.getDimension(6, mTextSize);
		mTextColor = typedArray.getColor(5, mTextColor);
		
		textDownload = typedArray.getString(4);
		textWait = typedArray.getString(7);
		// Empty strings keep measureText and drawText from ever getting null.
		if (textDownload == null) {
			textDownload = "";
		}
		if (textWait == null) {
			textWait = "";
		}

		if (typedArray.hasValue(2)) {
			iconNoDownload = typedArray.getDrawable(2);
			iconNoDownload.setCallback(this);
		}
		
		if (typedArray.hasValue(3)) {
			iconDowning = typedArray.getDrawable(3);
			iconDowning.setCallback(this);
		}
		
		typedArray.recycle();
		
		// Starts with the downloaded colour, but onDownloadConfirmDraw later overwrites it with
		// the text colour and never sets it back.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(downloadedColor);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(StrokeWidth);
		
		mTextPaint = new TextPaint();
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Align.LEFT);
		
		// Must run after mTextPaint exists, because it caches the widths and font metrics used by
		// every text draw.
		invalidateTextPaintAndMeasurements();
		
		setOnClickListener(this);
	}
	
	private void invalidateTextPaintAndMeasurements() {
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setColor(mTextColor);
		mTextWidth = mTextPaint.measureText(textDownload);
		mTextWaitWidth = mTextPaint.measureText(textWait);
		fontMetrics = mTextPaint.getFontMetrics();
		// Full line height from the lowest to the highest glyph extent. The centring maths in the
		// draw helpers relies on it.
		mTextHeight = fontMetrics.bottom - fontMetrics.top;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if ((halfCircleWH < 0)) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			// Example: a 100x120 spec gives min 100, then (100 - 6) / 2 - 4 = 43. That leaves room
			// for the dot radius and the stroke at the circle's edge.
			halfCircleWH = ((Math.min(width, height) - littleCircleRadius) / 2) - StrokeWidth;
			halfDrawableWH = halfCircleWH - (int)paddingDimension;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// After this translate, every helper draws around (0,0), which is the view's centre.
		canvas.translate(this.getWidth()/2, this.getHeight()/2);
		
		switch (state) {
		case STATE_NO_DOWNLOAD :
			onNoDownloadDraw(canvas);
			break;
		case STATE_DOWNLOAD_CONFIRM :
			onDownloadConfirmDraw(canvas);
			break;
			
		case STATE_DOWNLOADING :
			onDownloadingDraw(canvas);
			break;
			
		case STATE_WAIT :
			onWaitDraw(canvas);
			break;
		default : break;
		}
	}
	
	private void onNoDownloadDraw(Canvas canvas) {
		if (iconNoDownload != null) {
			iconNoDownload.setBounds(-halfDrawableWH, -halfDrawableWH, halfDrawableWH, halfDrawableWH);
	        iconNoDownload.draw(canvas);
		}
	}
	
	private void onDownloadConfirmDraw(Canvas canvas) {
		RectF rectFText = new RectF(-(mTextWidth / 2),
				-(mTextHeight / 2), mTextWidth / 2, mTextHeight / 2);
		// The rect is exactly one line tall, so this reduces to -height/2 - top. With top -20 and
		// bottom 5 that is -12.5 + 20 = 7.5, which centres the glyphs vertically.
		final float baseline = rectFText.top + ((rectFText.bottom - rectFText.top) 
		        - (fontMetrics.bottom - fontMetrics.top)) / 2 - fontMetrics.top;
		canvas.drawText(textDownload, -(mTextWidth / 2), baseline, mTextPaint);
		
		// The shared paint keeps this colour, so any arc or dot drawn later uses mTextColor.
		paint.setColor(mTextColor);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(StrokeWidth);
		
		// Square-cornered outline on the view's bounds, in centred coordinates.
		RectF rectF = new RectF(-(getWidth() / 2), -(getHeight() / 2),
				(getWidth() / 2), (getHeight() / 2));
        canvas.drawRoundRect(rectF, 0, 0, paint);
	}
	
	private void onDownloadingDraw(Canvas canvas) {
		if (iconDowning != null) {
			iconDowning.setBounds(-halfDrawableWH, -halfDrawableWH, halfDrawableWH, halfDrawableWH);
	        iconDowning.draw(canvas);
		}
		
		drawCircle(canvas);
		drawLittleRound(canvas);
	}
	
	private void onWaitDraw(Canvas canvas) {
		RectF rectFText = new RectF(-(mTextWaitWidth / 2), -(mTextHeight / 2), 
				mTextWaitWidth / 2, mTextHeight / 2);
		final float baseline = rectFText.top + ((rectFText.bottom - rectFText.top) 
		        - (fontMetrics.bottom - fontMetrics.top)) / 2 - fontMetrics.top;
		canvas.drawText(textWait, -(mTextWaitWidth / 2), baseline, mTextPaint);
	}
	
	private void drawCircle(Canvas canvas) {
		// A zero sweep draws nothing, so the arc waits for a positive angle.
		if (angle > 0) {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(StrokeWidth);
			
			RectF rectF = new RectF(-halfCircleWH, -halfCircleWH,
					halfCircleWH, halfCircleWH);
			
	        // 270 degrees points straight up on Android's clockwise scale, so progress grows from
	        // the top.
	        canvas.drawArc (rectF, 270, angle, false, paint);
		}
	}
	
	private void drawLittleRound(Canvas canvas) {
		// Also runs at 0, so a fresh download shows the dot at the top before the arc appears.
		if (angle >= 0) {
			paint.setStyle(Style.FILL);
			paint.setStrokeWidth(0);
			float[] point = calculatePointerPosition(angle);
	        canvas.drawCircle(point[0], point[1], littleCircleRadius, paint);
		}
	}
	
	private float[] calculatePointerPosition(float angle) {
		// Turns degrees into radians shifted by -90 degrees so that 0 is the top. Example: 90
		// gives a bearing of 0 and returns (halfCircleWH, 0), the right edge.
		float bearing = (float)(2*Math.PI) * (angle / 360) + (float)(-Math.PI/2);
		float x = (float) (halfCircleWH * Math.cos(bearing));
		float y = (float) (halfCircleWH * Math.sin(bearing));
		
		return new float[]{x, y};
	}
	
	/**
	 * A negative value shows the icon and 0 shows the wait text. A positive value shows progress,
	 * and only then is angle changed.
	 */
	public void updatePercent(float percent) {
		if (percent < 0) {
			state = STATE_NO_DOWNLOAD;
		} else if (percent == 0 ){
			state = STATE_WAIT;
		} else {
			state = STATE_DOWNLOADING;
			// Example: 25 gives 0.25 * 360 = 90 degrees. Any value over 100 sweeps past a full
			// circle.
			angle = (int) ((percent / 100) * 360);
		}
		
		invalidate();
	}
	
	public void updateStateToNoDownload() {
		state = STATE_NO_DOWNLOAD;
		invalidate();
	}
	
	public void updateStateToConfirm() {
		state = STATE_DOWNLOAD_CONFIRM;
		invalidate();
	}
	
	public void updateStateToDownloading() {
		state = STATE_DOWNLOADING;
		invalidate();
	}
	
	public void updateStateToWait() {
		state = STATE_WAIT;
		invalidate();
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public interface DownloadListener {
		public void onDownload();
		public void onCancel();
	}

	@Override
	public void onClick(View v) {
		// The state changes before the listener is called, so the listener sees the view already
		// redrawn into its new mode.
		switch (state) {
		case STATE_NO_DOWNLOAD :
			updateStateToConfirm();
			break;
		case STATE_DOWNLOAD_CONFIRM :
			// Starting at 0 lets a later switch to downloading show the dot before any percentage
			// arrives.
			angle = 0;
			updateStateToWait();
			if (listener != null) {
				listener.onDownload();
			}
			break;
		case STATE_DOWNLOADING :
		case STATE_WAIT :
			// -1 keeps an old arc from reappearing if downloading is shown again before a new
			// percentage.
			angle = -1;
			updateStateToNoDownload();
			if (listener != null) {
				listener.onCancel();
			}
			break;
		default: break;
		}
	}
}
