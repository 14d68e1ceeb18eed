package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * SwipeRefreshLayout whose pull-to-refresh is decided by several descendants (for example a list
 * and its empty view) instead of its one direct child. A pull starts a refresh only when every
 * shown swipeable child is scrolled to its top; until {@link #setSwipeableChildren(int...)} is
 * called no pull starts one, so the layouts used only as a loading indicator never refresh.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private View[] mSwipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks the given ids up among this layout's descendants.
     */
    public void setSwipeableChildren(final int... ids) {
        // Call after the children are inflated. An id not found leaves a null slot, which
        // canChildScrollUp ignores.
        mSwipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mSwipeableChildren[i] = findViewById(ids[i]);
        }
    }

    /**
     * Takes the four colours themselves. support-v4 19.1.0 only has setColorScheme, which takes
     * colour resource ids, so the colours are handed to its private progress bar directly.
     */
    public void setColorSchemeColors(int color1, int color2, int color3, int color4) {
        try {
            Field field = SwipeRefreshLayout.class.getDeclaredField("mProgressBar");
            field.setAccessible(true);
            Object progressBar = field.get(this);
            // Looked up on the bar's runtime class by its four-int signature.
            Method method = progressBar.getClass().getDeclaredMethod("setColorScheme", int.class,
                    int.class, int.class, int.class);
            method.setAccessible(true);
            method.invoke(progressBar, color1, color2, color3, color4);
        } catch (Exception e) {
            // Unchecked, so a support library without this field or method fails here instead of
            // keeping its default colours.
            throw new IllegalStateException("SwipeRefreshLayout has no progress bar to colour", e);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // Returning true means a child can still scroll up, which blocks the refresh.
        if (mSwipeableChildren != null && mSwipeableChildren.length > 0) {
            boolean anyShown = false;
            for (View view : mSwipeableChildren) {
                if (view != null && view.isShown()) {
                    // -1 asks whether the view can still scroll toward its top.
                    if (ViewCompat.canScrollVertically(view, -1)) {
                        return true;
                    }
                    anyShown = true;
                }
            }
            // If no listed child is shown, report scrollable so that no refresh starts.
            return !anyShown;
        }
        return true;
    }
}
