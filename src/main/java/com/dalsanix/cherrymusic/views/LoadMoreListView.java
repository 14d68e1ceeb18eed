package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView that asks its listener for the next page when the user scrolls to its last row. A
 * progress footer shows while the page loads; the owner calls {@link #onFinishLoading()} when the
 * request ends, and turns loading off with {@link #setPullLoadEnable(boolean)} after the last page.
 */
public class LoadMoreListView extends ListView {

    /**
     * Called on the thread that scrolls the list. No further call comes until onFinishLoading.
     */
    public interface ILoadMoreListView {
        void onLoadMore();
    }

    private ILoadMoreListView loadMoreListener;
    /** The scroll listener set by the owner; this view keeps its own and forwards to it. */
    private OnScrollListener outerScrollListener;
    private ProgressBar footerProgress;
    private boolean pullLoadEnable = false;
    private boolean loading = false;
    /**
     * Starts idle, so nothing loads before the user first scrolls.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The footer is an empty frame while idle, so it takes no height until a page loads.
        FrameLayout footer = new FrameLayout(context);
        footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // 8 dp in pixels, e.g. 16 px at density 2.
        int margin = (int) (8 * context.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.setMargins(0, margin, 0, margin);
        footer.addView(footerProgress, lp);
        footerProgress.setVisibility(View.GONE);
        // Not selectable. It is added in init, before the owner can set an adapter.
        addFooterView(footer, null, false);
        // Goes to super directly, because this class's setOnScrollListener only records the
        // owner's listener.
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stored, not installed, so the internal listener is never replaced.
        outerScrollListener = l;
    }

    /**
     * Off by default: nothing loads until the owner enables it.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setLoadMoreListViewListener(ILoadMoreListView listener) {
        loadMoreListener = listener;
    }

    /**
     * Ends the current page load, after success or error, and hides the footer.
     */
    public void onFinishLoading() {
        loading = false;
        footerProgress.setVisibility(View.GONE);
    }

    /**
     * Only a user scroll or fling starts a load, so a layout pass at the end of the list (after an
     * error, say) does not request the page again on its own.
     */
    private void loadMoreIfAtEnd() {
        if (!pullLoadEnable || loading || loadMoreListener == null
                || scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            return;
        }
        // An empty list (headers and footer only) has no page to follow.
        int count = getCount();
        // The count includes the one footer added in init, e.g. 0 headers and 1 footer give a
        // count of 1 for no rows.
        if (count <= getHeaderViewsCount() + getFooterViewsCount()) {
            return;
        }
        // The last position is the footer, so this holds once the footer row comes into view.
        if (getLastVisiblePosition() >= count - 1) {
            // Set before calling the listener, so scroll callbacks during the request cannot start
            // a second load.
            loading = true;
            footerProgress.setVisibility(View.VISIBLE);
            loadMoreListener.onLoadMore();
        }
    }

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int state) {
            scrollState = state;
            if (outerScrollListener != null) {
                outerScrollListener.onScrollStateChanged(view, state);
            }
            // Forwarded first, so the owner sees the state before a load may start.
            loadMoreIfAtEnd();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (outerScrollListener != null) {
                outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            loadMoreIfAtEnd();
        }
    };
}
