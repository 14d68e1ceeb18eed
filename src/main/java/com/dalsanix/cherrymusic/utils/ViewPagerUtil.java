package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

//ViewPager翻页速度
public class ViewPagerUtil {
    /**
     * Duration of every page change, also of ones set with setCurrentItem(item, true).
     */
    private static final int SCROLL_DURATION = 800;

    /**
     * Slows the pager's page changes down to SCROLL_DURATION by swapping its private scroller for
     * one with a fixed duration. The pager keeps its default speed if the field can't be set.
     */
    public static void setViewPagerScrollSpeed(ViewPager viewPager) {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            // The pager's own static interpolator is reused, read with get(null), so the slowed
            // scroll keeps the same easing curve.
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Scroller scroller = new FixedSpeedScroller(viewPager.getContext(),
                    (Interpolator) interpolatorField.get(null));
            scrollerField.set(viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class FixedSpeedScroller extends Scroller {

        FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * Ignores the duration the pager asks for, so every page change takes SCROLL_DURATION
         * whatever the distance or fling speed.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
        }

        /**
         * Without this override the four-argument call would use Scroller's default duration.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
        }
    }
}
