/*
 * Holds a header layout and a content layout inflated from layout_viewdrag, and lets the user drag
 * the content layout vertically with a ViewDragHelper to uncover the header lying beneath it.
 * Touches pass through onInterceptTouchEvent and onTouchEvent into the helper. Its callback clamps
 * the content's top, stores it in mTop and requests a layout, and onLayout then places the content
 * at mTop. showHeader and hideHeader ask the helper to settle the content, and computeScroll
 * advances that settle frame by frame. A second set of methods moves the content's scroll offset
 * instead and reports progress to an IHeaderListener.
 */
package com.dalsanix.cherrymusic.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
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
import com.dalsanix.cherrymusic.utils.LogHelper;

public class TopSlideBar3View extends RelativeLayout implements ValueAnimator.AnimatorUpdateListener{

    /**下拉*/
    protected static final int ACTION_PULL_DOWN = 0;
    /**上拉*/
    protected static final int ACTION_PULL_UP = 1;

    /***内容全滚动*/
    public static final int FULL_SCROLL_DURATION = 500;

    /**
     * Sensitivity passed to ViewDragHelper.create; 1.0 keeps the helper's default touch slop.
     */
    private static final float OFFSET_RADIO = 1.0f;


    /**
     * Y of the point used as the drag reference in onInterceptTouchEvent2; it is -1 until the
     * first ACTION_DOWN.
     */
    private float downY = -1;

    /**
     * System touch slop in pixels; onInterceptTouchEvent2 treats a move as a drag only once it
     * exceeds this distance.
     */
    private int touchSlop;

    protected LinearLayout headerView;

    protected LinearLayout contentView;

    private IHeaderListener headerListener;

    /**headerView的高度*/
    protected int headerHeight;

    /**判断当前是否拦截处理，如果已经拦截了，就不再执行了*/
    private boolean mIsHandledTouchEvent = false;

    /**是否开启事件拦截，用于拖动编辑的时候*/
    private boolean mInterceptEventEnable = true;

    /**当前拖动操作的动作*/
    protected int pullAction = -1;

    /**
     * Animator created by smoothScrollTo2; isDoingAnimator reports whether it is still running.
     */
    private ValueAnimator animator = null;

    /**
     * Start and end scrollY of the current smoothScrollTo2 animation, kept so onAnimationUpdate
     * can turn the animated value into a fraction.
     */
    private int startValue = 0;
    private int endValue = 0;


    /**
     *拖动的帮助类
     */

    private ViewDragHelper mDragHelper;

    public TopSlideBar3View(Context context) {
        super(context);
        init(context);
    }

