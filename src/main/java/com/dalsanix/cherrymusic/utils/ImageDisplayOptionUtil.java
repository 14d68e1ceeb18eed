/*
 * Supplies AbsListView scroll listeners: the no-argument form returns null, and the other returns
 * the listener it is given, unchanged.
 */
package com.dalsanix.cherrymusic.utils;

import android.widget.AbsListView;

public class ImageDisplayOptionUtil {
    public static AbsListView.OnScrollListener getScrollListener() {
            return null;
    }

    public static AbsListView.OnScrollListener getScrollListener(AbsListView.OnScrollListener externalListener) {
            return externalListener;
    }
}
