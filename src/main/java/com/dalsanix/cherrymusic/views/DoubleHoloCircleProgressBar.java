/*
 * Draws a circular progress ring with two levels, a finished arc and a loaded arc running ahead of
 * it, plus a draggable knob that sets the finished level by touch. Both levels are fractions from
 * 0 to 1, mapped clockwise from the top of the ring. onMeasure fixes the radius and centre that
 * onDraw and onTouchEvent share. Setters update the paints and redraw, but skip redraws while init
 * reads the XML attributes. Dragging turns the finger's angle into a fraction, pins the knob at
 * the top when the drag crosses it, and reports start, change and stop to an optional listener.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalsanix.cherrymusic.R;

public class DoubleHoloCircleProgressBar extends View {
    private static final String TAG = DoubleHoloCircleProgressBar.class.getSimpleName();
    /**
     * This is true only while init runs, so the setters it calls do not request redraws before
     * construction finishes.
     */
    private boolean mIsInitializing = true;

    private int mBackgroundColor = Color.TRANSPARENT;
    private final Paint mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mCircleBounds = new RectF();

    private int mLoadedColor = Color.WHITE;
    private int mFinishedColor = Color.BLUE;

    private final Paint mLoadedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLoadedPercent = 0.0f;
    private float mFinishedPercent = 0.0f;
    /**
     * Holds the last fraction reported through onProgressChanged; a move is reported only when the
     * new fraction differs from it.
     */
    private float mOldPercent = 0.0f;

    //小三角形
    private boolean mShowArrow = true;

    private final Paint mFinishedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Sets the stroke width of both the finished arc and the background track.
     */
    private int mFinishLineWidth = 4;

    //旋钮
    private float mWheelRadius = 12f;
    /**
     * When false, the knob and its halo are not drawn, but onTouchEvent does not check this flag.
     */
    private boolean mShowSeekBar = true;

    private int mWheelColor = 0xFF00FF00;
    private int mWheelPressColor = 0xFF00FF00;

    private final Paint mWheelColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWheelPressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mWheelPressWidth = 4f;
    /**
     * The knob position in radians from the positive x axis, in screen coordinates where y grows
     * downward. The value -π/2 is the top of the ring, where 0% sits.
     */
    private float mAngle = (float) (Math.PI * -90 / 180);
    /**
     * Set from a touch-down on the knob until up or cancel. While it is set, setProgressPercent
     * ignores outside updates and the knob gets its pressed halo.
     */
    private boolean mUserIsMovingPointer = false;


    /**
     * The offset from the view origin to the ring centre, set in onMeasure; drawing and touch
     * coordinates are both shifted by it.
     */
    private float mTranslationOffsetX;
    private float mTranslationOffsetY;
    /**
     * The ring radius, inset from half the measured size by the knob radius and halo width so the
     * knob stays inside the view.
     */
    private float mRadius;

    /**
     * The distance from the knob centre to the finger at touch-down. It is subtracted on each move
     * so the knob keeps that offset instead of jumping under the finger.
     */
    private float mSlopX;
    private float mSlopY;

    /**
     * The pin state while dragging: 0 tracks the finger freely, 1 holds the knob at the top as
     * full, and -1 holds it at the top as empty.
     */
    private int mCircle = 0;

    private onWheelChangeListener mListener;

    private Path mPath = new Path();
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * When false, a touch never starts a drag, but the setters still work.
     */
    private boolean isEnable = true;


    public DoubleHoloCircleProgressBar(Context context) {
        super(context);
        init(null, 0);
    }

    public DoubleHoloCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    /**
     * Sets the stroke width of the loaded arc; the dot at the loaded end is drawn with a radius of
     * twice this value.
     */
    private float mLoadLineWidth = 2f;

    public DoubleHoloCircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Each attribute falls back to the current field value, so any attribute that is not set
        // keeps the default declared above.
        TypedArray a =
                getContext().obtainStyledAttributes(
                        attrs, R.styleable.DoubleHoloCircleProgressBar, defStyle, 0);
        mBackgroundColor = a.getColor(R.styleable.DoubleHoloCircleProgressBar_defaultBackgroundColor, mBackgroundColor);

        setFinishLineWidth((int) a.getDimension(R.styleable.DoubleHoloCircleProgressBar_finishedWidth, mFinishLineWidth));
        setFinishedColor(a.getColor(R.styleable.DoubleHoloCircleProgressBar_finishedColor, mFinishedColor));
        setLoadedColor(a.getColor(R.styleable.DoubleHoloCircleProgressBar_loadedColor, mLoadedColor));
        setLoadLineWidth((int) a.getDimension(R.styleable.DoubleHoloCircleProgressBar_loadedWidth, (int) mLoadLineWidth));

        setLoadPercent(a.getFloat(R.styleable.DoubleHoloCircleProgressBar_loadPercent, 0));
        setProgressPercent(a.getFloat(R.styleable.DoubleHoloCircleProgressBar_progressPercent, 0));

        // The wheelDiameter dimension is stored in mWheelRadius and used directly as the knob's
        // radius when drawing.
        setWheelBarSize((int) a.getDimension(R.styleable.DoubleHoloCircleProgressBar_wheelDiameter, mWheelRadius));
        setWheelColor(a.getColor(R.styleable.DoubleHoloCircleProgressBar_wheelColor, mWheelColor));
        setPressColor(a.getColor(R.styleable.DoubleHoloCircleProgressBar_wheelPressColor, mWheelPressColor));
        setShowArrow(a.getBoolean(R.styleable.DoubleHoloCircleProgressBar_wheelArrow, mShowArrow));
        setWheelPressWidth((int) a.getDimension(R.styleable.DoubleHoloCircleProgressBar_wheelPressWidth, mWheelPressWidth));

        a.recycle();

        mFinishedColorPaint.setStrokeWidth(mFinishLineWidth);
        mLoadedColorPaint.setStrokeWidth(mLoadLineWidth);
        mWheelPressPaint.setStrokeWidth(mWheelPressWidth);
        mFinishedColorPaint.setColor(mFinishedColor);
        mLoadedColorPaint.setColor(mLoadedColor);
        mWheelColorPaint.setColor(mWheelColor);
        mWheelPressPaint.setColor(mWheelPressColor);

        mPath = new Path();
        // Starting mOldPercent at the initial progress stops the first drag move from reporting a
        // value that has not changed.
        mOldPercent = mFinishedPercent;
        isEnable = true;
        mFinishedColorPaint.setStyle(Paint.Style.STROKE);
        mFinishedColorPaint.setAntiAlias(true);

        mLoadedColorPaint.setStyle(Paint.Style.STROKE);
        mLoadedColorPaint.setAntiAlias(true);

        mPathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPathPaint.setAntiAlias(true);

        mWheelPressPaint.setStyle(Paint.Style.STROKE);
        mWheelPressPaint.setAntiAlias(true);
        // An alpha of 48 out of 255 makes the pressed halo a faint ring around the knob.
        mWheelPressPaint.setAlpha(48);

        updateBackgroundColor();
        mIsInitializing = false;
    }

    private void updateBackgroundColor() {
        mBackgroundColorPaint.setColor(mBackgroundColor);
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        mBackgroundColorPaint.setAntiAlias(true);
        // The background track uses the finished stroke width, so the unfilled part lines up with
        // the finished arc.
        mBackgroundColorPaint.setStrokeWidth(mFinishLineWidth);
        invalidate();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing is done around the ring centre. Arcs start at 270 degrees, which is the top in
        // Android's clockwise-from-3-o'clock convention.
        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);
        float loadedRotation = getLoadedRotation();
        float finishedRotation = getFinishedRotation();
        // rotation is the sweep already covered by either arc; the background arc covers the rest.
        float rotation = Math.max(loadedRotation, finishedRotation);
        if (mLoadedPercent > mFinishedPercent) {
            // The loaded arc runs from the end of the finished arc to the loaded level. For
            // example, finished 0.25 and loaded 0.6 give a start of (270 + 90) % 360 = 0 and a
            // sweep of 216 - 90 = 126.
            canvas.drawArc(mCircleBounds, (270 + finishedRotation) % 360f, loadedRotation - finishedRotation, false, mLoadedColorPaint);
            if (mShowArrow && mLoadedPercent > 0 && mLoadedPercent < 1) {
                float[] pos = calculatePointerPosition(getLoadedAngle());
                // A dot marks the loaded end, but only while loading is partial.
                canvas.drawCircle(pos[0], pos[1], 2 * mLoadLineWidth, mLoadedColorPaint);
            }
        }

        canvas.drawArc(mCircleBounds, 270, finishedRotation, false, mFinishedColorPaint);

        // The negative sweep runs counter-clockwise from the top over the part neither arc covers.
        // With the numbers above, rotation 216 gives a sweep of -144, from 270 back to 126, which
        // meets the end of the loaded arc.
        canvas.drawArc(mCircleBounds, 270, -(360 - rotation), false, mBackgroundColorPaint);

        if (mShowArrow) {
            // mPath holds the small triangle that onMeasure builds at the top of the ring.
            canvas.drawPath(mPath, mPathPaint);
        }
        if (mShowSeekBar) {
            float[] pointerPosition = calculatePointerPosition(mAngle);
            // The halo circle surrounds the knob only while it is being dragged.
            if (mUserIsMovingPointer) {
                canvas.drawCircle(pointerPosition[0], pointerPosition[1],
                        mWheelRadius + mWheelPressWidth * 0.5f, mWheelPressPaint);

            }

            canvas.drawCircle(pointerPosition[0], pointerPosition[1], mWheelRadius, mWheelColorPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightVal = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int widthVal = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The width becomes the smaller of the two dimensions while the height keeps its full
        // value, and the centre sits at half that diameter on both axes.
        int diameter = Math.min(widthVal, heightVal);
        setMeasuredDimension(diameter, heightVal);
        float halfWidth = diameter * 0.5f;
        mRadius = halfWidth - (mWheelRadius + mWheelPressWidth);
        mCircleBounds.set(-mRadius, -mRadius, mRadius, mRadius);

        // The arrow path is reset and rebuilt on every measure, so it holds one triangle at the
        // current radius.
        mPath.reset();
        // The triangle's points are just inside the ring, then cos(30°) times the knob radius to
        // the right on the ring, then just outside it, so the triangle points clockwise.
        mPath.moveTo(0, -mRadius + mWheelRadius / 2);
        mPath.lineTo((float) Math.cos(Math.PI / 6) * mWheelRadius, -mRadius);
        mPath.lineTo(0, -mRadius - mWheelRadius / 2);
        mPath.close();

        mTranslationOffsetX = halfWidth;
        mTranslationOffsetY = halfWidth;
    }

    /**
     * 根据给定的角度返回小球坐标
     *
     * @param angle
     * @return
     */
    private float[] calculatePointerPosition(float angle) {
        // Converts polar to Cartesian coordinates relative to the centre; an angle of -π/2 gives
        // (0, -mRadius), the top of the ring.
        float pointerX = (float) (mRadius * Math.cos(angle));
        float pointerY = (float) (mRadius * Math.sin(angle));
        return new float[]{pointerX, pointerY};
    }


    /**
     * Like most setters here, this one does nothing when the value is unchanged and redraws only
     * after init has finished.
     */
    public void setPressColor(int pressColor) {
        if (pressColor != mWheelPressColor) {
            mWheelPressColor = pressColor;
            mWheelPressPaint.setColor(mWheelPressColor);
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setLoadedColor(int mLoadedColor) {
        if (this.mLoadedColor != mLoadedColor) {
            this.mLoadedColor = mLoadedColor;
            mLoadedColorPaint.setColor(this.mLoadedColor);
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setFinishedColor(int mFinishedColor) {
        if (mFinishedColor != this.mFinishedColor) {
            this.mFinishedColor = mFinishedColor;
            mFinishedColorPaint.setColor(this.mFinishedColor);
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setFinishLineWidth(int dimension) {
        if (dimension != mFinishLineWidth) {
            mFinishLineWidth = dimension;
            mFinishedColorPaint.setStrokeWidth(mFinishLineWidth);
            if (!mIsInitializing) {
                invalidate();
            }

        }
    }

    public void setLoadLineWidth(int dimension) {
        if (dimension != this.mLoadLineWidth) {
            this.mLoadLineWidth = dimension;
            mLoadedColorPaint.setStrokeWidth(this.mLoadLineWidth);
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setWheelBarSize(int dimension) {
        // Only the stored knob radius changes here; mRadius and the arrow path keep the old knob
        // size until the next measure.
        if (dimension != mWheelRadius) {
            mWheelRadius = dimension;
            if (!mIsInitializing) {
                invalidate();
            }

        }
    }

    public void setWheelColor(int color) {
        if (color != mWheelColor) {
            mWheelColor = color;
            mWheelColorPaint.setColor(mWheelColor);
            if (!mIsInitializing) {
                invalidate();
            }

        }
    }

    public void setWheelPressWidth(int width) {
        if (width != mWheelPressWidth) {
            mWheelPressWidth = width;
            mWheelPressPaint.setStrokeWidth(width);
            if (mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setShowArrow(boolean show) {
        mShowArrow = show;
        if (!mIsInitializing) {
            invalidate();
        }
    }

    public void setOnWheelChangeListener(onWheelChangeListener l) {
        mListener = l;
    }

    /**
     * Angles passed to these callbacks are in radians, as in mAngle, and progress is the finished
     * fraction from 0 to 1.
     */
    public interface onWheelChangeListener {
        void onProgressChanged(float progress);

        void onStartTrackingTouch(float angle, float progress);

        void onStopTrackingTouch(float angle, float progress);
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public boolean getEnable() {
        return isEnable;
    }

    private float getLoadedRotation() {
        return 360 * mLoadedPercent;
    }

    /**
     * Maps a fraction to radians with 0 at the top: 0.25 gives π/2 - π/2 = 0, the 3 o'clock point.
     */
    private float getLoadedAngle() {
        return (float) (Math.PI * 2 * mLoadedPercent - Math.PI / 2);
    }

    private float getFinishedRotation() {
        return 360 * mFinishedPercent;
    }

    /**
     * The knob angle always follows the finished fraction, using the same mapping as
     * getLoadedAngle.
     */
    private void updateAngle() {
        mAngle = (float) (Math.PI * 2 * mFinishedPercent - Math.PI / 2);
    }


    public void setLoadPercent(float progress) {
        // Values at or above 1 are stored as 1; smaller values, including negative ones, are
        // stored as given.
        if (progress != mLoadedPercent) {
            if (progress == 1f) {
                mLoadedPercent = 1f;
            } else {
                mLoadedPercent = progress;
                if (mLoadedPercent >= 1f) {
                    mLoadedPercent = 1f;
                }

            }

            // updateAngle re-derives the knob position from the finished fraction, so the knob
            // does not move with the loaded level.
            updateAngle();
            if (!mIsInitializing) {
                invalidate();
            }
        }

    }


    public void setProgressPercent(float progress) {
        // Calls made while the user is dragging are ignored, so outside updates do not fight the
        // finger.
        if (!mUserIsMovingPointer && progress != mFinishedPercent) {
            if (progress == 1f) {
                mFinishedPercent = 1f;
            } else {
                mFinishedPercent = progress;
                if (progress >= 1f) {
                    mFinishedPercent = 1f;
                }

            }

            // Resetting mOldPercent and the pin state means the next drag starts unpinned, and the
            // value set here is not reported again as a change.
            mOldPercent = mFinishedPercent;

            mCircle = 0;
            updateAngle();
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void hideSeekBar() {
        mShowSeekBar = false;
        if (!mIsInitializing) {
            invalidate();
        }
    }

    public void showSeekBar() {
        mShowSeekBar = true;
        if (!mIsInitializing) {
            invalidate();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Stops ancestors from intercepting the touch while this view decides; the request is
        // released below when the touch misses the knob or no drag is active.
        getParent().requestDisallowInterceptTouchEvent(true);
        float eventX = event.getX() - mTranslationOffsetX;
        float eventY = event.getY() - mTranslationOffsetY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float[] pointerPosition = calculatePointerPosition(mAngle);
                // The hit area is a square reaching twice the knob radius on each side of the knob
                // centre, in centre-relative coordinates.
                if (isEnable && eventX >= (pointerPosition[0] - mWheelRadius * 2)
                        && eventX <= (pointerPosition[0] + mWheelRadius * 2)
                        && eventY >= (pointerPosition[1] - mWheelRadius * 2)
                        && eventY <= (pointerPosition[1] + mWheelRadius * 2)) {

                    mSlopX = eventX - pointerPosition[0];
                    mSlopY = eventY - pointerPosition[1];
                    mUserIsMovingPointer = true;
                    invalidate();
                    if (mListener != null) {
                        mListener.onStartTrackingTouch(mAngle, mFinishedPercent);
                    }
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // Returning false declines the gesture, so this view receives no further
                    // events for it.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mUserIsMovingPointer) {
                    int rotation = 0;
                    // This is the finger's angle minus the grab offset, from atan2, in the range
                    // (-π, π].
                    float rotationValue = (float) Math.atan2(eventY - mSlopY, eventX - mSlopX);

                    // Crossing the top point clockwise or counter-clockwise pins the knob at the top
                    if (mAngle > -2.356194490192345 && mAngle < -1.5707963267948966 && rotationValue > -1.5707963267948966) {
                        // The knob was between -3π/4 and -π/2, the last eighth before the top, and
                        // the finger moved past the top, so the knob stops at 360 degrees, which
                        // is full.
                        mAngle = -(float) (Math.PI / 2);
                        rotation = 360;
                        mCircle = 1;
                    }
                    if (mAngle > -1.5707963267948966 && mAngle < -0.7853981633974483 && rotationValue < -1.5707963267948966) {
                        // In the mirror case, the knob was in the first eighth after the top and
                        // the finger moved back past it, so the knob stops at 0.
                        mAngle = -(float) (Math.PI / 2);
                        rotation = 0;
                        mCircle = -1;
                    }
                    // A pinned knob is released only when the finger returns to the eighth on its
                    // own side of the top: upper-left for full, upper-right for empty.
                    if (mAngle == -(float) (Math.PI / 2)) {
                        if (mFinishedPercent == 1 && rotationValue < mAngle && rotationValue > -2.3561945f) {
                            mCircle = 0;
                        } else if (mFinishedPercent == 0 && rotationValue > mAngle && rotationValue < -0.7853982f) {
                            mCircle = 0;
                        }
                    }
                    if (mCircle == 0) {
                        mAngle = (float) Math.atan2(eventY - mSlopY, eventX - mSlopX);
                        // Free tracking measures degrees clockwise from the top. The 3 o'clock
                        // point gives (360 + 0 + 90) % 360 = 90, or 0.25, and 9 o'clock gives (360
                        // + 180 + 90) % 360 = 270, or 0.75. The int cast truncates toward zero.
                        int deltaAngle = (int) (mAngle * 180 / Math.PI);
                        rotation = (360 + deltaAngle + 90) % 360;
                    }
                    // While the knob stays pinned with no new crossing, rotation is still 0, so
                    // percent is 0. Against a full value, the check below treats that as a jump
                    // and keeps the knob pinned at full.
                    float percent = rotation / 360F;
                    // A change of 0.9 or more in one move means the finger jumped across the top.
                    // Progress then sticks at the end it came from: a fall from near 1 to near 0
                    // sets full, and a rise sets empty.
                    if (Math.abs(percent - mFinishedPercent) >= 0.9) {
                        mAngle = -(float) (Math.PI / 2);
                        if (percent < mFinishedPercent) {
                            mFinishedPercent = 1f;
                            mCircle = 1;
                        } else if (percent > mFinishedPercent) {
                            mFinishedPercent = 0f;
                            mCircle = -1;
                        }

                    } else {
                        mFinishedPercent = percent;
                    }
                    if (mListener != null) {
                        // Only real changes are reported, so repeated moves pinned at the same end
                        // produce no callbacks.
                        if (mOldPercent != mFinishedPercent) {
                            mListener.onProgressChanged(mFinishedPercent);
                            mOldPercent = mFinishedPercent;
                        }
                    }

                    invalidate();
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;
            // Up and cancel both end the drag and report the final angle and fraction.
            case MotionEvent.ACTION_UP:
                mUserIsMovingPointer = false;
                if (mListener != null) {
                    mListener.onStopTrackingTouch(mAngle, mFinishedPercent);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                mUserIsMovingPointer = false;
                if (mListener != null) {
                    mListener.onStopTrackingTouch(mAngle, mFinishedPercent);
                }
                invalidate();
                break;
            default:

                break;
        }
        return true;
    }
}
