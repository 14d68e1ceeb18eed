package com.dalsanix.cherrymusic.utils;

import android.widget.AbsListView;

//停止列表的惯性滑动
public class StopListFling {

    /**
     * Ends a running fling or smooth scroll of the list at once: a smooth scroll by zero pixels
     * stops the list's fling runner without moving it.
     */
    public static void stop(AbsListView listView) {
        // On a list at rest this does nothing visible.
        listView.smoothScrollBy(0, 0);
    }
}