    public TopSlideBar3View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * Must run before anything else, because every other method dereferences the header and
     * content fields that are looked up here from the inflated layout.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_viewdrag, this);
        headerView = (LinearLayout) findViewById(R.id.layout_header);
        contentView = (LinearLayout) findViewById(R.id.layout_content);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // init the ViewDragHelper
        mDragHelper = ViewDragHelper.create(this, OFFSET_RADIO, new ViewDragCallback());

    }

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
     * The added view fills the content layout in both directions.
     */
    public void addContentView(View view, int index) {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.addView(view, index, lp);
    }

    public void removeContentView(View view) {
        contentView.removeView(view);
    }

    /**
     * Top edge of contentView in this view's coordinates, written by the drag callback and read by
     * onLayout; 0 means the content covers the header.
     */
    private int mTop;


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The header gets the full size (0,0,width,height) and sits beneath contentView, which
        // covers it until contentView is moved down.
        headerView.layout(0, 0, r - l, b - t);
        // Placing contentView at mTop after super.onLayout overrides the RelativeLayout position,
        // so a drag survives each requestLayout triggered by onViewPositionChanged.
        contentView.layout(0, mTop, r - l, mTop + contentView.getMeasuredHeight());
        //更新headerView的高度
        if (headerView != null && headerHeight != headerView.getHeight()) {
            // The header has just been laid out to fill this view, so headerHeight becomes this
            // view's height; before the first layout it stays 0.
            headerHeight = headerView.getHeight();
        }
    }

    public boolean isDoingAnimator() {
        return animator != null && animator.isRunning();
    }

    /**
     * 展示头部布局
     */
    public void showHeader() {
        // Interception is turned off first, so while the header is open, touches reach the
        // children instead of starting another drag.
        mInterceptEventEnable = false;
        // No settle is requested when contentView's scrollY already equals -headerHeight.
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

    /**
     * 让头部布局隐藏
     */
    public void hideHeader() {
        // Re-enables interception so the next vertical drag can move the content again.
        mInterceptEventEnable = true;
        // This checks the content's laid-out top, not its scroll offset; nothing starts when the
        // top is already 0.
        if (contentView.getTop() != 0) {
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
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:{
                // Cancelling on ACTION_DOWN resets the helper's tracking, so state from an earlier
                // gesture cannot carry into the new one.
                mDragHelper.cancel();
                break;
            }
            case MotionEvent.ACTION_CANCEL:{
                mDragHelper.cancel();
                break;
            }
        }

        /**
         * 通过输入的事件判断是否应该进行捕获，返回true说明我们应该捕获它，
         * 在MotionEvent.ACTION_MOVE过程中，这个值会被很多进行调用。
         */
        LogHelper.trace(mDragHelper.shouldInterceptTouchEvent(ev) +" || " +isInterceptTouchEventEnabled());
        // The helper sees every event to track the gesture; a drag it captures is taken only while
        // interception is enabled, so taps and other touches reach the children.
        return mDragHelper.shouldInterceptTouchEvent(ev) && isInterceptTouchEventEnabled();
    }


    @Override
    public void computeScroll() {
        /**
         * 如果返回true，动画还需要继续。
         */
        if (mDragHelper.continueSettling(true)) {
            // While the helper is still settling, each frame schedules another computeScroll call
            // until continueSettling returns false.
            ViewCompat.postInvalidateOnAnimation(this);
        }


    }

    /**
     * Interception rule based on manual slop tracking. Once a move past touchSlop is accepted,
     * every later event of the gesture is intercepted until ACTION_UP or ACTION_CANCEL clears
     * mIsHandledTouchEvent.
     */
    public boolean onInterceptTouchEvent2(MotionEvent ev) {

        // While a smoothScrollTo2 animation runs, all touches are taken so that a drag cannot
        // fight it.
        if (isDoingAnimator()) {
            return true;
        }

        boolean result = false; //false 事件向下传递
        if(isInterceptTouchEventEnabled() && headerHeight > 0){ //headerHeight > 0 表示头部已完成布局
            float diff = 0;
            int action = ev.getAction();

            if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){
                mIsHandledTouchEvent = false;
                result = false;
            }else if(action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent){
                result = true;
            }else {
                switch (ev.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        downY = ev.getY();
                        mIsHandledTouchEvent = false;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        diff = ev.getY() - downY;
                        float absDiff = Math.abs(diff);
                        if (absDiff > touchSlop) {
                            // downY moves to the current point, so later diffs are measured from
                            // here and not from the original down point.
                            downY = ev.getY();
                            // The gesture is taken when the content is already off 0 in either
                            // direction, or when the finger moved down; an upward move with the
                            // content at rest is left to the children. Example: with slop 8 and
                            // downY 100, a move to 110 gives diff 10, so it is handled.
                            mIsHandledTouchEvent = Math.abs(getScrollYValue()) > 0 || diff > 0.5f; //getScrollYValue()内容区域 getScrollYValue > 0 内容区域已经滑出试图
                            if (mIsHandledTouchEvent) {
                               contentView.onTouchEvent(ev);
                            }
                        }
                        break;
                    }
                }
                result = mIsHandledTouchEvent;
            }
        }
        return result;
    }

    /**
     * 处理拖动事件
     * @param ev
     * @return
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        /**
         * 这里处理视图拖动，并返回true，这么可能会捕获没有捕获到的
         */
        mDragHelper.processTouchEvent(ev);
        // Consuming every event keeps the rest of the gesture coming here, so the helper sees the
        // whole drag.
        return true;
    }

    public boolean isInterceptTouchEventEnabled() {
        return mInterceptEventEnable;
    }

    public void setInterceptTouchEventEnabled(boolean enable) {
        this.mInterceptEventEnable = enable;
    }

    /**
     * 通过diff，移动headerLayout
     * @param diff
     */
    protected void pullHeaderLayout(float diff) {
        /**
         * 得到上次的拉到的位置
         */
        int oldScrollY = getScrollYValue();
        /**
         * 如果手指滑动距离是负值（手指向上移动）
         */
        if (diff < 0) {
            // The offset is kept between -headerHeight and 0. Example with headerHeight 200 and
            // oldScrollY -50: a diff of -80 would give 30, which is past 0, so the content snaps
            // to 0.
            if (oldScrollY - diff >= 0) {
                //移动后越过原始位置，直接回到0
                setScrollTo(0, 0);
                return;
            }
        } else if (oldScrollY - diff < -headerHeight) {
            // With oldScrollY -50, a diff of 180 would give -230, which is beyond -200, so the
            // offset is pinned at -headerHeight.
            setScrollTo(0, -headerHeight);
            return;
        }
        // Otherwise the offset moves by the negated finger distance, because scrollY falls as the
        // content moves down; a diff of 30 takes -50 to -80.
        setScrollBy(0, -(int) diff);

    }

    /**
     * 获取当前的contentView移动的距离
     *
     * @return
     */
    protected int getScrollYValue() {
        return contentView.getScrollY();
    }

    private void setScrollTo(int x, int y) {
        contentView.scrollTo(x, y);
    }

    private void setScrollBy(int x, int y) {
        contentView.scrollBy(x, y);
    }

    /**
     * Forwards the fraction computed in onAnimationUpdate to the listener; subclasses may override
     * it to react as well.
     */
    protected void onContentScroll(float percent) {
        if (headerListener != null) {
            headerListener.onHeaderShowPercent(percent);
        }
    }

    /**
     * 当手指放开时，处理布局位置
     */
    protected void resetContentLayout() {
        // The absolute value is used because the offset runs from 0 down to -headerHeight.
        int scrollY = Math.abs(getScrollYValue());  //获取当前contentView的移动值
        if (pullAction == ACTION_PULL_DOWN) { //说明下啦
            // A downward pull short of the full header height is completed by showHeader; a full
            // pull only notifies the listener.
            if (scrollY < headerHeight) {
                showHeader();
            } else {
                onHeaderShow();
            }
        } else if (pullAction == ACTION_PULL_UP) {
            // An upward pull that leaves the content partly moved is finished by hideHeader; at 0
            // it only notifies the listener.
            if (scrollY > 0) {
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

    public void setHeaderListener(IHeaderListener listener) {
        this.headerListener = listener;
    }

    /**
     * 平滑移动
     *
     * @param newScrollValue 需要移动的值
     */
    private void smoothScrollTo(int newScrollValue, Animator.AnimatorListener listener) {
        // smoothSlideViewTo returns true when the content still has to move; the invalidate then
        // starts the computeScroll loop.
        if (mDragHelper.smoothSlideViewTo(contentView, contentView.getLeft(), newScrollValue)){
            ViewCompat.postInvalidateOnAnimation(this);
        }

    }

    private void smoothScrollTo2(int newScrollValue, Animator.AnimatorListener listener) {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
        // Because any running animation was ended at its final value, the new one starts from
        // where that one stopped.
        startValue = contentView.getScrollY();
        endValue = newScrollValue;

        long duration = getScrollDuration(Math.abs(endValue - startValue));
        animator = ObjectAnimator.ofInt(contentView, "scrollY", startValue, endValue).setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(listener);
        animator.addUpdateListener(this);
        animator.start();
    }

    private int getScrollDuration(int i) {
        // The duration scales with the distance, so that a full header height takes
        // FULL_SCROLL_DURATION; with headerHeight 200, moving 100 pixels takes 250 ms.
        return (int)(i / (float)headerHeight * FULL_SCROLL_DURATION);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float percent;
        int value = (Integer)animation.getAnimatedValue();
        // Fraction of the distance already travelled, flipped for upward pulls. Example: with
        // start 0, end -200 and value -50 it is 0.25, or 0.75 after an upward pull.
        percent = Math.abs(value - startValue) / (float)Math.abs(endValue - startValue);
        if (pullAction == ACTION_PULL_UP) {
            percent = 1 - percent;
        }
        onContentScroll(percent);
    }

    /**
     * Controls what the helper may drag and where: any child may be captured, vertical travel is
     * sized by headerHeight, the top is clamped, and each new top is copied into mTop.
     */
    private class ViewDragCallback extends ViewDragHelper.Callback{

        /**
         * 是否应该捕获指定的子View
         * @param child 当前点击的ChildView
         * @param pointerId
         * @return
         */
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            /**
             * 这个方法需要返回 true，说明开始 捕获 View。因此，才能进行后续的拖动。这个方法其实就表明 一个 触摸事件 能不能传递给具体的子 View
             */
            return true;
        }

        /**当视图的位置改变时的回调,进行重绘*/
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            LogHelper.trace("onViewPositionChanged " + top);
            // Storing the top and requesting a layout keeps the moved content in place, because
            // onLayout repositions it at mTop on every pass.
            mTop = top;
            requestLayout();
        }

        /**当释放capturedChild时调用的方法*/
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // The base implementation does nothing, so the content stays wherever the finger
            // released it.
            super.onViewReleased(releasedChild, xvel, yvel);
        }

        /**获取view在竖直方向上的拖动范围。返回0则表示不可拖动。可用来确认触摸事件是否为拖动。*/
        @Override
        public int getViewVerticalDragRange(View child) {
            LogHelper.trace("getViewVerticalDragRange " + headerHeight);
            return headerHeight;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the child's top between the top padding and the space left below the child.
            // Example: with a parent of 1000, a child of 800 and padding 0, tops from 0 to 200 are
            // allowed, and a request of 250 becomes 200.
            if(getPaddingTop() > top) {
                top = getPaddingTop();
            } else if(TopSlideBar3View.this.getHeight() - child.getHeight() < top) {
                top = TopSlideBar3View.this.getHeight() - child.getHeight();
            }
            return top;
        }
    }
}
