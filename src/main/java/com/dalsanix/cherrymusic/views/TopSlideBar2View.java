/*
 * A container that reveals or hides a header above its content by scrolling contentView
 * vertically. scrollY runs from -headerHeight (header fully shown) to 0 (hidden).
 * onInterceptTouchEvent takes over a vertical drag beyond the touch slop when the header is partly
 * shown or the finger moves down. onTouchEvent then moves the content by the damped drag distance
 * within that range. On release, resetContentLayout animates to fully shown or hidden according to
 * the last drag direction, and the IHeaderListener gets progress percentages and a final show or
 * hide callback. While an animation runs, every touch is swallowed.
 */
package com.dalsanix.cherrymusic.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalsanix.cherrymusic.R;

/**
 * 可以上滑和下滑显示隐藏顶部 view
 *
 */
public class TopSlideBar2View extends RelativeLayout implements ValueAnimator.AnimatorUpdateListener {

    /**
     * header 隐藏和显示效果 duration 为 500ms
     */
    public static final int FULL_SCROLL_DURATION = 500;
    /**
     * pullAction starts at -1, meaning no drag has set a direction yet.
     */
    protected static final int ACTION_PULL_DOWN = 0;
    /**
     * Drag distance is divided by this, so 18 px of finger travel scrolls the content 10 px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    /**
     * Reset to the latest y on each handled move, so every dy is the step since the previous
     * event.
     */
    private float downY = -1;
    protected LinearLayout headerView;
    private int touchSlop;
    /**
     * Once true in a gesture, every later event up to ACTION_UP or ACTION_CANCEL is intercepted
     * without further checks.
     */
    private boolean mIsHandledTouchEvent = false;
    private boolean mInterceptEventEnable = true;
    /**
     * Taken from the header's measured height on each layout. It is zero before the first layout,
     * which keeps interception off.
     */
    protected int headerHeight;
    private IHeaderListener headerListener;
    protected int pullAction = -1;
    protected static final int ACTION_PULL_UP = 1;
    protected TopSlideBarContentView contentView;
    private ValueAnimator animator = null;
    /**
     * The start and end of the running animation, kept so onAnimationUpdate can work out progress.
     */
    private int startValue = 0;
    private int endValue = 0;

    public TopSlideBar2View(Context context) {
        super(context);
        init(context);
    }

