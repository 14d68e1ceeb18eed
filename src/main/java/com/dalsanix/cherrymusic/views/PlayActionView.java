/*
 * Draws a pill-shaped media control and turns touches into play, pause, next and previous
 * callbacks. The centre glyph shows pause bars while playing, a play triangle while paused, and
 * arrows for next or previous. Touch events update mStatus and the glyph's horizontal offset
 * mMoveOffsetX, and onDraw reads both after invalidate. A Handler created in init drives two timed
 * loops: a repeating fade of the chevron tips at both ends, and a short slide of the glyph toward
 * an end after a tap near that end. Both loops share one TweenAnimation, so touch down cancels
 * every pending message and the fade is rescheduled only after a release or slide finishes.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

public class PlayActionView extends View {

    private static final String TAG = PlayActionView.class.getSimpleName();

    /**
     * Status values; ON_PLAY_STATUS is drawn as pause bars and ON_PAUSE_STATUS as the play
     * triangle, see onDraw.
     */
    public static final int ON_PAUSE_STATUS = 0;

    public static final int ON_PLAY_STATUS = 1;

    public static final int ON_NEXT_STATUS = 2;

    public static final int ON_PREV_STATUS = 3;

    /**
     * Default sizes that init passes through DisplayUtils.dip2px; the matching instance fields
     * hold the results.
     */
    private static final float DEFAULT_FINGER_WIDTH = 30f;

    private static final float DEFAULT_LINE_WIDTH = 10f;

    private static final float DEFAULT_ACTION_FINGER_WIDTH = 26f;

    private static final float DEFAULT_ACTION_LINE_WITH = 6f;

    private static final float DEFAULT_ROUND_RADIUS = 2f;

    /**
     * Handler message codes and timings: the highlight message waits UPDATE_HIGHLIGHT_DELAY ms
     * between fades, and each slide step re-posts after MOVE_FLAG_DELAY ms.
     */
    private static final int UPDATE_HIGHLIGHT_MSG = 1;

    private static final int UPDATE_HIGHLIGHT_DELAY = 1000;

    private static final int UPDATE_ALPHA_MSG = 2;

    private static final int UPDATE_ALPHA_DURATION = 1000;

    private static final int MOVE_FLAG_MSG = 3;

    private static final int MOVE_FLAG_DELAY = 15;

    private enum TweenAnimationType {
        easeInExpo,
        easeInOutCubic
    }

    /**
     * Holds the progress and endpoints of one interpolation; callers set start, end and percent (0
     * to 1) and call run, which leaves the eased fraction in pos and the interpolated integer in
     * now.
     */
    private class TweenAnimation {
        private float percent;
        private float pos;
        private int duration;
        private int start;
        private int end;
        private int now;
        /**
         * Passes duration * percent as the time, so t / d equals percent and the eased value
         * depends only on percent; for easeInOutCubic with start 51, end 127 and percent 0.25, pos
         * is 0.0625 and now is (int)(76 * 0.0625) + 51 = 55.
         */
        public void run(TweenAnimationType type) {
            switch (type) {
                case easeInExpo:
                    pos = easeInExpo(duration * percent, 0, 1, duration);
                    break;
                case easeInOutCubic:
                    pos = easeInOutCubic(duration * percent, 0, 1, duration);
                    break;
                default:
                    pos = percent;
            }
            // The int cast truncates toward zero, so a falling tween (end below start) rounds
            // toward start; at percent exactly 1, easeInOutCubic gives pos 1 and now equals end.
            now = (int) ((end - start) * pos) + start;
        }

        /**
         * Returns b at t == 0, otherwise b + c * 2^(10 * (t/d - 1)), so with b 0 and c 1 it gives
         * 1 at t == d and 2^-5 = 0.03125 halfway.
         */
        private float easeInExpo(float t, float b, float c, float d) {
            return (t == 0) ? b : c * (float) (Math.pow(2, 10 * (t / d - 1))) + b;
        }

        private float easeInOutCubic(float t, float b, float c, float d)
        {
            // Rescales time so t runs 0 to 2; the first half rises as t³/2 and the second mirrors
            // it as ((t-2)³ + 2)/2, e.g. percent 0.75 gives t = 1.5, then ((-0.5)³ + 2)/2 =
            // 0.9375.
            if ((t /= d / 2) < 1) {
                return c / 2 * t * t * t + b;
            } else {
                return c / 2 * ((t -= 2) * t * t + 2) + b;
            }
        }
    }

    // TweenAnimation
    private TweenAnimation mAnimation;

    /**
     * The common color for play button
     */
    private int mButtonColor = Color.RED;

    /**
     * The color for pressed state
     */
    private int mPressedColor = Color.RED;

    /**
     * The tip color
     */
    private int mTipColor = Color.WHITE;

    /**
     * Fill colour of the pill background, applied through mBgColorPaint.
     */
    private int mBgColor = Color.WHITE;

    private Paint mBgColorPaint;

    /**
     * The common paint for the button
     */
    private Paint mButtonColorPaint;

    /**
     * Paint for the optional top and bottom border lines, coloured with mButtonColor.
     */
    private Paint mLineColorPaint;

    /**
     * The paint for pressed state
     */
    private Paint mPressedColorPaint;

    /**
     * The paint for tip
     */
    private Paint mTipColorPaint;

    /**
     * Basic radius
     */
    private float mBgRadius = 40f;

    /**
     * Lower and upper alpha, on the 0 to 255 scale of Paint.setAlpha, between which the highlight
     * loop fades mTipColorPaint.
     */
    private int mTipMinAlpha = 51;

    private int mTipMaxAlpha = 127;

    /**
     * mShowLine toggles the border lines; mSlidePadding is the gap kept between a slid glyph and
     * the view edge, and it also moves the end tap zones inward.
     */
    private boolean mShowLine = true;

    private float mSlidePadding = 0f;

    private float mTipHeight = 32f;

    private float mTipStrokeWidth = 2f;

    /**
     * Distance of each chevron's point from its end of the view.
     */
    private float mTipOffset = 40f;

    /**
     * Half the tip height scaled by sin 45°, e.g. height 32 gives 0.7071 * 32 / 2 ≈ 11.3;
     * setTipHeight recomputes it whenever the height changes.
     */
    private float mTipLength = (float)(Math.sin(Math.PI/4.f) * mTipHeight) / 2;

    private float mLineWidth = DEFAULT_LINE_WIDTH;

    private float mLineActionWidth = DEFAULT_ACTION_LINE_WITH;

    private float mActionFingerWidth = DEFAULT_ACTION_FINGER_WIDTH;

    /**
     * True while init runs, so the attribute setters skip invalidate; cleared at the end of init.
     */
    private boolean mIsInitializing = true;

    /**
     * Whether the user is dragging the button
     */
    private boolean mUserIsMovingPointer = false;

    /**
     * The pointer id of current active finger
     */
    private int mActivePointerId = INVALID_POINTER_ID;

    public static final int INVALID_POINTER_ID = 0xff;

    /**
     * X of the finger at ACTION_DOWN; drags and the tap test measure from it.
     */
    private float mDownMotionX;

    /**
     * Horizontal shift of the glyph from the view centre, added to the canvas translation in
     * onDraw; positive moves it right.
     */
    private float mMoveOffsetX;

    /**
     * The width of the play/pause glyph
     */
    private float mOneFingerWidth = DEFAULT_FINGER_WIDTH;

    private float mRadius = DEFAULT_ROUND_RADIUS;

    /**
     * mStatus is what is drawn now; mOldStatus is the status at the last touch down, which drags
     * and slides restore; mLastStatus is the last status reported or set through setStatus, and
     * decides whether a release fires a callback.
     */
    private int mStatus;

    private int mOldStatus;

    private int mLastStatus;

    // Play path, one triangle
    private Path mPlayPath;

    // Pause line1 RectF, one small rect
    private final RectF mPauseLine1 = new RectF();

    // Pause line2 RectF, one small rect
    private final RectF mPauseLine2 = new RectF();

    // Next line
    private final RectF mNextLine = new RectF();

    private Path mNextPath;

    // Prev path
    private final Path mPrevPath = new Path();

    // Prev top point
    private final float[] mPrevTopPoint = new float[2];

    // Prev bottom point
    private final float[] mPrevBottomPoint = new float[2];

    // Prev line
    private final RectF mPrevLine = new RectF();

    private OnPlayActionListener onPlayActionListener;

    /**
     * True while the tap-triggered slide runs; onTouchEvent ignores touches then, and
     * onAttachedToWindow resumes the slide instead of the fade.
     */
    private boolean mOnAnimation = false;

    private int mScaledTouchSlop;

    /**
     * tan 30° ≈ 0.577, so each triangle's half-height is 0.577 times its width and its full height
     * about 1.155 times the width.
     */
    private static final float TAN_FOR_30 = (float) Math.tan(Math.PI / 6f);

    /**
     * Centre of the view, set in onMeasure; onDraw translates to it, touch tests measure against
     * it, and twice its x is used as the full width.
     */
    private float mTranslationOffsetX;

    private float mTranslationOffsetY;

    /**
     * Reused rectangles for the pill, so onDraw allocates nothing per frame.
     */
    private final RectF leftRect = new RectF();

    private final RectF rightRect = new RectF();

    private final RectF drawRect = new RectF();

    private Handler handler;

    /**
     * Width of the tap zone at each end that starts the previous or next slide; set in init from
     * 60 through DisplayUtils.dip2px.
     */
    private int mCanTouchWidth;



    public PlayActionView(Context context) {
        super(context);
        init(null, 0);
    }

    public PlayActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PlayActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Order matters: the tween and every paint are created before the attribute setters, because
     * setTipMinAlpha and setTipMaxAlpha write into mAnimation and the colour setters call setColor
     * on the paints.
     */
    private void init(AttributeSet attrs, int defStyle) {
        mAnimation = new TweenAnimation();
        mAnimation.duration = UPDATE_ALPHA_DURATION;
        mAnimation.percent = 0;
        // bg color
        mBgColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgColorPaint.setAntiAlias(true);
        mBgColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBgColorPaint.setColor(mBgColor);
        // tip color
        mTipColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTipColorPaint.setAntiAlias(true);
        mTipColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTipColorPaint.setColor(mTipColor);
        // pressed color
        mPressedColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPressedColorPaint.setAntiAlias(true);
        mPressedColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPressedColorPaint.setColor(mPressedColor);
        // common color
        mButtonColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mButtonColorPaint.setAntiAlias(true);
        mButtonColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mButtonColorPaint.setColor(mButtonColor);
        // line color
        mLineColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLineColorPaint.setAntiAlias(true);
        mLineColorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLineColorPaint.setColor(mButtonColor);
        mLineColorPaint.setAlpha(0x77);
        // one_finger_width
        mOneFingerWidth = DisplayUtils.dip2px(getContext(), DEFAULT_FINGER_WIDTH);
        // round_radius
        mRadius = DisplayUtils.dip2px(getContext(), DEFAULT_ROUND_RADIUS);
        // pause line width
        mLineWidth = DisplayUtils.dip2px(getContext(), DEFAULT_LINE_WIDTH);
        // action line width
        mLineActionWidth = DisplayUtils.dip2px(getContext(), DEFAULT_ACTION_LINE_WITH);
        // action finger width
        mActionFingerWidth = DisplayUtils.dip2px(getContext(), DEFAULT_ACTION_FINGER_WIDTH);
        mPlayPath = new Path();
        mNextPath = new Path();

        // Each setter compares with its field's default, so an attribute equal to the default
        // changes nothing; slidePadding falls back to 4 px when absent.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PlayActionView, defStyle, 0);

        setButtonColor(a.getColor(R.styleable.PlayActionView_buttonColor, Color.RED));
        setPressedColor(a.getColor(R.styleable.PlayActionView_pressedColor, Color.RED));
        setShowLine(a.getBoolean(R.styleable.PlayActionView_showLine, true));
        setSlidePadding(a.getDimension(R.styleable.PlayActionView_slidePadding, 4));
        setTipMinAlpha(a.getInteger(R.styleable.PlayActionView_tipMinAlpha, mTipMinAlpha));
        setTipMaxAlpha(a.getInteger(R.styleable.PlayActionView_tipMaxAlpha, mTipMaxAlpha));
        setTipColor(a.getColor(R.styleable.PlayActionView_tipColor, mTipColor));
        setTipStrokeWidth(a.getDimension(R.styleable.PlayActionView_tipStrokeWidth,
                mTipStrokeWidth));
        setTipHeight(a.getDimension(R.styleable.PlayActionView_tipHeight,
                mTipHeight));
        setBgColor(a.getColor(R.styleable.PlayActionView_bgColor,
                mBgColor));
        setTipOffset(a.getDimension(R.styleable.PlayActionView_tipOffset,
                mTipOffset));
        a.recycle();

        // Movement below this system touch slop counts as a tap rather than a drag.
        mScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mCanTouchWidth = DisplayUtils.dip2px(getContext(), 60);

        // mStatus starts at 0, which is ON_PAUSE_STATUS, so this call passes setStatus's change
        // check, sets mLastStatus to ON_PLAY_STATUS and leaves the glyph centred.
        setStatus(ON_PLAY_STATUS);

        // updatePath appends to the paths; it runs once here, after the sizes above are fixed.
        updatePath();

        // Starts the tips at their dimmest, so the first fade rises.
        mTipColorPaint.setAlpha(mTipMinAlpha);

        // The handler binds to the looper of the constructing thread; all three loops re-post to
        // it, and onDetachedFromWindow removes their messages.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MOVE_FLAG_MSG:
                        // Each slide step adds 0.1, so the glyph reaches mAnimation.end after
                        // about ten ticks of 15 ms; mMoveOffsetX takes the eased integer offset.
                        if (mAnimation.percent < 1) {
                            mOnAnimation = true;
                            mAnimation.percent += 0.1;
                            mAnimation.run(TweenAnimationType.easeInOutCubic);
                            mMoveOffsetX = mAnimation.now;
                            postInvalidate();
                            handler.sendEmptyMessageDelayed(MOVE_FLAG_MSG, MOVE_FLAG_DELAY);
                        } else {
                            // The slid status is captured before mStatus is restored, so the
                            // listener hears next or previous while the glyph snaps back to the
                            // centre and the fade loop restarts.
                            final int useFlag = mStatus;
                            mMoveOffsetX = 0;
                            mStatus = mOldStatus;
                            mOnAnimation = false;
                            postInvalidate();
                            if (onPlayActionListener != null) {
                                switch (useFlag) {
                                    case ON_NEXT_STATUS:
                                        onPlayActionListener.onNextAction();
                                        break;
                                    case ON_PREV_STATUS:
                                        onPlayActionListener.onPrevAction();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            handler.sendEmptyMessageDelayed(UPDATE_HIGHLIGHT_MSG,
                                    UPDATE_HIGHLIGHT_DELAY);
                        }
                        break;
                    // Picks the fade direction: up from min to max, unless the tip alpha is
                    // already at or above max, in which case it fades down. Removing a pending
                    // alpha message first keeps two fades from running together.
                    case UPDATE_HIGHLIGHT_MSG:
                        mAnimation.percent = 0;
                        mAnimation.start = mTipMinAlpha;
                        mAnimation.end = mTipMaxAlpha;
                        if (mTipColorPaint.getAlpha() >= mTipMaxAlpha) {
                            mAnimation.start = mTipMaxAlpha;
                            mAnimation.end = mTipMinAlpha;
                        }
                        handler.removeMessages(UPDATE_ALPHA_MSG);
                        handler.sendEmptyMessageDelayed(UPDATE_ALPHA_MSG, 10);
                        break;
                    case UPDATE_ALPHA_MSG:
                        if (mAnimation.percent < 1) {
                            // Each 10 ms step adds 0.01, so one fade takes about 100 steps; the
                            // loop then pauses UPDATE_HIGHLIGHT_DELAY ms and the next highlight
                            // message reverses it, e.g. with 51 and 127 the alpha goes roughly 51
                            // to 127, waits, 127 to 51, and repeats.
                            mAnimation.percent += 0.01;
                            mAnimation.run(TweenAnimationType.easeInOutCubic);
                            mTipColorPaint.setAlpha(mAnimation.now);
                            postInvalidate();
                            handler.sendEmptyMessageDelayed(UPDATE_ALPHA_MSG, 10);
                        } else {
                            handler.sendEmptyMessageDelayed(UPDATE_HIGHLIGHT_MSG, UPDATE_HIGHLIGHT_DELAY);
                        }
                        break;
                }
            }
        };

        // From here on the setters invalidate directly.
        mIsInitializing = false;

        invalidate();
    }

    /**
     * Builds every glyph around the origin, because onDraw translates the canvas to the glyph
     * centre before drawing.
     */
    private void updatePath() {
        // Play triangle: with mOneFingerWidth 30 the left edge runs from y = -17.3 to 17.3 at x =
        // -15, and the point sits at (15, 0).
        mPlayPath.moveTo(-mOneFingerWidth / 2, TAN_FOR_30 * mOneFingerWidth);
        mPlayPath.lineTo(mOneFingerWidth / 2, 0);
        mPlayPath.lineTo(-mOneFingerWidth / 2, -TAN_FOR_30 * mOneFingerWidth);
        // Each pause bar is half mLineWidth wide and centred at ±0.5 * mLineWidth, so the gap
        // between them is also half mLineWidth; both are mOneFingerWidth tall.
        mPauseLine1.set(-mLineWidth * 0.75f, -mOneFingerWidth / 2, -mLineWidth * 0.25f, mOneFingerWidth / 2);
        mPauseLine2.set(mLineWidth * 0.25f, -mOneFingerWidth / 2, mLineWidth * 0.75f, mOneFingerWidth / 2);
        // The next bar sits just right of the next triangle's point and is mLineActionWidth wide;
        // the prev bar sits just left of the prev triangle.
        mNextLine.set(mActionFingerWidth / 2, -mActionFingerWidth / 2, mActionFingerWidth / 2 + mLineActionWidth, mActionFingerWidth / 2);
        mPrevPath.moveTo(mActionFingerWidth / 2, TAN_FOR_30 * mActionFingerWidth);
        mPrevPath.lineTo(-mActionFingerWidth / 2, 0);
        mPrevPath.lineTo(mActionFingerWidth / 2, -TAN_FOR_30 * mActionFingerWidth);
        mNextPath.moveTo(-mActionFingerWidth / 2, TAN_FOR_30 * mActionFingerWidth);
        mNextPath.lineTo(mActionFingerWidth / 2, 0);
        mNextPath.lineTo(-mActionFingerWidth / 2, -TAN_FOR_30 * mActionFingerWidth);
        mPrevLine.set(-mActionFingerWidth / 2 - mLineActionWidth, -mActionFingerWidth / 2,
                -mActionFingerWidth / 2, mOneFingerWidth / 2);
        // Closing the paths gives filled triangles; the moveTo and lineTo calls above append to
        // whatever the paths already hold.
        mPlayPath.close();
        mPrevPath.close();
        mNextPath.close();
    }

    /**
     * Sets the listener for play control actions
     *
     * @param onPlayActionListener The listener
     */
    public void setOnPlayActionListener(final OnPlayActionListener onPlayActionListener) {
        this.onPlayActionListener = onPlayActionListener;
    }

    /**
     * change the common color
     *
     * @param buttonColor The color value
     */
    public void setButtonColor(int buttonColor) {
        // This setter and the others below do nothing when the value is unchanged, and they
        // invalidate only after init.
        if (buttonColor != mButtonColor) {
            mButtonColor = buttonColor;
            mButtonColorPaint.setColor(mButtonColor);
            mLineColorPaint.setColor(mButtonColor);
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setPressedColor(int pressColor) {
        if (pressColor != mPressedColor) {
            mPressedColor = pressColor;
            mPressedColorPaint.setColor(mPressedColor);
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setShowLine(boolean show_line) {
        if (mShowLine != show_line) {
            mShowLine = show_line;
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setSlidePadding(float slide_padding) {
        if (mSlidePadding != slide_padding) {
            mSlidePadding = slide_padding;
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    /**
     * Change play control state
     *
     * @param pos The current state int value, one of the four ON_*_STATUS values
     */
    public void setStatus(int pos) {
        // setStatus also overwrites mLastStatus, so a status set from code becomes the baseline
        // and does not itself fire a listener call on the next release.
        if (mStatus != pos) {
            mStatus = pos;
            mLastStatus = pos;
            switch (mStatus) {
                case ON_PAUSE_STATUS:
                case ON_PLAY_STATUS:
                    mMoveOffsetX = 0;
                    break;
                case ON_NEXT_STATUS:
                    // NEXT puts the glyph centre at mSlidePadding + mOneFingerWidth / 2 from the
                    // left edge, and PREV puts it the same distance from the right edge: with
                    // centre 150, padding 4 and width 30 the offsets are -131 and +131. Before the
                    // first onMeasure the centre is 0, and the offsets are computed from that.
                    mMoveOffsetX = mSlidePadding + mOneFingerWidth / 2 - mTranslationOffsetX;
                    break;
                case ON_PREV_STATUS:
                    mMoveOffsetX = mTranslationOffsetX - (mSlidePadding + mOneFingerWidth / 2);
                    break;
            }
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    /**
     * Gets the play control's current status
     *
     * @return current status
     */
    public int getStatus() {
        return mStatus;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes whichever loop was active: the slide if a detach cut it off, otherwise the fade
        // after its usual delay.
        if (mOnAnimation) {
            handler.sendEmptyMessageDelayed(MOVE_FLAG_MSG, MOVE_FLAG_DELAY);
        } else {
            handler.sendEmptyMessageDelayed(UPDATE_HIGHLIGHT_MSG, UPDATE_HIGHLIGHT_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing all three codes stops the loops from re-posting or invalidating while detached;
        // onAttachedToWindow restarts them.
        handler.removeMessages(UPDATE_HIGHLIGHT_MSG);
        handler.removeMessages(UPDATE_ALPHA_MSG);
        handler.removeMessages(MOVE_FLAG_MSG);
    }

    public void setTipColor(int tip_color) {
        if (mTipColor != tip_color) {
            mTipColor = tip_color;
            mTipColorPaint.setColor(mTipColor);
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setTipMinAlpha(int tip_alpha) {
        if (mTipMinAlpha != tip_alpha) {
            mTipMinAlpha = tip_alpha;
            // Also updates the tween's start, so a fade already under way uses the new bound on
            // its next step.
            mAnimation.start = mTipMinAlpha;
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setTipMaxAlpha(int tip_alpha) {
        if (mTipMaxAlpha != tip_alpha) {
            mTipMaxAlpha = tip_alpha;
            mAnimation.end = mTipMaxAlpha;
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setBgColor(int bg_color) {
        if (mBgColor != bg_color) {
            mBgColor = bg_color;
            mBgColorPaint.setColor(mBgColor);
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setTipHeight(float tip_height) {
        if (mTipHeight != tip_height) {
            mTipHeight = tip_height;
            mTipLength = (float)(Math.sin(Math.PI/4.f) * mTipHeight) / 2;
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setTipStrokeWidth(float tip_stroke_width) {
        if (mTipStrokeWidth != tip_stroke_width) {
            mTipStrokeWidth = tip_stroke_width;
            // Stroke width of the chevrons; onDraw also uses it to nudge their end points.
            mTipColorPaint.setStrokeWidth(mTipStrokeWidth);
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    public void setTipOffset(float tip_offset) {
        if (mTipOffset != tip_offset) {
            mTipOffset = tip_offset;
            if (!mIsInitializing) {
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint color = mButtonColorPaint;
        leftRect.set(0, 0, mBgRadius * 2, mBgRadius * 2);
        // The right square spans the last 2 * mBgRadius pixels of the width; e.g. width 300 and
        // radius 40 give 220 to 300.
        rightRect.set((mTranslationOffsetX - mBgRadius) * 2, 0,
                mTranslationOffsetX * 2, mBgRadius * 2);
        // Border lines run along the top row and the bottom row (height - 1) across the full
        // width.
        if (mShowLine) {
            canvas.drawLine(0, 0, mTranslationOffsetX * 2, 0, mLineColorPaint);
            canvas.drawLine(0, mTranslationOffsetY * 2 - 1,
                    mTranslationOffsetX * 2, mTranslationOffsetY * 2 - 1, mLineColorPaint);
        }
        // The left arc starts at 90° (the bottom) and sweeps 180° clockwise through the left side;
        // the right arc starts at the same bottom point (-270°) and sweeps -180° through the right
        // side. Together with the centre rectangle they fill a pill whose ends are half discs of
        // radius mBgRadius.
        canvas.drawArc(leftRect, 90, 180, false, mBgColorPaint);
        canvas.drawArc(rightRect, -270, -180, false, mBgColorPaint);

        // The middle rectangle joins the two half discs, from mBgRadius to width - mBgRadius.
        drawRect.set(mBgRadius, 0, mTranslationOffsetX * 2 - mBgRadius,
                mBgRadius * 2);
        canvas.drawRect(drawRect, mBgColorPaint);

        // tip_length is the chevron arm projected on each axis, shortened by half the stroke;
        // stroke_width is half the stroke projected the same way. With mTipLength 11.3 and stroke
        // 2 they are about 7.3 and 0.71.
        float tip_length = (float) ((mTipLength - mTipStrokeWidth / 2) * Math.sin(Math.PI / 4));
        float stroke_width = (float) (mTipStrokeWidth / 2 * Math.sin(Math.PI / 4));
        // The left chevron is two 45° strokes meeting near (mTipOffset, mBgRadius) and opening to
        // the right, so it points left; the next two lines mirror it at width - mTipOffset,
        // pointing right.
        canvas.drawLine(mTipOffset + stroke_width, mBgRadius - stroke_width,
                mTipOffset + tip_length, mBgRadius - tip_length, mTipColorPaint);
        canvas.drawLine(mTipOffset - stroke_width, mBgRadius - stroke_width,
                mTipOffset + tip_length, mBgRadius + tip_length, mTipColorPaint);
        canvas.drawLine(mTranslationOffsetX * 2 - mTipOffset - stroke_width,
                mBgRadius - stroke_width,
                mTranslationOffsetX * 2 - mTipOffset - tip_length,
                mBgRadius - tip_length, mTipColorPaint);
        canvas.drawLine(mTranslationOffsetX * 2 - mTipOffset + stroke_width,
                mBgRadius - stroke_width,
                mTranslationOffsetX * 2 - mTipOffset - tip_length,
                mBgRadius + tip_length, mTipColorPaint);

        // The pressed paint replaces the common one during a drag; the play triangle is always
        // drawn with mButtonColorPaint.
        if (mUserIsMovingPointer) {
            color = mPressedColorPaint;
        }
        // Everything after this translate is drawn relative to the glyph centre, which is the view
        // centre shifted by mMoveOffsetX.
        canvas.translate(mTranslationOffsetX + mMoveOffsetX, mTranslationOffsetY);
        if (mStatus == PlayActionView.ON_PLAY_STATUS) {
            canvas.drawRect(mPauseLine1, color);
            canvas.drawRect(mPauseLine2, color);
        } else if (mStatus == PlayActionView.ON_PAUSE_STATUS) {
            canvas.drawPath(mPlayPath, mButtonColorPaint);
        } else if (mStatus == PlayActionView.ON_NEXT_STATUS) {
            canvas.drawPath(mNextPath, color);
            canvas.drawRect(mNextLine, color);
        } else if (mStatus == PlayActionView.ON_PREV_STATUS) {
            canvas.drawPath(mPrevPath, color);
            canvas.drawRect(mPrevLine, color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the parent's size for EXACTLY and AT_MOST specs and the suggested
        // minimum for UNSPECIFIED.
        int intrinsicHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int intrinsicWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int min_side = Math.min(intrinsicWidth, intrinsicHeight);
        setMeasuredDimension(intrinsicWidth, intrinsicHeight);
        // Both branches give mTranslationOffsetX half the width and mTranslationOffsetY half the
        // height; e.g. 300 × 80 gives 150 and 40.
        if (intrinsicHeight > intrinsicWidth) {
            mTranslationOffsetX = 0.5f * min_side;
            mTranslationOffsetY = 0.5f * intrinsicHeight;
        } else {
            mTranslationOffsetX = 0.5f * intrinsicWidth;
            mTranslationOffsetY = 0.5f * min_side;
        }
        // The radius is half the height, so the pill ends are full semicircles; a height of 80
        // gives 40.
        mBgRadius = intrinsicHeight / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false during the slide drops the whole gesture, so no new status can start
        // before the slide's callback fires.
        if (mOnAnimation) {
            return false;
        }
        // Keeps parents such as scrolling containers from taking the gesture; the move branch
        // hands it back for moves below the touch slop.
        getParent().requestDisallowInterceptTouchEvent(true);

        final int action = event.getAction();
        final float fullWidth = 2 * mTranslationOffsetX;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (onPlayActionListener != null) {
                    onPlayActionListener.onTouchDownAction();
                }
                // Touch down stops both the fade and any slide and dims the tips, so the shared
                // tween is free for whatever the release starts.
                handler.removeMessages(UPDATE_ALPHA_MSG);
                handler.removeMessages(UPDATE_HIGHLIGHT_MSG);
                handler.removeMessages(MOVE_FLAG_MSG);
                mTipColorPaint.setAlpha(mTipMinAlpha);
                // On ACTION_DOWN only one pointer is down, so this is its id; later events look
                // the pointer up by this id.
                mActivePointerId = event.getPointerId(event.getPointerCount() - 1);
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                float y;

                // If reading by index throws, the getters fall back to the first pointer.
                try {
                    mDownMotionX = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);
                } catch (IllegalArgumentException e) {
                    mDownMotionX = event.getX();
                    y = event.getY();
                }
                // mOldStatus is refreshed on every press. Later restores in ACTION_UP and the
                // slide end go back to this value.
                mOldStatus = mStatus;
                // Redraws only when the press lies within mOneFingerWidth of the centre
                // horizontally and inside the vertical bounds checked here.
                if (mDownMotionX <= (mTranslationOffsetX + mOneFingerWidth) &&
                        mDownMotionX >= (mTranslationOffsetX - mOneFingerWidth) &&
                        y >= (mTranslationOffsetY - mOneFingerWidth) &&
                        y <= (mTranslationOffsetY + mTranslationOffsetY)) {
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // An index past the pointer count ends handling of this move.
                final int index = event.findPointerIndex(mActivePointerId);
                if (index >= event.getPointerCount()) {
                    return false;
                }
                float x;

                try {
                    x = event.getX(index);
                } catch (IllegalArgumentException e) {
                    x = event.getX();
                }

                // Moved too much to trigger an event?
                if (Math.abs(x - mDownMotionX) > mScaledTouchSlop) {
                    // From here the glyph follows the finger, drawn with the pressed paint.
                    mUserIsMovingPointer = true;
                    // Scroll to follow the motion event
                    // Check the old x position with the current x position. If
                    // there has been change, check if we need to go to the next
                    // state
                    mMoveOffsetX = x - mDownMotionX;
                    // minW is the closest the glyph centre may come to either edge, and offsetW is
                    // half the distance from the centre to that limit. With centre 150, padding 4
                    // and glyph 30, minW is 19 and offsetW 65.5. A finger past x 215.5 or before
                    // 84.5 shows an arrow; in between, the last reported status comes back. The
                    // sign of the drag, not the side, picks NEXT or PREV.
                    float minW = (mSlidePadding + mOneFingerWidth / 2);
                    float offsetW = (mTranslationOffsetX - minW) / 2;
                    if (x >= (mTranslationOffsetX + offsetW) ||
                            x <= (mTranslationOffsetX - offsetW)) {
                        if (mMoveOffsetX < 0) {
                            mStatus = PlayActionView.ON_PREV_STATUS;
                        } else {
                            mStatus = PlayActionView.ON_NEXT_STATUS;
                        }
                    } else {
                        mStatus = mLastStatus;
                    }
                    // Clamps the glyph so its centre stays minW from the edge: a finger at x 10
                    // gives an offset of 19 - 150 = -131, and a finger at x 290 gives +131.
                    if (x < minW || mMoveOffsetX < -mTranslationOffsetX) {
                        mMoveOffsetX = minW - mTranslationOffsetX;
                    } else if (x > (fullWidth - minW)) {
                        mMoveOffsetX = mTranslationOffsetX - minW;
                    }
                    invalidate();
                } else {
                    // Moves within the slop hand interception back to the parent and report the
                    // event unhandled.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_UP:
                final int index = event.findPointerIndex(mActivePointerId);
                float x;

                try {
                    x = event.getX(index);
                } catch (IllegalArgumentException e) {
                    x = event.getX();
                }
                // oldStatus holds the status shown at release; the listener call below reports it,
                // not the restored one.
                int oldStatus = mStatus;
                // Check if this was a simple tap or a not state change,
                // 1. the play or pause, interact if to trigger a player.play() or player.pause()
                // 2. the previous or next animate switch different play status, without need to trigger
                float minW = (mSlidePadding + mOneFingerWidth / 2);
                // A drag, or a release at least one slop from the down point, restores the status
                // at the press and re-centres the glyph; if the drag ended on NEXT or PREV,
                // oldStatus still holds it, so the listener hears that action below.
                if (mUserIsMovingPointer || Math.abs(x - mDownMotionX) >= mScaledTouchSlop) {
                    mUserIsMovingPointer = false;
                    mStatus = mOldStatus;
                    mMoveOffsetX = 0;
                    handler.sendEmptyMessageDelayed(UPDATE_HIGHLIGHT_MSG, UPDATE_HIGHLIGHT_DELAY);
                } else if ((mDownMotionX > mSlidePadding && mDownMotionX < mCanTouchWidth + mSlidePadding) ||
                        (mDownMotionX > fullWidth - mCanTouchWidth - mSlidePadding &&
                                mDownMotionX < fullWidth - mSlidePadding)) {
                    // A tap in an end zone starts the slide instead: with padding 4 and a 60 px
                    // zone on a 300 px view, down points between 4 and 64 choose PREV and between
                    // 236 and 296 choose NEXT. The tween runs from 0 to the clamped offset; the
                    // duration of 150 leaves the easing unchanged, since it depends only on
                    // percent.
                    mAnimation.percent = 0;
                    mAnimation.start = 0;
                    mAnimation.duration = 150;
                    if (mDownMotionX < mCanTouchWidth + mSlidePadding) {
                        mStatus = PlayActionView.ON_PREV_STATUS;
                        mAnimation.end = (int) (minW - mTranslationOffsetX);
                    } else {
                        mStatus = PlayActionView.ON_NEXT_STATUS;
                        mAnimation.end = (int) (mTranslationOffsetX - minW);
                    }
                    // mOnAnimation blocks touches until the MOVE_FLAG_MSG loop finishes.
                    mOnAnimation = true;
                    handler.sendEmptyMessageDelayed(MOVE_FLAG_MSG, MOVE_FLAG_DELAY);
                    // The listener is notified when the slide animation ends
                    break;
                } else {
                    // A tap in the middle toggles between playing and paused; oldStatus takes the
                    // new status, so a tap while playing reports onPauseAction.
                    mMoveOffsetX = 0;
                    if (mStatus == PlayActionView.ON_PLAY_STATUS) {
                        mStatus = PlayActionView.ON_PAUSE_STATUS;
                    } else {
                        mStatus = PlayActionView.ON_PLAY_STATUS;
                    }
                    oldStatus = mStatus;
                    handler.sendEmptyMessageDelayed(UPDATE_HIGHLIGHT_MSG, UPDATE_HIGHLIGHT_DELAY);
                }
                invalidate();
                // Reports only a change against mLastStatus, then makes the current status the
                // baseline. A drag that ended in the middle zone left oldStatus equal to
                // mLastStatus and reports nothing. onTouchUpAction is reached only if oldStatus is
                // none of the four values.
                if (mLastStatus != oldStatus) {
                    if (onPlayActionListener != null) {
                        switch (oldStatus) {
                            case ON_PREV_STATUS:
                                onPlayActionListener.onPrevAction();
                                break;
                            case ON_NEXT_STATUS:
                                onPlayActionListener.onNextAction();
                                break;
                            case ON_PAUSE_STATUS:
                                onPlayActionListener.onPauseAction();
                                break;
                            case ON_PLAY_STATUS:
                                onPlayActionListener.onPlayAction();
                                break;
                            default:
                                onPlayActionListener.onTouchUpAction();
                                break;
                        }
                    }
                    mLastStatus = mStatus;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture reports mStatus if it differs from the last reported status,
                // then records it.
                if (mLastStatus != mStatus) {
                    if (onPlayActionListener != null) {
                        switch (mStatus) {
                            case ON_PREV_STATUS:
                                onPlayActionListener.onPrevAction();
                                break;
                            case ON_NEXT_STATUS:
                                onPlayActionListener.onNextAction();
                                break;
                            case ON_PAUSE_STATUS:
                                onPlayActionListener.onPauseAction();
                                break;
                            case ON_PLAY_STATUS:
                                onPlayActionListener.onPlayAction();
                                break;
                            default:
                                break;
                        }
                    }
                    mLastStatus = mStatus;
                }
                break;
        }
        return true;
    }

    /**
     * onTouchDownAction fires on each press accepted while no slide runs. onPlayAction and
     * onPauseAction fire after a middle tap, and onNextAction and onPrevAction after a drag to an
     * end or when a tap slide ends. A cancel may report any of these four. onTouchUpAction comes
     * only from the fallback branch of the release switch.
     */
    public static interface OnPlayActionListener {

        public void onPlayAction();

        public void onPauseAction();

        public void onPrevAction();

        public void onNextAction();

        public void onTouchDownAction();

        public void onTouchUpAction();
    }
}
