package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 顶部滑动抽屉的内容布局：{@link TopSlideBarView} 通过滚动本视图 (scrollY 在 -headerHeight 与 0 之间) 露出或盖住顶部布局，
 * 每次滚动都通知监听器。
 * <p>Touches that no child takes are consumed here, so the gesture keeps coming through the slide
 * bar, which intercepts it once a drag should move the header.</p>
 */
public class TopSlideBarContentView extends FrameLayout {

    public interface IScrollListener {
        /**
         * dx and dy are the new scroll offsets and oldDx and oldDy the previous ones, not
         * differences.
         */
        void onScroll(int dx, int dy, int oldDx, int oldDy);
    }

    private IScrollListener scrollListener;

    public TopSlideBarContentView(Context context) {
        super(context);
    }

    public TopSlideBarContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopSlideBarContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(IScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super still runs for this view's own handling. true is returned even when super
        // declines, so the down event is claimed and the rest of the gesture follows.
        super.onTouchEvent(event);
        return true;
    }
}