    public TopSlideBar2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_top_slide_bar_view, this);
        headerView = (LinearLayout) findViewById(R.id.layout_header);
        contentView = (TopSlideBarContentView) findViewById(R.id.layout_content);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    }

    /**
     * 增加到 headerView
     *
     * @param view
     * @param index View在Group中的位置（0 是第一）
     */
    public void addHeaderView(View view, int index) {
        headerView.addView(view, index);
    }

    public void addHeaderView(View view, int index, ViewGroup.LayoutParams layoutParams) {
        headerView.addView(view, index, layoutParams);
    }

    public void removeHeaderView(View view) {
        headerView.removeView(view);
    }

    /**
     * 增加到 contentView
     *
     * @param view
     * @param index View在Group中的位置（0 是第一）
     */
    public void addContentView(View view, int index) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.addView(view, index, layoutParams);
    }

    public void removeContentView(View view) {
        contentView.removeView(view);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Keeps headerHeight in step with the header's layout, since the scroll range and
        // animation timing depend on it.
        if (headerView != null && headerHeight != headerView.getHeight()) {
            headerHeight = headerView.getHeight();
        }
    }

    public boolean isDoingAnimator() {
        return animator != null && animator.isRunning();
    }

    public void showHeader() {
        mInterceptEventEnable = false;
        // Turning interception off leaves later drags to the children while the header is open.
        // hideHeader or setInterceptTouchEventEnabled turns it back on.
        if (getScrollYValue() != -headerHeight) {
            smoothScrollTo(-headerHeight, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    onHeaderShow();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    public void hideHeader() {
        mInterceptEventEnable = true;
        // hideHeader turns interception back on even when the content is already at 0.
        if (getScrollYValue() != 0) {
            smoothScrollTo(0, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    onHeaderHide();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // During an animation the gesture is taken from the children and consumed.
        if (isDoingAnimator())
            return true;

        if (!isInterceptTouchEventEnabled() || headerHeight <= 0)
            return false;
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsHandledTouchEvent = false;
            return false;
        }
        // A gesture already claimed stays claimed without checking the slop again.
        if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent)
            return true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                mIsHandledTouchEvent = false;
                break;
            case MotionEvent.ACTION_MOVE:
                final float dy = ev.getY() - downY;
                final float absDiff = Math.abs(dy);
                // Once past the slop, the drag is claimed if the header is partly visible, or if
                // the finger moves down by more than half a pixel. With the header hidden, an
                // upward drag stays with the children.
                if (absDiff > (touchSlop)) {
                    downY = ev.getY();
                    //pull up
                    //getScrollY()来判断是否折叠header
                    //pull down
                    //使用距离来判断滑动时折叠还是出现header
                    mIsHandledTouchEvent = Math.abs(getScrollYValue()) > 0 || dy > 0.5f;
                    if (mIsHandledTouchEvent) {
                        // The claiming move event is also passed on to contentView.
                        contentView.onTouchEvent(ev);
                    }
                }
                break;


            default:
                break;
        }
        return mIsHandledTouchEvent;
    }


    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {

        if (isDoingAnimator())
            return true;

        boolean result = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downY = ev.getY();
                mIsHandledTouchEvent = false;
                result = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsHandledTouchEvent) {
                    mIsHandledTouchEvent = false;
                    result = true;
                }
                resetContentLayout();
                break;

            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                this.downY = ev.getY();
                final int action;
                // Zero movement counts as pulling up.
                if (dy > 0) {
                    action = ACTION_PULL_DOWN;
                } else {
                    action = ACTION_PULL_UP;
                }
                this.pullAction = action;
                // Applies the damped step; the last direction seen decides what resetContentLayout
                // does on release.
                pullHeaderLayout(dy / OFFSET_RADIO);

                result = true;
                break;
            }

            default:
                break;
        }

        return result;
    }


    public boolean isInterceptTouchEventEnabled() {
        return mInterceptEventEnable;
    }

    public void setInterceptTouchEventEnabled(boolean enable) {
        mInterceptEventEnable = enable;
    }

    /**
     * 按偏移值滚动 content，限制在 header 高度范围内
     *
     * @param lastScrollValue
     */
    protected void pullHeaderLayout(float lastScrollValue) {
        int originVal = getScrollYValue();

        // Upward steps stop at 0. For example, scrollY -20 and a step of -40 would reach 20, so it
        // snaps to 0.
        if (lastScrollValue < 0) {
            if (originVal - lastScrollValue >= 0) {
                setScrollTo(0, 0);
                return;
            }
        } else {
            // Downward steps stop at -headerHeight. With headerHeight 300, scrollY -100 and step
            // 50, the result is -150, which is in range, so scrollBy(0, -50) applies.
            if (originVal - lastScrollValue < -headerHeight) {
                setScrollTo(0, -headerHeight);
                return;
            }
        }
        setScrollBy(0, -(int) lastScrollValue);
    }

    protected int getScrollYValue() {
        return contentView.getScrollY();
    }

    private void setScrollTo(int x, int y) {
        contentView.scrollTo(x, y);
    }

    private void setScrollBy(int x, int y) {
        contentView.scrollBy(x, y);
    }

    protected void onContentScroll(float percentage) {
        if (headerListener != null) {
            headerListener.onHeaderShowPercent(percentage);
        }
    }

    protected void resetContentLayout() {
        int distance1 = Math.abs(getScrollYValue());

        // After a downward pull, a partly shown header animates fully open; if already fully
        // shown, only the callback fires. A gesture with no move (pullAction -1) does neither
        // branch.
        if (pullAction == ACTION_PULL_DOWN) {
            if (distance1 < headerHeight) {
                showHeader();
            } else {
                //expand header
                onHeaderShow();
            }
        } else if (pullAction == ACTION_PULL_UP) {
            if (distance1 > 0) {
                hideHeader();
            } else {
                onHeaderHide();
            }
        }
    }


    protected void onHeaderShow() {
        if (headerListener != null) {
            headerListener.onHeaderShow();
        }
    }

    protected void onHeaderHide() {
        if (headerListener != null) {
            headerListener.onHeaderHide();
        }
    }

    public void setHeaderListener(IHeaderListener headerListener) {
        this.headerListener = headerListener;
    }


    /**
     * 滑到要求位置
     *
     * @param newScrollValue    新位置的scroll值
     * @param animatorListener  用户处理animator
     */
    private void smoothScrollTo(int newScrollValue, Animator.AnimatorListener animatorListener) {
        // end() jumps the running animation to its final value and fires its end listener before
        // the new one starts.
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
        startValue = contentView.getScrollY();
        endValue = newScrollValue;
        // Duration is proportional to distance, so a partial slide takes less time than a full
        // one.
        long duration = getScrollDuration(Math.abs(endValue - startValue));
        // Animates contentView's scrollY through its setter, the same value the drag code moves.
        animator = ObjectAnimator.ofInt(contentView, "scrollY", startValue, endValue).setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(animatorListener);
        animator.addUpdateListener(this);
        animator.start();
    }

    /**
     * 获取scroll动画的时间，根据header高度的比例缩放到500的比例
     *
     * @param rawDuration
     * @return
     */
    private int getScrollDuration(int rawDuration) {
        // With headerHeight 300 and 150 px to travel, 500 × 0.5 gives 250 ms.
        return (int) (FULL_SCROLL_DURATION * ((float) rawDuration / headerHeight));
    }

    // implement ValueAnimator.AnimatorUpdateListener
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int currentValue = (Integer) animation.getAnimatedValue();
        // Fraction of the path covered, from 0 to 1. showHeader and hideHeader only start an
        // animation when the target differs from the current scroll, so the divisor is non-zero.
        float percentage = Math.abs(currentValue - startValue) / (float) Math.abs((endValue - startValue));
        if (pullAction == ACTION_PULL_UP) {
            // After an upward drag the value is inverted, so it falls from 1 to 0 as the header
            // slides away.
            percentage = 1 - percentage;
        }
        onContentScroll(percentage);
    }
}
