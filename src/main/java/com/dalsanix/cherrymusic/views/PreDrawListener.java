package com.dalsanix.cherrymusic.views;

import android.view.ViewTreeObserver;

/**
 * Records the height of the header view once before it is first drawn,
 * then removes itself.
 */
class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final ListViewHeaderViewBinder binder;

    PreDrawListener(ListViewHeaderViewBinder opener) {
        this.binder = opener;
    }

    @Override
    public boolean onPreDraw() {
        // Read before the first draw so the header already has its laid-out height.
        binder.minHeaderHeight = binder.outView.getHeight();
        binder.outView.getViewTreeObserver().removeOnPreDrawListener(this);
        // Returning false cancels this one draw pass; removal keeps the listener from running
        // again.
        return false;
    }
}
