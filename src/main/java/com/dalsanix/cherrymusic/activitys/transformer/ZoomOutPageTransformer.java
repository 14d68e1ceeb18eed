package com.dalsanix.cherrymusic.activitys.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transition that shrinks and fades pages as they move away from the centre.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // Only alpha is set here; scale and translation keep their last values.
        if (position < -1 || position > 1) {
            // The page is off-screen to the left or right.
            view.setAlpha(0);
        } else {
            // The page shrinks towards MIN_SCALE as it moves a full page away from the centre.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Example: position 0.1 on a 1000x1600 page gives scale 0.9, vertMargin 80 and
            // horzMargin 50, so translationX is -50 + 40 = -10 and alpha is about 0.67.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // The shift keeps the shrunk page next to its neighbour instead of leaving a gap.
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            // Alpha goes from MIN_ALPHA at MIN_SCALE to 1 at full size.
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
