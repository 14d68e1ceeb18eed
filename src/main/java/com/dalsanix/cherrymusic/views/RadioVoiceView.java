/*
 * Draws a row of equal-width vertical bars, centred vertically, whose heights keep drifting toward
 * random target heights to make a voice-level animation. The bar count and left offset are
 * computed once, on the first measure pass, from the padded width. A Handler loop started by
 * play() moves every bar a few pixels toward its target on each tick, picks a new target when one
 * is reached, redraws, and reschedules itself. The loop runs until pause() or destory() removes
 * its pending messages.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.dalsanix.cherrymusic.R;

public class RadioVoiceView extends View {
    private Paint paint;
    /**
     * Each bar's current drawn height; iTo holds the height that bar is moving toward.
     */
    private int[] iFrom;
    private int[] iTo;

    private float lineWidth = 20f;
    private float maxHeight = 200f;
    private float minHeight = 40f;
    private int maxLine = 100;
    private int lineCount;
    /**
     * -1 means layout has not been computed yet, so the bar layout is fixed after the first
     * measure and later size changes do not recompute it.
     */
    private int contentWidth = -1;

    private int startX;

    /**
     * Pixels a bar's height moves toward its target on each tick.
     */
    private static final int ADD_ONCE = 4;
    private static final int DELAY = 50;
    private static final int MESSAGE_UPDATE_LINE = 0;

    public RadioVoiceView(Context context) {
        super(context);
        init(null, 0);
    }

    public RadioVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RadioVoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RadioVoiceView, defStyle, 0);

        int color = Color.RED;

        color = a.getColor(R.styleable.RadioVoiceView_line_color, color);
        lineWidth = a.getDimension(R.styleable.RadioVoiceView_line_width, lineWidth);
        maxHeight = a.getDimension(R.styleable.RadioVoiceView_max_height, maxHeight);
        minHeight = a.getDimension(R.styleable.RadioVoiceView_min_height, minHeight);

        maxLine = a.getInteger(R.styleable.RadioVoiceView_max_count, maxLine);

        a.recycle();


        paint = new Paint();
        paint.setColor(color);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (contentWidth < 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            final int paddingLeft = getPaddingLeft();
            final int paddingRight = getPaddingRight();
            contentWidth = width - paddingLeft - paddingRight;

            // Each bar takes lineWidth plus an equal gap, so the count is width / (2 * lineWidth);
            // for example, 400 px wide with 20 px bars gives 10 bars, capped at maxLine.
            lineCount = (int) (contentWidth / lineWidth / 2f);
            if(lineCount > maxLine){
                lineCount = maxLine;
            }
            // n bars with n-1 gaps span lineWidth * (2n - 1), and the leftover is split evenly on
            // both sides: 400 - 20 * 19 = 20, so the row starts 10 px past the left padding.
            startX = (int) ((contentWidth - (lineWidth * (lineCount + lineCount - 1))) / 2f) + paddingLeft;
            iFrom = new int[lineCount];
            iTo = new int[lineCount];
            initArray();
        }
    }

    private void initArray() {
        for (int i = 0; i < lineCount; i++) {
            iFrom[i] = getRandomHeight();
            iTo[i] = getRandomHeight();
        }
    }

    private int getRandomHeight() {
        // The +1 lets maxHeight itself be reached: with 40 and 200 this is 40 + (int)(random *
        // 161), giving 40 to 200 inclusive.
        return (int) minHeight + (int) (Math.random() * (maxHeight - minHeight + 1));
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_UPDATE_LINE:
                    onUpdate();
                    break;
            }
        }
    };

    /**
     * Runs on each tick. Every bar steps toward its target, and a bar that has reached its target
     * gets a new random one. The view is redrawn and the next tick is queued 50 ms later, so the
     * loop continues until its messages are removed.
     */
    private void onUpdate() {
        for (int i = 0; i < lineCount; i++) {
            int fromH = iFrom[i];
            int toH = iTo[i];
            //update fromH
            if (toH > fromH) {
                fromH += ADD_ONCE;
                // Clamp so the step never overshoots: from 38 toward 40, 38 + 4 = 42 becomes 40.
                if (fromH > toH) {
                    fromH = toH;
                }
            } else if (toH < fromH) {
                fromH -= ADD_ONCE;
                if (fromH < toH) {
                    fromH = toH;
                }
            }
            if (fromH == toH) {
                toH = getRandomHeight();
            }
            iFrom[i] = fromH;
            iTo[i] = toH;
        }
        invalidate();
        handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_LINE, 50);
    }

    public void pause(){
        handler.removeCallbacksAndMessages(null);
    }

    public void play(){
        // Dropping any queued tick first keeps a single loop running even if play() is called
        // repeatedly.
        handler.removeMessages(MESSAGE_UPDATE_LINE);
        handler.sendEmptyMessageDelayed(MESSAGE_UPDATE_LINE, 50);
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Moving the origin to the vertical centre lets each bar be drawn from -h/2 to h/2, so all
        // bars stay centred.
        canvas.translate(0, getHeight() / 2);
        drawLine(canvas);
    }

    private void drawLine(Canvas canvas) {
        for (int i = 0; i < lineCount; i++) {
            // Bar i sits one bar plus one gap (2 * lineWidth) further right than bar i-1.
            float left = startX + lineWidth * 2 * i;
            // iFrom[i] / 2 is integer division, so odd heights lose half a pixel on each side.
            canvas.drawRect(left, -iFrom[i] / 2, left + lineWidth, iFrom[i] / 2, paint);
        }
    }

    public void destory(){
        handler.removeCallbacksAndMessages(null);
    }

}
