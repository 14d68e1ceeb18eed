/*
 * Callback pair told when a scrolled view reaches or leaves its top.
 */
package com.dalsanix.cherrymusic.activitys.listener;

public interface OnViewScrollListener {
    public void onScrollAtTop();

    public void onScrollLeaveTop();
}
