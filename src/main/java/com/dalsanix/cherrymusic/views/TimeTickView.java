/*
 * Draws a horizontal time ruler for scrubbing through a track, with the current position held at
 * the horizontal center. getStartX turns currentTime and any finger drag into the x where time
 * zero sits, and drawMinutes, drawPoint and drawSecond all place their marks from that x. Minute
 * numbers are digit drawables, ticks are dots spaced every 15 seconds, and the seconds within the
 * current minute are drawn as centered text. On release the center offset is turned back into
 * milliseconds and sent to DragListener.onDrag. Touches are then ignored until onSeekComplete is
 * called.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.DrawableUtil;

import java.util.HashMap;

public class TimeTickView extends View {

    /**
     * Default vertical gap in pixels, used when the vPadding attribute is absent.
     */
    private static final int PIC_POINT_MARGIN = 32;
    private HashMap<Character, Drawable> numberMap = new HashMap<>();
    /**
     * Pixel distance between two tick dots; each gap stands for 15 seconds of playback.
     */
    private int pointPadding = 50;
    private float textSize = 18;
    private int textColor = Color.WHITE;
    private float point1WH, point2WH, point3WH;
    private int picWidth, picHeight;
    private float vPadding = PIC_POINT_MARGIN;
    private TextPaint mTextPaint;
    /**
     * Set to -1 until the first onDraw, which measures the padded content area once and builds the
     * edge shader from it.
     */
    private int contentWidth = -1, contentHeight = -1;
    private int startDrawY = 0;
    private Paint paint;
    private DragListener dragListener;
    /**
     * Finger offset since ACTION_DOWN, as downX minus the current x. It is positive when the
     * finger moves left, which shifts the ruler left and moves the centered time forward.
     */
    private int dragLength = 0;
    private float downX = 0;
    /**
     * Set when a seek is reported to the listener; while true, onTouchEvent rejects all touches.
     */
    private boolean isSeeking = false;
    /**
     * Track length in milliseconds; -1 means unknown, and touches are then rejected.
     */
    private int timeLength = -1;
    private int currentTime = -1;
    private Paint shadowPaint;
    private float mTextHeight;

    public TimeTickView(Context context) {
        super(context);
        init(null, 0);
    }

    public TimeTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TimeTickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TimeTickView, defStyle, 0);

        // Attributes are read by position in the TimeTickView styleable array; getDimension
        // returns pixels, so the fallbacks such as 50 are raw pixels.
        final int pointColor = a.getColor(1, Color.GRAY);
        textColor = a.getColor(2, Color.WHITE);

        pointPadding = (int) a.getDimension(0, 50);

        textSize = a.getDimension(3, 18);

        point1WH = a.getDimension(4, 20);

        point2WH = a.getDimension(5, 10);
        point3WH = a.getDimension(6, 6);

        final int scaleLevel = a.getInteger(7, 1);

        vPadding = a.getDimension(8, PIC_POINT_MARGIN);

        // The TypedArray must be recycled, and only after every value has been read from it.
        a.recycle();

        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        invalidateTextPaintAndMeasurements();
        // Every digit is sized from the bounds of the zero image, multiplied by the integer
        // scaleLevel attribute.
        initPicWidthHeight(scaleLevel);


        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pointColor);
        loadAllDrawable();
    }

    private void initShadowPaint() {
        shadowPaint = new Paint();
        final int BLACK_COLOR = Color.BLACK;
        // No stop positions are given, so the four colors are spread evenly: black at both edges,
        // fading to clear through the middle third, which darkens the ends of the ruler.
        LinearGradient linearGradientShader = new LinearGradient(0, 0, contentWidth, 0, new int[]{
                BLACK_COLOR, Color.TRANSPARENT, Color.TRANSPARENT, BLACK_COLOR}, null, Shader.TileMode.CLAMP);
        shadowPaint.setShader(linearGradientShader);
    }

    private void loadAllDrawable() {
        numberMap.put('0', getDrawable(R.drawable.ic_number_0));
        numberMap.put('1', getDrawable(R.drawable.ic_number_1));
        numberMap.put('2', getDrawable(R.drawable.ic_number_2));
        numberMap.put('3', getDrawable(R.drawable.ic_number_3));
        numberMap.put('4', getDrawable(R.drawable.ic_number_4));
        numberMap.put('5', getDrawable(R.drawable.ic_number_5));
        numberMap.put('6', getDrawable(R.drawable.ic_number_6));
        numberMap.put('7', getDrawable(R.drawable.ic_number_7));
        numberMap.put('8', getDrawable(R.drawable.ic_number_8));
        numberMap.put('9', getDrawable(R.drawable.ic_number_9));
    }

    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(textColor);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // The bottom font metric serves as the text height, both when centering the layout and
        // when placing the seconds baseline.
        mTextHeight = fm.bottom;
    }

    private void initPicWidthHeight(final int scaleLevel) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the image bounds into outWidth and outHeight, without loading any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_number_0,
                options);
        picWidth = options.outWidth * scaleLevel;
        picHeight = options.outHeight * scaleLevel;
    }

    public void setTimeLength(int timeLength) {
        // Redraws only when the length actually changes.
        if (this.timeLength != timeLength) {
            this.timeLength = timeLength;
            invalidate();
        }
    }

    public void setCurrentTime(int currentTime) {
        // Playback updates are dropped while a leftward drag is in progress, so the ruler does not
        // jump under the finger.
        if (!isTouching()) {
            this.currentTime = currentTime;
            invalidate();
        }
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused until a length is known, and while a reported seek waits for
        // onSeekComplete. Returning false then hands the gesture back to the parent.
        super.onTouchEvent(event);
        if (timeLength < 0 || isSeeking)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                if (dragListener != null) {
                    dragListener.onTouchDown();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();

                // Only the offset is stored; onDraw applies it through getStartX, which also
                // clamps it to the track.
                dragLength = (int) (downX - moveX);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();

                break;
            // A cancelled gesture drops the offset and clears the seeking flag without reporting
            // anything.
            case MotionEvent.ACTION_CANCEL:
                downX = 0;
                dragLength = 0;
                isSeeking =false;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    // converts the dragged offset into a time in ms and reports it to the listener
    private void onTouchUp() {
        if (dragListener != null) {
            int offset = contentWidth / 2 - getStartX();
            // Whole 15-second steps, plus a fraction of a step. With pointPadding 50 and offset
            // 265: 265/50=5 gives 75 s, and 15/(50/15f)=4.5 s, so 79.5 s, reported as 79500 ms.
            float second = (offset / pointPadding * 15 + offset % pointPadding / (pointPadding / 15f));
            // From here touches stay blocked until the listener's owner calls onSeekComplete.
            isSeeking = true;
            dragListener.onDrag((int) (second * 1000));
        } else {
            // With no listener, the drag state is dropped at once.
            onSeekComplete();
        }
    }

    private boolean isTouching() {
        return dragLength > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (contentWidth < 0) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();

            contentWidth = getWidth() - paddingLeft - paddingRight;

            contentHeight = getHeight() - paddingTop - paddingBottom;

            // Centers the stack vertically: digit row, gap, dot row of the largest dot size, gap,
            // then text.
            startDrawY = (int) ((contentHeight - picHeight - point1WH - mTextHeight - vPadding * 2) / 2f);
            initShadowPaint();
        }
        // Everything below draws relative to startDrawY, so drawing code uses y = 0 for the top of
        // the digits.
        canvas.translate(0, startDrawY);
        if (timeLength > 0) {
            drawMinutes(canvas);
            drawPoint(canvas);
            drawSecond(canvas);
            drawShadow(canvas);
        }
    }

    private int getStartX() {
        final int maxX = contentWidth / 2;
        // Leftmost allowed start, where the last whole 15-second tick sits at the center; maxX
        // puts time zero at the center.
        final int minX = contentWidth / 2 - pointPadding * (timeLength / 1000 / 15);
        // Time becomes pixels using integer seconds. With contentWidth 1000, pointPadding 50 and
        // currentTime 80000: 80/15=5 gives 250, 80%15=5 times (50/15=3) gives 15, so x =
        // 500-265-dragLength.
        int x = contentWidth / 2 - (pointPadding * (currentTime / 1000 / 15) + (currentTime / 1000 % 15) * (pointPadding / 15)) - dragLength;
        return Math.max(minX, Math.min(maxX, x));
    }

    private void drawMinutes(Canvas canvas) {
        int picStartX = getStartX();
        int minutes = timeLength / 1000 / 60;
        // A minute label goes every fourth tick (4 × 15 s), from 0 up to and including the whole
        // minutes in the track. Its digits are centered on the tick, each picWidth wide.
        for (int i = 0; i <= minutes; i++) {
            char[] numbers = String.valueOf(i).toCharArray();
            for (int j = 0; j < numbers.length; j++) {
                Drawable picDrawable = numberMap.get(numbers[j]);
                picDrawable.setBounds(
                        /*left*/
                        picStartX + pointPadding * 4 * i - picWidth / 2 * numbers.length + picWidth * j,
                        /*top*/
                        0,
                        /*right*/
                        picStartX + pointPadding * 4 * i - picWidth / 2 * numbers.length + picWidth * j + picWidth,
                        /*bottom*/
                        picHeight);
                picDrawable.draw(canvas);
            }

        }
    }

    private Drawable getDrawable(int drawableId) {
        return DrawableUtil.getDrawableForView(getContext(), drawableId);
    }


    private void drawPoint(Canvas canvas) {
        final int pointStartX = getStartX();
        final int pointCount = timeLength / 1000 / 15;
        for (int i = 0; i < pointCount; i++) {
            // Every fourth dot, on a whole minute, uses point1WH. Half minutes use point2WH, and
            // the quarter ticks between use point3WH.
            final int scale = i % 4;
            switch (scale) {
                case 0:
                    canvas.drawCircle(
                            pointStartX + i * pointPadding,
                            picHeight + vPadding,
                            point1WH / 2f,
                            paint);
                    break;
                case 2:
                    canvas.drawCircle(
                            pointStartX + i * pointPadding,
                            picHeight + vPadding,
                            point2WH / 2f,
                            paint);
                    break;
                case 1:
                case 3:
                    canvas.drawCircle(
                            pointStartX + i * pointPadding,
                            picHeight + vPadding,
                            point3WH / 2f,
                            paint);
                    break;
            }
        }
    }

    private void drawSecond(Canvas canvas) {
        int time;
        if (dragLength == 0) {
            // When not dragging, this shows the seconds within the current minute; while dragging,
            // it derives them from the center offset, as onTouchUp does.
            time = ((currentTime / 1000) % 60);
        } else {
            int offset = contentWidth / 2 - getStartX();
            time = (int) (offset / pointPadding * 15 + offset % pointPadding / (pointPadding / 15f));

            time = time % 60;
            time = Math.max(0, Math.min(timeLength, time));
        }

        float mTextWidth = mTextPaint.measureText(String.valueOf(time));
        float x = (contentWidth - mTextWidth) / 2;
        // The baseline sits below the dot row and its second gap.
        float y = picHeight + vPadding + point1WH + vPadding + mTextHeight / 2;
        canvas.drawText(String.valueOf(time), x, y, mTextPaint);
    }


    private void drawShadow(Canvas canvas) {
        canvas.drawRect(0, 0, contentWidth, contentHeight, shadowPaint);
    }

    public void onSeekComplete() {
        // Must be called after handling onDrag, or the view keeps refusing touches.
        downX = 0;
        dragLength = 0;
        isSeeking = false;
    }

    public void destroy() {
        // Drops the digit drawables; onDraw must not draw digits after this.
        numberMap.clear();
        numberMap = null;
    }

    /**
     * onTouchDown fires on ACTION_DOWN; onDrag receives the chosen time in milliseconds.
     */
    public interface DragListener {
        void onDrag(int duration);

        void onTouchDown();
    }
}
