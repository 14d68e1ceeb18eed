/*
 * Draws a horizontal seek bar whose progress, from 0 to 100, snaps to evenly spaced points after
 * the user lets go. onMeasure must run first, because it works out the track width, point spacing,
 * padding and radii that onDraw and onTouchEvent use. A touch on the thumb starts a drag that sets
 * mProgress directly. On release or cancel, startAdsorptionPoint picks the nearest point, and the
 * Handler moves mProgress one unit toward it every 20 ms, redrawing after each step. The listener
 * hears when a drag starts, when the point changes during the drag, and when it stops.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalsanix.cherrymusic.R;

public class AdsorptionProgressBar extends View {

	private static final String TAG = AdsorptionProgressBar.class.getSimpleName();

	/**
	 * 起点的圆点不算在内
	 */
	private int mAdsorptionPoints;

	private int mSeekBarColor;

	private int mSeekBarLightColor;

	/**
	 * Stroke width of the ring drawn around the thumb during a drag; onMeasure also subtracts it
	 * from the thumb radius.
	 */
	private float mSeekBarLightWidth;

	private int mBackgroundColor;

	private int mDoneColor;

	private Paint mDoneColorPaint;

	/**
	 * Percent of the track that lies behind the thumb centre.
	 */
	private int mProgress;

	private Paint mSeekBarColorPaint;

	private Paint mSeekBarLightPaint;

	private Paint mBackgroundColorPaint;

	/**
	 * Value mActivePointerId holds before the first ACTION_DOWN.
	 */
	public static final int INVALID_POINTER_ID = 255;

	private int mScaledTouchSlop;

	/**
	 * True only when ACTION_DOWN landed inside the thumb's bounding square; it gates dragging and
	 * the highlight ring.
	 */
	private boolean mUserIsMovingPointer = false;

	/**
	 * mViewWidth is the track length between the two paddings, not the full width of the view.
	 */
	private int mViewHeight, mViewWidth;

	/**
	 * mPointBlank is the distance between neighbouring snap points; onMeasure sets all three
	 * values.
	 */
	private float mPointBlank, mPointRadius, mSeekBarRadius;

	private onAdsorptionChangedListener mOnAdsorptionListener;

	/**
	 * Snap index of the progress as onMeasure computed it; during a drag, onProgressChanged fires
	 * whenever the current index differs from this value.
	 */
	private int mLastPoint;

	private int mActivePointerId = INVALID_POINTER_ID;
	private float mDownMotionX;

	/**
	 * While init runs, this stops the setters from invalidating, and stops setSeekBarLightWidth
	 * from touching a Paint that does not exist yet.
	 */
	private boolean mIsInitializing = true;

	/**
	 * Left inset of the track, equal to twice the outer radius of the thumb plus its ring, so the
	 * thumb never draws past the edge.
	 */
	private float mPadding;

	private int mTargetProgress;

	private Handler handler;

	private static final int MOVE_SEEK_BAR_UPDATE_VIEW = 0x00;

	public interface onAdsorptionChangedListener {
		public void onStartTrackingTouch(int progress);

		public void onProgressChanged(int progress, int point);

		public void onStopTrackingTouch(int progress, int point);
	}

	public AdsorptionProgressBar(Context context) {
		super(context);
		mLastPoint = 0;
		init(null, 0);
	}

	public AdsorptionProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLastPoint = 0;
		init(attrs, 0);
	}

	public AdsorptionProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLastPoint = 0;
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Attributes are read by position (0 points, 1 thumb colour, 2 background, 3 ring colour,
		// 4 ring width, 5 progress, 6 done colour), so these indexes must stay in step with the
		// styleable's index order.
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AdsorptionProgressBar, defStyle, 0);

		setAdsorptionPoints(a.getInteger(0, 5));

		setSeekBarColor(a.getColor(1, Color.RED));

		// The width is set before setSeekBarLightColor so the ring Paint built there picks it up;
		// during init, setSeekBarLightWidth only stores the value.
		setSeekBarLightWidth(a.getDimension(4, 4));

		setSeekBarLightColor(a.getColor(3, Color.YELLOW));

		setProgress(a.getInteger(5, 0));

		setDoneColor(a.getColor(6, Color.GREEN));

		mBackgroundColor = a.getColor(2, Color.GRAY);

		a.recycle();

		mScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		updateBackground();
		
		// The no-argument Handler runs on the thread that builds the view. arg1 of 1 steps up and
		// anything else steps down. Each step is clamped so it never passes mTargetProgress, and
		// another message follows 20 ms later until the two match. Example: 37 moving toward 40
		// goes 38, 39, 40.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MOVE_SEEK_BAR_UPDATE_VIEW:
						if (msg.arg1 == 1) {
							mProgress++;
							if (mTargetProgress < mProgress)
								mProgress = mTargetProgress;
						} else {
							// When progress already equals the target, the clamp below undoes this
							// decrement at once, so a snap of zero distance changes nothing.
							mProgress--;
							if (mTargetProgress > mProgress)
								mProgress = mTargetProgress;
						}
						postInvalidate();
						if (mTargetProgress != mProgress) {
							Message nMsg = new Message();
							nMsg.what = msg.what;
							nMsg.arg1 = msg.arg1;
							handler.sendMessageDelayed(nMsg, 20);
						}
						break;

					default:
						break;
				}
			}
		};

		mIsInitializing = false;
	}

	public void updateBackground() {
		mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBackgroundColorPaint.setColor(mBackgroundColor);
		mBackgroundColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		invalidate();
	}

	private void updateSeekBarColor() {
		mSeekBarColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSeekBarColorPaint.setColor(mSeekBarColor);
		mSeekBarColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		if (!mIsInitializing) {
			invalidate();
		}
	}

	private void updateDoneColor() {
		mDoneColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDoneColorPaint.setColor(mDoneColor);
		mDoneColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		if (!mIsInitializing) {
			invalidate();
		}
	}

	private void updateSeekBarLightColor() {
		mSeekBarLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSeekBarLightPaint.setColor(mSeekBarLightColor);
		mSeekBarLightPaint.setStyle(Paint.Style.STROKE);
		mSeekBarLightPaint.setStrokeWidth(mSeekBarLightWidth);
		if (!mIsInitializing) {
			invalidate();
		}
	}


	/**
	 * Only stores the count; the spacing is recomputed in onMeasure, so a change here shows up
	 * after the next measure pass.
	 */
	public void setAdsorptionPoints(int points) {
		if (mAdsorptionPoints != points) {
			mAdsorptionPoints = points;
			if (!mIsInitializing) {
				invalidate();
			}
		}
	}

	public void setSeekBarColor(int color) {
		if (color != mSeekBarColor) {
			mSeekBarColor = color;
			updateSeekBarColor();
		}
	}

	public void setSeekBarLightColor(int color) {
		if (color != mSeekBarLightColor) {
			mSeekBarLightColor = color;
			updateSeekBarLightColor();
		}
	}

	public void setSeekBarLightWidth(float width) {
		if (width != mSeekBarLightWidth) {
			mSeekBarLightWidth = width;
			if (!mIsInitializing) {
				mSeekBarLightPaint.setStrokeWidth(mSeekBarLightWidth);
				invalidate();
			}
		}
	}

	/**
	 * Sets progress at once, with no snap animation; values above 100 become 100.
	 */
	public void setProgress(int value) {
		if (mProgress != value) {
			mProgress = value;
			if (mProgress > 100)
				mProgress = 100;
			if (!mIsInitializing) {
				invalidate();
			}
		}
	}

	public void setDoneColor(int doneColor) {
		if (mDoneColor != doneColor) {
			mDoneColor = doneColor;
			updateDoneColor();
		}
	}

	public void setOnAdsorptionListener(onAdsorptionChangedListener listener) {
		mOnAdsorptionListener = listener;
	}
	
	/**
	 * Example: a track of 500 with 5 points has spacing 100. Progress 37 gives offsetX 500 * 37 /
	 * 100 = 185 and index 1; since 185 > 150 the index becomes 2, with arg1 1 and target 40.
	 * Progress 27 gives 135, which is not above 150, so the target is 20 and the steps go down.
	 */
	private void startAdsorptionPoint() {
		final float offsetX = mViewWidth * mProgress / 100;
		Message msg = new Message();
		msg.what = MOVE_SEEK_BAR_UPDATE_VIEW;
		msg.arg1 = 0;
		int adsorption = (int) (offsetX / mPointBlank);
		if (offsetX > mPointBlank * adsorption + mPointBlank / 2.0f) {
			adsorption += 1;
			msg.arg1 = 1;
			mTargetProgress = (int) (mPointBlank * adsorption / mViewWidth * 100.0f);
		} else {
			mTargetProgress = (int) (mPointBlank * adsorption / mViewWidth * 100.0f);
		}
		handler.sendMessageDelayed(msg, 20);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Thumb centre in view coordinates; the track runs from mPadding to mPadding + mViewWidth.
		float lifeOffsetX = mViewWidth * mProgress / 100.0f + mPadding;
		float positionY = mViewHeight / 2;
		float bgHeightPx = 2f;
		canvas.drawRect(mPadding, positionY - bgHeightPx, lifeOffsetX, positionY + bgHeightPx, mDoneColorPaint);
		canvas.drawRect(lifeOffsetX, positionY - bgHeightPx, mViewWidth + mPadding, positionY + bgHeightPx,
				mBackgroundColorPaint);

		if (lifeOffsetX > mPadding) {
			canvas.drawCircle(mPadding, mViewHeight / 2, mPointRadius, mDoneColorPaint);
		}

		for (int i = 1; i <= mAdsorptionPoints; i++) {
			float offsetX = mPadding + i * mPointBlank;
			// Hides a point that the thumb nearly covers, so it does not peek out around the edge
			// of the thumb.
			if (Math.abs(lifeOffsetX - offsetX) <= mSeekBarRadius - mSeekBarLightWidth) {
				// skip drawing this point when the progress almost equals to
				// this point
				continue;
			}
			canvas.drawCircle(offsetX, mViewHeight / 2, mPointRadius, lifeOffsetX >= offsetX ? mDoneColorPaint
					: mBackgroundColorPaint);
		}

		if (mUserIsMovingPointer) {
			canvas.drawCircle(lifeOffsetX, mViewHeight / 2, mSeekBarRadius + mSeekBarLightWidth / 2.0f,
					mSeekBarLightPaint);
		}

		// Drawn last, so the thumb covers the track and any point beneath it.
		canvas.drawCircle(lifeOffsetX, mViewHeight / 2, mSeekBarRadius, mSeekBarColorPaint);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a height of 60, a ring width of 4 and a width of 572 give a thumb radius of
		// 60/3 - 4 - 2 = 14, a point radius of 7.5, a padding of (14 + 4) * 2 = 36 and a track of
		// 500; with 5 points the spacing is 100.
		mViewHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int expectWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		mSeekBarRadius = mViewHeight / 3.0f - mSeekBarLightWidth - 2;
		mPointRadius = mViewHeight / 8.0f;

		mPadding = (mSeekBarRadius + mSeekBarLightWidth) * 2.0f;
		mViewWidth = (int) (expectWidth - mPadding * 2.0f);// 圆心区域

		mPointBlank = (float) mViewWidth / mAdsorptionPoints;// 每个吸附点之间的距离

		mLastPoint = Math.round((mViewWidth * mProgress / 100 / mPointBlank));

		setMeasuredDimension(expectWidth, mViewHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Takes the gesture from the parent up front; ACTION_MOVE gives it back when no drag is in
		// progress.
		getParent().requestDisallowInterceptTouchEvent(true);
		final int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				float seekBarOffsetX = mViewWidth * mProgress / 100.0f + mPadding;

				mActivePointerId = event.getPointerId(event.getPointerCount() - 1);
				final int pointerIndex = event.findPointerIndex(mActivePointerId);
				mDownMotionX = event.getX(pointerIndex);
				float downMotionY = event.getY(pointerIndex);
				// The hit test is a square of side twice the thumb radius, centred on the thumb. A
				// touch outside it starts no drag, but its x is kept for the tap check on
				// ACTION_UP.
				if (mDownMotionX <= seekBarOffsetX + mSeekBarRadius && mDownMotionX >= seekBarOffsetX - mSeekBarRadius
						&& downMotionY >= mViewHeight / 2 - mSeekBarRadius
						&& downMotionY <= mViewHeight / 2 + mSeekBarRadius) {
					mUserIsMovingPointer = true;
					handler.removeMessages(MOVE_SEEK_BAR_UPDATE_VIEW);
					invalidate();
					if (mOnAdsorptionListener != null) {
						mOnAdsorptionListener.onStartTrackingTouch(mProgress);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mUserIsMovingPointer) {
					final int mPointerIndex = event.findPointerIndex(mActivePointerId);
					final float x = event.getX(mPointerIndex);

					// Ignores movement within the touch slop of the down point, so a small wobble
					// does not move the thumb.
					if (Math.abs(x - mDownMotionX) > mScaledTouchSlop) {
						if (mViewWidth <= 0) {
							mProgress = 0;
						} else {
							// Example: x 286 with padding 36 and a track of 500 gives 250/500 =
							// 0.5, so progress 50; the ratio is clamped to 0..1 first.
							mProgress = (int) (100.0 * Math.min(1.0, Math.max(0.0, (x - mPadding) / mViewWidth)));
						}

						final float offsetX = mViewWidth * mProgress / 100;
						int adsorption = (int) (offsetX / mPointBlank);
						if (offsetX > mPointBlank * adsorption + mPointBlank / 2.0f) {
							adsorption += 1;
						}

						// Reports the snap point's own percent, rounded, together with its index,
						// rather than the raw drag progress.
						if (mOnAdsorptionListener != null && mLastPoint != adsorption) {
							mOnAdsorptionListener.onProgressChanged(Math.round(adsorption * mPointBlank / mViewWidth * 100.0f),
									adsorption);
						}
						invalidate();
					}
					break;
				}
				// 未拖动滑块时交还触摸事件给父控件
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			case MotionEvent.ACTION_CANCEL:
				// On cancel the thumb still snaps, and the stop callback reports mLastPoint rather
				// than an index computed here.
				mUserIsMovingPointer = false;
				startAdsorptionPoint();
				if (mOnAdsorptionListener != null) {
					mOnAdsorptionListener.onStopTrackingTouch(mProgress, mLastPoint);
				}
				break;
			case MotionEvent.ACTION_UP:
				int mPointerIndex = event.findPointerIndex(mActivePointerId);
				final float x = event.getX(mPointerIndex);

				// A tap, meaning no drag and movement under the slop, moves progress to where the
				// finger went down before the snap.
				if (!mUserIsMovingPointer && Math.abs(x - mDownMotionX) < mScaledTouchSlop) {
					if (mViewWidth <= 0) {
						mProgress = 0;
					} else {
						mProgress = (int) (100.0 * Math.min(1.0, Math.max(0.0, (mDownMotionX - mPadding) / mViewWidth)));
					}
				}

				mUserIsMovingPointer = false;
				startAdsorptionPoint();

				// The listener gets the unsnapped mProgress, because the Handler has not stepped
				// yet, together with the index the animation will snap to.
				final float offsetX = mViewWidth * mProgress / 100;
				int adsorption = (int) (offsetX / mPointBlank);
				if (offsetX > mPointBlank * adsorption + mPointBlank / 2.0f) {
					adsorption += 1;
				}

				if (mOnAdsorptionListener != null) {
					mOnAdsorptionListener.onStopTrackingTouch(mProgress, adsorption);
				}
				break;
			default:
				break;
		}
		// Every case consumes the event except a move with no drag in progress, which returns
		// false above.
		return true;
	}
}
