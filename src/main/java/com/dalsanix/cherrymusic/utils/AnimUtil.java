/*
 * Plays a bounce on a view: both scale axes run together from 1 to 1.8, back to 1, to 1.5 and back
 * to 1 within 400 ms, so the view ends at its original size.
 */
package com.dalsanix.cherrymusic.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimUtil {
    public static void showScaleAnim(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1, 1.8f, 1, 1.5f, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1, 1.8f, 1, 1.5f, 1);
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400);
        animSet.playTogether(scaleX, scaleY);
        animSet.start();
    }
}
