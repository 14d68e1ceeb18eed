/*
 * A horizontal music control. A full-height centre button can be dragged sideways and is flanked
 * by two pulsing "breath" light icons. The drag is handled through DragCallback.
 * onViewPositionChanged stores the offset in dragLeft and onLayout reapplies it, so the button
 * follows the finger. On release, the button's edge position decides between play/pause, previous
 * or next. The choice is reported to the OnMusicControlListener held in ListenerInfo, and the
 * button then slides back to centre while computeScroll drives the settling. The button icon is
 * derived from dragLeft and isPlaying, and the lights are hidden during any movement and shown
 * again when it ends.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

/**
 * 描述：音乐控制View
 */

public class MusicControlView extends RelativeLayout implements View.OnClickListener {
    private ImageView controlButton;
    private ImageView breathLeft;
    private ImageView breathRight;
    private ViewDragHelper viewDragHelper;
    /**
     * Shared by both breath lights. After init it holds the animation built for breathRight,
     * because each initBreathLight call replaces it, and showBreathLigth restarts this single
     * instance on both views.
     */
    private Animation breath;
    private boolean isPlaying = false;
    /**
     * Guards hideBreathLight and showBreathLigth so repeated calls, such as one per drag step, do
     * not restart or clear the animation again.
     */
    private boolean isBreathing = true;
    private int controlPlay;
    private int controlPause;
    private int controlPrev;
    private int controlNext;
    /**
     * Left edge of the button in pixels as last set by dragging; -1 means no layout has happened
     * yet, and onLayout then adopts RelativeLayout's centred position.
     */
    private int dragLeft = -1;
    /**
     * Horizontal padding in pixels applied to the button and both lights, read from the dimension
     * resource in init.
     */
    private int BREATH_LIGHT_DP;

    public MusicControlView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MusicControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MusicControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    static class ListenerInfo {
        public OnMusicControlListener musicControlListener;
    }

    private ListenerInfo listenerInfo;

    /**
     * Creates the holder on first use, so callers can read musicControlListener without a null
     * check on the holder itself; the listener inside may still be null.
     */
    private ListenerInfo getListenerInfo() {
        if (listenerInfo != null) {
            return listenerInfo;
        }

        listenerInfo = new ListenerInfo();

        return listenerInfo;
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, @NonNull final Rect dirty) {
        return super.invalidateChildInParent(location, dirty);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        BREATH_LIGHT_DP = context.getResources().getDimensionPixelSize(R.dimen.breath_ligth_padding);
        // Indices 0 to 3 are read in styleable order as play, pause, previous and next drawables,
        // each falling back to the pink theme drawable when the attribute is absent.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MusicControlView, defStyleAttr, 0);
        controlPlay = typedArray.getResourceId(0, R.drawable.theme_pink_control_play);
        controlPause = typedArray.getResourceId(1, R.drawable.theme_pink_control_pause);
        controlPrev = typedArray.getResourceId(2, R.drawable.theme_pink_control_prev);
        controlNext = typedArray.getResourceId(3, R.drawable.theme_pink_control_next);
        typedArray.recycle();

        //添加viewDragHelper
        viewDragHelper = ViewDragHelper.create(this, 1f, new DragCallback());

        controlButton = new ImageView(context);
        // 48dp converted to pixels; it is the button width and the side length of each square
        // breath light.
        final int controlWH = DisplayUtils.dip2px(context, 48);
        // The button spans the full height and sits centred, which gives the initial left that
        // onLayout copies into dragLeft.
        final RelativeLayout.LayoutParams ControlParams = new RelativeLayout.LayoutParams(controlWH, LayoutParams.MATCH_PARENT);
        ControlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        controlButton.setLayoutParams(ControlParams);
        controlButton.setPadding(BREATH_LIGHT_DP, 0, BREATH_LIGHT_DP, 0);
        controlButton.setScaleType(ImageView.ScaleType.CENTER);
        controlButton.setImageResource(controlPlay);
        addView(controlButton);

        breathLeft = new ImageView(context);
        breathRight = new ImageView(context);
        breathLeft.setImageResource(R.drawable.ic_music_prev);
        breathRight.setImageResource(R.drawable.ic_music_next);
        breathLeft.setScaleType(ImageView.ScaleType.CENTER);
        breathRight.setScaleType(ImageView.ScaleType.CENTER);
        initBreathLight(breathLeft);
        initBreathLight(breathRight);
        final RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(controlWH, controlWH);
        leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        final RelativeLayout.LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams(controlWH, controlWH);
        rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(breathLeft, leftLayoutParams);
        addView(breathRight, rightLayoutParams);
    }

