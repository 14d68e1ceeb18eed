/*
 * Spins an ImageView with an ObjectAnimator on its rotation property, one linear full turn every
 * 28 seconds and repeating forever. pause() cancels the animator but keeps the current angle.
 * resume() and a restart build a new animator that starts from the current rotation, so the spin
 * continues without jumping back.
 */
package com.dalsanix.cherrymusic.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class RotateCoverView2 extends ImageView {

    private ValueAnimator animator = null;
    private static final int FULL_DURATION = 28000;


    public RotateCoverView2(Context context) {
        super(context);
        init(null, 0);
    }

    public RotateCoverView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RotateCoverView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        initAnim(0);
    }

    private void initAnim(float startRotation) {
        // Animates from the given angle through one full turn, so a rebuilt animator continues
        // from where the view stopped.
        animator = ObjectAnimator.ofFloat(this, "rotation", startRotation, startRotation + 360f)
                .setDuration(FULL_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ObjectAnimator.INFINITE);
    }


    public void start() {
        if (!animator.isRunning()) {
            if (!animator.isStarted()) {
                animator.start();
            } else {
                // An animator that is started but not running is rebuilt from the current rotation
                // before starting.
                initAnim(getRotation());
                animator.start();
            }
        }
    }

    public void stop() {
        if (animator != null && (animator.isStarted() || animator.isRunning())) {
            // end() jumps the rotation to the animator's end value; the reset to 0 below then
            // overrides it.
            animator.end();
        }
        setRotation(0);
    }

    public void pause() {
        if(animator.isStarted() && animator.isRunning()) {
            float startRotate = getRotation();
            // The angle is saved before cancel and reapplied after it so the cover holds its
            // position.
            animator.cancel();
            setRotation(startRotate);
        }
    }

    public void resume() {
        if (!animator.isRunning()) {
            // A fresh animator from the current angle makes the spin continue instead of
            // restarting at the old start angle.
            initAnim(getRotation());
            animator.start();
        }
    }

    public void destroy() {
        animator = null;
    }

    public boolean isStarted() {
        return animator.isRunning();
    }
}
