/*
 * Extends the top slide bar so that the header fades as content scrolls, with its alpha following
 * the scroll percent but never dropping below half opacity.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class ResizeSlideView extends TopSlideBarView {

    private static final float MIN_ALPHA = 0.5f;

    public ResizeSlideView(Context context) {
        super(context);
    }


    public ResizeSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onContentScroll(float percent) {
        super.onContentScroll(percent);
        // View.setAlpha exists only from API 11, so on older devices only the base scroll
        // behaviour runs.
        if (Build.VERSION.SDK_INT >= 11) {
            if(percent < MIN_ALPHA){
                percent = MIN_ALPHA;
            }
            headerView.setAlpha(percent);
        }
    }
}