    /**
     * Makes a light non-focusable, pads it and attaches an alpha pulse from 0.75 to 0 over 1500 ms
     * that reverses forever, so it fades out and back in every 3 seconds.
     */
    private void initBreathLight(ImageView view) {
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setFocusable(false);
        view.setPadding(BREATH_LIGHT_DP, 0, BREATH_LIGHT_DP, 0);
        breath = new AlphaAnimation(0.75f, 0f);
        breath.setDuration(1500L);
        breath.setInterpolator(new LinearInterpolator());
        breath.setRepeatCount(Animation.INFINITE);
        breath.setRepeatMode(Animation.REVERSE);
        view.setAnimation(breath);
    }

    /**
     * Sets isPlaying to false and then toggles it, so the flag ends up true and the pause icon is
     * shown.
     */
    public void musicPlay() {
        isPlaying = false;
        buttonClickAction();
    }

    /**
     * Mirror of musicPlay: the flag starts true and is toggled to false, so the play icon is
     * shown.
     */
    public void musicPause() {
        isPlaying = true;
        buttonClickAction();
    }

    private void buttonClickAction() {
        isPlaying = !isPlaying;
        changePlayBtn();
    }

    private void changePlayBtn() {
        if (isPlaying) {
            controlButton.setImageResource(controlPause);
        } else {
            controlButton.setImageResource(controlPlay);
        }
    }

