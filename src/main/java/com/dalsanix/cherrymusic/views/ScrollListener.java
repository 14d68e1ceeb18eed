package com.dalsanix.cherrymusic.views;

import android.view.View;
import android.widget.AbsListView;

class ScrollListener implements AbsListView.OnScrollListener {

    final ListViewHeaderViewBinder binder;

    ScrollListener(ListViewHeaderViewBinder opener) {
        binder = opener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only while the first item is on screen can its remaining height be compared with the
        // header.
        if (firstVisibleItem == 0) {
            final View topChild = binder.mListView.getChildAt(0);
            if (topChild != null) {
                // Show the outer header once the visible part of the top child
                // is smaller than the recorded header height
                final int grow = topChild.getHeight() + topChild.getTop();
                // Until PreDrawListener has run, minHeaderHeight is 0 and this stays false, so the
                // header is hidden.
                if (grow < binder.minHeaderHeight) {
                    binder.outView.setVisibility(View.VISIBLE);
                } else {
                    binder.outView.setVisibility(View.GONE);
                }
            }
        } else {
            // The top child has scrolled out, keep the outer header shown
            binder.outView.setVisibility(View.VISIBLE);
        }
    }
}
