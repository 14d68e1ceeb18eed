/*
 * Holds a header layout and a TopSlideBarContentView, and moves the content's scroll offset
 * between 0 and -headerHeight so that finger drags reveal or hide the header.
 * onInterceptTouchEvent decides when a vertical move belongs to this view. onTouchEvent then
 * scrolls the content by half the finger distance, and on release resetContentLayout animates it
 * to fully shown or hidden with SmoothScrollRunnable. Progress reaches an IHeaderListener as a
 * fraction from the content's scroll listener. Show and hide notifications are posted after the
 * scroll duration.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalsanix.cherrymusic.R;

/**
 * 顶部滑动抽屉的基础视图：提供顶部布局与内容布局与相应布局驱动方式
 * <p>两个布局需要提供拖动滑动的触发，一般触发的时候只需要触发到内容视图原本的布局高度即可，如果需要顶部布局全部展示完成，
 * 根据顶部布局高度，进行调整</p>
 * <p>
 * 内容布局:实际的内容实现方，屏蔽滑动的事件，在需要滑动的时候将滑动事件上抬给当前{@link TopSlideBarView} , 不需要滑动的时候，让当前视图接管事件
 * </p>
 */
public class TopSlideBarView extends RelativeLayout {


    protected static final int ACTION_PULL_DOWN = 0;
    protected static final int ACTION_PULL_UP = 1;

    public static final int SCROLL_DURATION = 300;

    /**
     * Drag resistance: finger movement is divided by this, so the content moves half as far as the
     * finger.
     */
    private static final float OFFSET_RADIO = 2f;

    private float downY = -1;

    private int touchSlop;


    protected LinearLayout headerView;
    protected TopSlideBarContentView contentView;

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
     * Runnable used to run a smooth scroll.
     */
    private SmoothScrollRunnable mSmoothScrollRunnable;


    public TopSlideBarView(Context context) {
        super(context);
        init(context);
    }