    /**
     * Hooks this layout into viewDragHelper; only horizontal movement is clamped and reported
     * here.
     */
    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View view, int i) {
            // Only the centre button can be captured; the breath lights are never dragged.
            return view == controlButton;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Called on every horizontal move, so the lights disappear as soon as a drag starts.
            hideBreathLight();
            // Keeps left within [paddingLeft, width - buttonWidth]. With width 300, button 48 and
            // no padding, a proposed left of -10 becomes 0 and 280 becomes 252.
            if (getPaddingLeft() >= left) {
                left = getPaddingLeft();
            } else if (getWidth() - child.getWidth() <= left) {
                left = getWidth() - child.getWidth();
            }
            return left;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Half the free space, e.g. (300 - 48) / 2 = 126, which is the distance from centre to
            // either edge.
            return (getWidth() - controlButton.getWidth())/2;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // Saved for onLayout; requestLayout then places the button at this left instead of
            // letting RelativeLayout re-centre it.
            dragLeft = left;
            requestLayout();
        }

        //控件拖动回弹处理
        @Override
        public void onViewReleased(View view, float xvel, float yvel) {
            showBreathLigth();
            if (getListenerInfo().musicControlListener != null) {
                // An exact centre left counts as a tap rather than a swipe. With width 300 and
                // button 48 that is left 126; the listener hears pause or play for the current
                // state and the flag is toggled.
                if (view.getLeft() == (getWidth() - view.getWidth()) / 2) {
                    if (isPlaying) {
                        getListenerInfo().musicControlListener.onPauseAction();
                    } else {
                        getListenerInfo().musicControlListener.onPlayAction();
                    }
                    buttonClickAction();
                } else {
                    // Left edge reached. The clamp never goes below paddingLeft, so this matches
                    // only when paddingLeft is 0; previous is reported and the state becomes
                    // playing.
                    if (view.getLeft() == 0) {
                        getListenerInfo().musicControlListener.onPreviousAction();
                        isPlaying = true;
                    }
                    // Right edge reached (right equals the layout width), so next is reported and
                    // the state becomes playing.
                    if (view.getRight() == getWidth()) {
                        getListenerInfo().musicControlListener.onNextAction();
                        isPlaying = true;
                    }
                }
            }
            // Whatever the outcome, the button animates back to the centre left; the icon refresh
            // that follows uses the possibly updated isPlaying.
            viewDragHelper.smoothSlideViewTo(view, (getWidth() - view.getWidth()) / 2, 0);
            changePlayBtn();
            invalidate();
        }
    }

    private void hideBreathLight() {
        if (isBreathing) {
            breathLeft.clearAnimation();
            breathRight.clearAnimation();
            breathLeft.setVisibility(View.INVISIBLE);
            breathRight.setVisibility(View.INVISIBLE);
            isBreathing = false;
        }
    }

    private void showBreathLigth() {
        if (!isBreathing) {
            breathLeft.startAnimation(breath);
            breathRight.startAnimation(breath);
            breathLeft.setVisibility(View.VISIBLE);
            breathRight.setVisibility(View.VISIBLE);
            isBreathing = true;
        }
    }

    @Override
    public void onClick(View v) {
        hideBreathLight();
        // Slides the button to the matching edge over 300 and shows the previous or next icon. The
        // listener is notified before the icon changes and playing state is forced to true.
        switch (v.getId()) {
            case R.id.btn_breathLeft:
                viewDragHelper.smoothSlideViewTo(controlButton, 0, 0, 300);
                getListenerInfo().musicControlListener.onPreviousAction();
                controlButton.setImageResource(controlPrev);
                isPlaying = true;
                break;
            case R.id.btn_breathRight:
                viewDragHelper.smoothSlideViewTo(controlButton, getWidth() - controlButton.getWidth(), 0, 300);
                getListenerInfo().musicControlListener.onNextAction();
                controlButton.setImageResource(controlNext);
                isPlaying = true;
                break;
        }
    }

    /**
     * Attaches click handlers to both lights that do what a swipe to that edge does. They read the
     * listener from ListenerInfo at click time, so a later call replaces the target.
     */
    public void setMusicControlListener(final OnMusicControlListener musicControlListener) {
        breathLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controlButton.setImageResource(controlPrev);
                viewDragHelper.smoothSlideViewTo(controlButton, 0, 0, 300);
                getListenerInfo().musicControlListener.onPreviousAction();
                isPlaying = true;
                hideBreathLight();
            }
        });
        breathRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controlButton.setImageResource(controlNext);
                viewDragHelper.smoothSlideViewTo(controlButton, getWidth() - controlButton.getWidth(), 0, 300);
                getListenerInfo().musicControlListener.onNextAction();
                isPlaying = true;
                hideBreathLight();
            }
        });

        getListenerInfo().musicControlListener = musicControlListener;
    }


    @Override
    public void computeScroll() {
        // While the helper is still settling, a new frame is requested. Once it stops and the drag
        // state is not 1, the button is sent to centre again, its icon is refreshed and the lights
        // return.
        if (viewDragHelper.continueSettling(true)) {
            //如果返回true，动画还需要继续执行
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (viewDragHelper.getViewDragState() != 1){
            // 不在拖动中时回到中间
            viewDragHelper.smoothSlideViewTo(controlButton, (getWidth() - controlButton.getWidth()) / 2, 0);
            changePlayBtn();
            showBreathLigth();
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Asks the parent not to intercept, so the parent cannot take over horizontal moves once
        // this view sees a touch.
        getParent().requestDisallowInterceptTouchEvent(true);
        return viewDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        viewDragHelper.processTouchEvent(event);
        // Consumes every event so the rest of the gesture keeps arriving for the drag helper.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Overrides the RelativeLayout placement of the button with the drag offset. Before any
        // drag, dragLeft takes the centred left that RelativeLayout assigned.
        if (dragLeft < 0) {
            dragLeft = controlButton.getLeft();
        }
        controlButton.layout(dragLeft, controlButton.getTop(), dragLeft + controlButton.getWidth(), controlButton.getBottom());
        // The icon follows the position. At left 0 it shows previous, flush right it shows next
        // (e.g. 252 + 48 = 300), and anywhere else it shows pause while playing and play
        // otherwise.
        if (dragLeft == 0) {
            controlButton.setImageResource(controlPrev);
        } else if (dragLeft + controlButton.getWidth() == getWidth()) {
            controlButton.setImageResource(controlNext);
        } else {
            if (isPlaying) {
                controlButton.setImageResource(controlPause);
            } else {
                controlButton.setImageResource(controlPlay);
            }
        }
    }

    public interface OnMusicControlListener {
        void onPlayAction();

        void onPauseAction();

        void onPreviousAction();

        void onNextAction();
    }

}
