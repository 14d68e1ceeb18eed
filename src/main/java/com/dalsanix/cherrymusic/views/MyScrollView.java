/*
 * Forwards each scroll offset change to one optional listener, after ScrollView has handled it.
 * Setting a listener replaces the previous one, and setting null stops the reports.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll position change to its listener.
 */
public class MyScrollView extends ScrollView {

    public interface onScrollChange {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private onScrollChange scrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(onScrollChange listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs on every change of the scroll offsets. The listener gets the new offsets l and t
        // together with the previous oldl and oldt.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