    public TopSlideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_top_slide_bar_view, this);
        headerView = (LinearLayout) findViewById(R.id.layout_header);
        contentView = (TopSlideBarContentView) findViewById(R.id.layout_content);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // scrollListener is a field initializer, which runs before the constructor body calls
        // init, so it is already set when passed here.
        contentView.setScrollListener(scrollListener);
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

    public void addContentView(View view, int index) {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.addView(view, index, lp);
    }

    public void removeContentView(View view) {
        contentView.removeView(view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // headerHeight stays 0 until the header has been laid out; pullHeaderLayout and the scroll
        // listener depend on it.
        if (headerHeight != headerView.getHeight()) {
            headerHeight = headerView.getHeight();
        }
    }

    /**
     * 展示头部布局
     */
    public void showHeader() {
        // Interception is switched off while the header is open, so the views inside it receive
        // touches.
        mInterceptEventEnable = false;
        if (getScrollYValue() != -headerHeight) {
            smoothScrollTo(-headerHeight);
        }
        // The show notification is posted after the scroll duration whether or not a scroll
        // started, so it also fires when the header was already open.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                onHeaderShow();
            }
        }, getSmoothScrollDuration());
    }

    /**
     * 让头部布局隐藏
     */
    public void hideHeader() {
        // Re-enables interception, so the next drag can close or reopen the header.
        mInterceptEventEnable = true;
        if (getScrollYValue() != 0) {
            smoothScrollTo(0);
        }
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                onHeaderHide();
            }
        }, getSmoothScrollDuration());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        boolean result = false; //false 事件向下传递
        if(isInterceptTouchEventEnabled()){
            float diff = 0;
            int action = event.getAction();

            if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){
                mIsHandledTouchEvent = false;
                result = false;
            }else if(action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent){
                result = true;
            }else {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        downY = event.getY();
                        mIsHandledTouchEvent = false;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        diff = event.getY() - downY;
                        float absDiff = Math.abs(diff);
                        if (absDiff > touchSlop) {
                            downY = event.getY();
                            // Same rule as the drag test: the gesture is taken if the content is
                            // already moved or the finger went down by more than 0.5 pixels.
                            mIsHandledTouchEvent = Math.abs(getScrollYValue()) > 0 || diff > 0.5f; //getScrollYValue()内容区域 getScrollYValue > 0 内容区域已经滑出试图
                            if (mIsHandledTouchEvent) {
                                contentView.onTouchEvent(event);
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false; //true 自己处理事件
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downY = event.getY();
                mIsHandledTouchEvent = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // result is true only if the gesture had been intercepted, but resetContentLayout
                // runs on every release so that the content snaps to an end.
                if (mIsHandledTouchEvent) {
                    mIsHandledTouchEvent = false;
                    result = true;
                }
                resetContentLayout();
                break;
            }
            //当进行拖动的时候
            case MotionEvent.ACTION_MOVE: {
                // Each move is measured from the previous event, and its sign sets pullAction, so
                // the direction of the last movement decides what happens on release. Example: a
                // 40-pixel move down becomes a 20-pixel pull.
                float diff = event.getY() - downY;
                downY = event.getY();
                pullAction = diff > 0 ? ACTION_PULL_DOWN : ACTION_PULL_UP;
                pullHeaderLayout(diff / OFFSET_RADIO);
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean isInterceptTouchEventEnabled() {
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
            // A finger moving up cannot carry the offset past 0; with oldScrollY -50, a diff of
            // -80 snaps the offset to 0.
            if (oldScrollY - diff >= 0) {
                //移动后越过原始位置，直接回到0
                setScrollTo(0, 0);
                return;
            }
        } else if (oldScrollY - diff < -headerHeight) {
            // A finger moving down stops at -headerHeight; with headerHeight 200 and oldScrollY
            // -50, a diff of 180 pins the offset at -200.
            setScrollTo(0, -headerHeight);
            return;
        }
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
     * Empty hook that receives the absolute show fraction from the content's scroll listener.
     */
    protected void onContentScroll(float percent) {
    }

    /**
     * 当手指放开时，处理布局位置
     */
    protected void resetContentLayout() {
        // When a downward pull already reached the full header height, or an upward pull already
        // reached 0, no scroll starts and no listener is notified.
        int scrollY = Math.abs(getScrollYValue());  //获取当前contentView的移动值
        if (pullAction == ACTION_PULL_DOWN) { //说明下啦
            if (scrollY < headerHeight) {
                showHeader();
            }
        } else if (pullAction == ACTION_PULL_UP) {
            if (scrollY > 0) {
                hideHeader();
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

    protected void smoothScrollTo(int newScrollValue) {
        smoothScrollTo(newScrollValue, getSmoothScrollDuration(), 0);
    }

    /**
     * 平滑移动
     *
     * @param newScrollValue 需要移动的值
     * @param duration       动画持续时间
     * @param delayMillis    动画执行延迟
     */
    protected void smoothScrollTo(int newScrollValue, long duration, long delayMillis) {
        // Stopping the previous runnable keeps two runnables from writing scrollY at the same
        // time.
        if (null != mSmoothScrollRunnable) {
            mSmoothScrollRunnable.stop();
        }

        int oldScrollValue = getScrollYValue();
        // Nothing is created or posted when the content is already at the target.
        boolean post = oldScrollValue != newScrollValue;
        if (post) {
            mSmoothScrollRunnable = new SmoothScrollRunnable(oldScrollValue, newScrollValue, duration);
        }

        if (post) {
            if (delayMillis > 0) {
                postDelayed(mSmoothScrollRunnable, delayMillis);
            } else {
                post(mSmoothScrollRunnable);
            }
        }
    }

    protected long getSmoothScrollDuration() {
        return SCROLL_DURATION;
    }

    /**
     * 内容触发滚动除滑动外，均是触发部分重新布局，为提示其他区域进行变化，此监听器用于
     * 监听触发事件
     */
    private final TopSlideBarContentView.IScrollListener scrollListener = new TopSlideBarContentView.IScrollListener() {

        @Override
        public void onScroll(int dx, int dy, int oldDx, int oldDy) {
            // Turns the content's vertical offset into a fraction of the header height; dy -100
            // with headerHeight 200 gives 0.5 after abs.
            float percent = dy / (float) headerHeight;
            if (headerListener != null) {
                headerListener.onHeaderShowPercent(Math.abs(percent));
            }
            onContentScroll(Math.abs(percent));

        }
    };

    /**
     * Bound to the looper of the thread that constructs the view, so delayed show and hide
     * notifications run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Smooth关键方法的类
     */
    final class SmoothScrollRunnable implements Runnable {

        private final Interpolator mInterpolator;

        private final int mScrollToY;

        private final int mScrollFromY;

        private final long mDuration;

        /**
         * Cleared by stop, so that a run already executing does not post itself again.
         */
        private boolean mContinueRunning = true;

        private long mStartTime = -1;

        /**
         * Stays -1 until the first movement; it is compared with the target to end the loop.
         */
        private int mCurrentY = -1;

        public SmoothScrollRunnable(int fromY, int toY, long duration) {
            mScrollFromY = fromY;
            mScrollToY = toY;
            mDuration = duration;
            mInterpolator = new DecelerateInterpolator();
        }

        @Override
        public void run() {
            // A zero or negative duration jumps straight to the target without reposting.
            if (mDuration <= 0) {
                setScrollTo(0, mScrollToY);  //调用的是外部方法
            } else {
                if (mStartTime == -1) {
                    mStartTime = System.currentTimeMillis();
                } else {
                    // Elapsed time in thousandths of the duration, clamped to 0..1000. Example:
                    // going from 0 to -200 over 300 ms, at 150 ms this is 500;
                    // DecelerateInterpolator maps 0.5 to 0.75, so deltaY is -150 and scrollY
                    // becomes -150.
                    long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime)) / mDuration;
                    normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
                    final int deltaY = Math.round((mScrollFromY - mScrollToY) * mInterpolator.getInterpolation(normalizedTime / 1000f));

                    mCurrentY = mScrollFromY - deltaY;
                    setScrollTo(0, mCurrentY);
                }
                // At or past the duration the interpolation is 1, so mCurrentY equals the target
                // and reposting stops.
                if (mContinueRunning && mScrollToY != mCurrentY) {
                    TopSlideBarView.this.postDelayed(this, 16);
                }
            }
        }

        public void stop() {
            mContinueRunning = false;
            // removeCallbacks drops a run already queued, while the cleared flag covers a run that
            // is executing.
            removeCallbacks(this);
        }
    }
}
