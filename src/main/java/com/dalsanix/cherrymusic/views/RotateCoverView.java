/*
 * Draws a cover bitmap taken from a drawable, scaled to the view's width and rotated about its
 * centre by an angle that a Handler loop advances. start, pause, resume and stop change the state
 * that decides whether each tick queues the next. Vertical drags scroll the view's content. On
 * release, the scroll distance decides between pull up, pull down or a quick tap, and these are
 * reported to a PullListener. A pull is reported either right away or once the content has
 * scrolled back to zero.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.ImageUtil;

public class RotateCoverView extends View {


    private static final int DEFAULT_FPS = 30;//即1s内多少次刷新
    private static final float DEFAULT_START_ROTATE_ANGLE = 0;
    /**
     * The content moves by the finger's movement divided by this, i.e. half as far.
     */
    private static final float OFFSET_RADIO = 2f;
    /**
     * A scroll of more than this many pixels either way on release counts as a pull.
     */
    private static final int LEAST_DELTA = 20;

    /**
     * With 0.5 degrees per 40 ms tick the cover turns 12.5 degrees per second, so a full turn
     * takes 720 ticks, about 28.8 s.
     */
    private static final int DEFAULT_DELAY = 40;
    private static final float FULL_ANGLE = 360f;

    /**
     * 刷新的fps
     */
    private int fps = DEFAULT_FPS;
    /**
     * matrix旋转角度
     */
    private float startRotateAngle = DEFAULT_START_ROTATE_ANGLE;
    private float currentAngle = DEFAULT_START_ROTATE_ANGLE;
    private Matrix matrix;
    private Paint paint;
    private Handler handler;
    private Bitmap mBitmap;
    private Drawable drawable;


    private static final int MESSAGE_UPDATE_COVER = 0;
    private static final int STATE_START = 0;
    private static final int STATE_PAUSE = 1;
    private static final int STATE_STOP = 2;
    private static final int DEFAULT_STATE = STATE_STOP;
    /**
     * Only STATE_START makes a tick queue the next one.
     */
    private int state = DEFAULT_STATE;

    /**
     * 手指摁下的时间
     */
    private long downTime = -1;
    private float downY = -1f;
    private boolean mTouchDown;
    private PullListener pullListener;

    /**
     * Outcome of the last release, held until performAction reports it and clears it.
     */
    private ACTION action = ACTION.NULL;
    /**
     * When true, a release scrolls back to zero and the pull fires from onScrollChanged; when
     * false it fires at once and the content stays scrolled.
     */
    private boolean resetAfterAction = true;

    public RotateCoverView(Context context) {
        super(context);
        init(null, 0);
    }

    public void setPullListener(PullListener pullListener) {
        this.pullListener = pullListener;
    }

    public void setResetAfterAction(boolean resetAfterAction) {
        this.resetAfterAction = resetAfterAction;
    }

    public RotateCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RotateCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RotateCoverView, defStyle, 0);
        fps = a.getInteger(R.styleable.RotateCoverView_rotate_fps, DEFAULT_FPS);
        startRotateAngle = a.getFloat(R.styleable.RotateCoverView_rotate_start_angle, DEFAULT_START_ROTATE_ANGLE);
        currentAngle = startRotateAngle;
        matrix = new Matrix();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        if (a.hasValue(R.styleable.RotateCoverView_srcDrawable)) {
            drawable = a.getDrawable(
                    R.styleable.RotateCoverView_srcDrawable);
            drawable.setCallback(this);
        }

        a.recycle();

        // Each tick advances the angle, wraps at 360 back to 0 and redraws; it queues the next
        // tick only while started, so any other state ends the loop after this tick.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MESSAGE_UPDATE_COVER:
                        currentAngle += 0.5;
                        if (currentAngle >= FULL_ANGLE) {
                            currentAngle = 0;
                        }
                        postInvalidate();
                        if (state == STATE_START) {
                            handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_COVER, DEFAULT_DELAY);
                        }
                        break;
                }
            }
        };
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is taken lazily on first draw, when the width is known; the drawable must be
        // a BitmapDrawable for this cast to succeed.
        if (mBitmap == null && drawable != null) {
            mBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (mBitmap != null && mBitmap.getWidth() != getWidth()) {
                // Scaled to a square of the view's width, so the view's height does not affect its
                // size.
                mBitmap = ImageUtil.scaleBitmap(mBitmap, getWidth(), getWidth());
            }
        }
        if (mBitmap != null) {
            matrix.reset();
            // Rotating about the bitmap's centre keeps the square cover spinning in place at the
            // top-left of the view.
            matrix.postRotate(currentAngle, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
            canvas.drawBitmap(mBitmap, matrix, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void start() {
        // Unlike resume(), start() restarts from the initial angle.
        currentAngle = startRotateAngle;
        state = STATE_START;
        handler.removeMessages(MESSAGE_UPDATE_COVER);
        handler.sendEmptyMessage(MESSAGE_UPDATE_COVER);
    }

    public void stop() {
        currentAngle = startRotateAngle;
        state = STATE_STOP;
        handler.removeMessages(MESSAGE_UPDATE_COVER);
        // This one message redraws at the reset angle plus one 0.5 degree step, and since the
        // state is STOP it queues no further ticks.
        handler.sendEmptyMessage(MESSAGE_UPDATE_COVER);
    }

    public void pause() {
        state = STATE_PAUSE;
        // Only the pending tick is removed; the angle is kept so resume() continues from it.
        handler.removeMessages(MESSAGE_UPDATE_COVER);
    }

    public void resume() {
        state = STATE_START;
        handler.removeMessages(MESSAGE_UPDATE_COVER);
        handler.sendEmptyMessage(MESSAGE_UPDATE_COVER);
    }

    public void destroy() {
        // A scaled bitmap is recycled, so the view must not be drawn again with this bitmap after
        // destroy; the drawable's own bitmap is left to the drawable.
        if (mBitmap != null) {
            if (!(drawable instanceof BitmapDrawable)
                    || ((BitmapDrawable) drawable).getBitmap() != mBitmap) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isStarted() {
        return state == STATE_START;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public float getStartRotateAngle() {
        return startRotateAngle;
    }

    public void setStartRotateAngle(float startRotateAngle) {
        this.startRotateAngle = startRotateAngle;
    }

    public float getCurrentAngle() {
        return currentAngle;
    }

    public void setCurrentAngle(float currentAngle) {
        this.currentAngle = currentAngle;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        // Clearing the bitmap makes the next onDraw build it again from the new drawable.
        this.currentAngle = startRotateAngle;
        this.mBitmap = null;
        this.drawable = drawable;
        invalidate();
    }

    private void onScaleBitmapDone() {
        invalidate();
    }

    /**
     * A drag pulls the cover up or down; lifting the finger decides between pull and tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // mTouchDown makes moves and releases that did not begin with a press in this view
                // be ignored.
                mTouchDown = true;
                downTime = System.currentTimeMillis();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchDown) {
                    onMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchDown) {
                    mTouchDown = false;
                    onTouchUp();
                }
                break;
        }
        // Every event is consumed so this view receives the whole gesture.
        return true;
    }

    private void onMove(MotionEvent motionEvent) {
        // downY is updated on every move, so delta is the distance since the last event, halved: a
        // 10 px downward move gives 5.
        float delta = (motionEvent.getY() - downY) / OFFSET_RADIO;
        downY = motionEvent.getY();
        pullHeaderLayout(delta);
    }

    protected void pullHeaderLayout(float deltaY) {
        int scrollY = getScrollY();
        // Negated so the content follows the finger: 5 px down gives scrollBy(0, -5) and a
        // negative scrollY.
        int delta = -(int) deltaY;
        scrollBy(0, delta);
    }

    private void onTouchUp() {
        int scrollValue = getScrollY();
        // Positive scrollY means the content was dragged up: a 60 px upward drag scrolls by 30,
        // which exceeds 20 and counts as a pull up.
        if (scrollValue > LEAST_DELTA) {
            action = ACTION.ACTION_PULL_UP;
        } else if (scrollValue < -LEAST_DELTA) {
            action = ACTION.ACTION_PULL_DOWN;
        } else {
            action = ACTION.NULL;
            long currentTime = System.currentTimeMillis();
            // A release with little scroll within 200 ms of the press is a tap, reported directly
            // instead of through action.
            if ((currentTime - downTime) < 200) {
                //是个获取点击事件
                if (pullListener != null) {
                    pullListener.onClick();
                }
            }
        }
        if (resetAfterAction) {
            // Scrolling back to zero triggers onScrollChanged with t == 0, which reports the
            // stored pull.
            scrollTo(0, 0);
        } else {
            performAction();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reports a stored pull only once the content is back at its resting position.
        if (action != ACTION.NULL && t == 0) {
            performAction();
        }
    }

    private void performAction() {
        if (action != ACTION.NULL) {
            if (action == ACTION.ACTION_PULL_UP) {
                if (pullListener != null) {
                    pullListener.onPullUp();
                }
            } else if (action == ACTION.ACTION_PULL_DOWN) {
                if (pullListener != null) {
                    pullListener.onPullDown();
                }
            } else if (action == ACTION.ACTION_CLICK) {
                if (pullListener != null) {
                    pullListener.onClick();
                }
            }
            // Cleared so each release is reported at most once.
            action = ACTION.NULL;
        }
    }

    public interface PullListener {
        void onPullUp();

        void onPullDown();

        void onClick();
    }

    private enum ACTION {
        NULL, ACTION_CLICK, ACTION_PULL_DOWN, ACTION_PULL_UP
    }
}
