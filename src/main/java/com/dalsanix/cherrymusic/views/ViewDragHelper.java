/*
 * Wraps the support library's drag helper and adds a timed slide driven by a private Scroller on
 * settlingView; touches and untimed slides go to the wrapped helper. While settlingView is set,
 * continueSettling and getViewDragState answer from the Scroller. The view moves only when
 * continueSettling is called, so it must be called each frame until it returns false.
 */
package com.dalsanix.cherrymusic.views;

import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The support library's ViewDragHelper with a smoothSlideViewTo that settles a view at a position
 * over a given duration, as MusicControlView slides its button to an edge.
 */
public class ViewDragHelper {
    private final android.support.v4.widget.ViewDragHelper helper;
    private final Callback callback;
    private final Scroller scroller;
    private View settlingView;

    public static abstract class Callback extends android.support.v4.widget.ViewDragHelper.Callback {
    }

    private ViewDragHelper(ViewGroup parent, float sensitivity, Callback callback) {
        helper = android.support.v4.widget.ViewDragHelper.create(parent, sensitivity, callback);
        this.callback = callback;
        scroller = new Scroller(parent.getContext());
    }

    public static ViewDragHelper create(ViewGroup parent, float sensitivity, Callback callback) {
        return new ViewDragHelper(parent, sensitivity, callback);
    }

    public boolean smoothSlideViewTo(View child, int finalLeft, int finalTop) {
        // Drops any timed slide, so continueSettling and getViewDragState go back to the wrapped
        // helper.
        settlingView = null;
        return helper.smoothSlideViewTo(child, finalLeft, finalTop);
    }

    public void smoothSlideViewTo(View child, int finalLeft, int finalTop, int duration) {
        // Stops the helper's own settle or drag first, so only the Scroller moves the view. For
        // example, a child at left 0 sent to 300 over 400 ms scrolls with dx 300.
        helper.abort();
        settlingView = child;
        scroller.startScroll(child.getLeft(), child.getTop(), finalLeft - child.getLeft(),
                finalTop - child.getTop(), duration);
        ViewCompat.postInvalidateOnAnimation((View) child.getParent());
    }

    public boolean continueSettling(boolean deferCallbacks) {
        if (settlingView == null) {
            return helper.continueSettling(deferCallbacks);
        }
        boolean keepGoing = scroller.computeScrollOffset();
        // Each offset is the gap between the Scroller's position and the view's, so a call moves
        // the view only by the step since the last call.
        int dx = scroller.getCurrX() - settlingView.getLeft();
        int dy = scroller.getCurrY() - settlingView.getTop();
        settlingView.offsetLeftAndRight(dx);
        settlingView.offsetTopAndBottom(dy);
        if (dx != 0 || dy != 0) {
            callback.onViewPositionChanged(settlingView, scroller.getCurrX(), scroller.getCurrY(), dx, dy);
        }
        // Once the Scroller ends, control returns to the wrapped helper.
        if (!keepGoing) {
            settlingView = null;
        }
        return keepGoing;
    }

    public int getViewDragState() {
        return settlingView != null ? android.support.v4.widget.ViewDragHelper.STATE_SETTLING
                : helper.getViewDragState();
    }

    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        return helper.shouldInterceptTouchEvent(ev);
    }

    public void processTouchEvent(MotionEvent ev) {
        helper.processTouchEvent(ev);
    }
}
