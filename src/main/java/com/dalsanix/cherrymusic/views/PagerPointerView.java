/*
 * Draws a row of equal circles as a page indicator, with the circle at index filled in pointColor
 * and the rest in pointColor2. Measurement sizes the row from the count, diameter and spacing plus
 * padding unless an exact size is given. resetStartX then computes the left offset that centres
 * the row, and onDraw draws the circles from that origin at half the view height. setCount and
 * setIndex change the row and trigger a redraw.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalsanix.cherrymusic.R;

public class PagerPointerView extends View {

    // 点的直径
    private float pointWidth = 20;
    // 未选中点颜色
    private int pointColor2 = 0xFFFF0000;
    // 选中点颜色
    private int pointColor = 0xFFFF0000;
    // 点间距
    private float pointMargin = 20;
    // 厚度
    private float strokeWidth = 5;
    // 点的个数
    private int pointCount = 0;
    // 当前位置
    private int index = 0;

    private Paint paintFill;
    private Paint paintStroke;

    // 宽度
    private int width;
    // 起始位置
    private int startX = -1;

    public PagerPointerView(Context context) {
        super(context);
        init(null, 0);
    }

    public PagerPointerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PagerPointerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PagerPointerView, defStyle, 0);

        // Styleable indices: 0 diameter, 1 spacing, 2 thickness, 3 selected colour, 4 unselected
        // colour, 5 count; the field initialisers are the fallbacks.
        pointColor = a.getColor(3, pointColor);
        pointColor2 = a.getColor(4, pointColor2);
        pointWidth = a.getDimension(0, pointWidth);
        pointMargin = a.getDimension(1, pointMargin);
        strokeWidth = a.getDimension(2, strokeWidth);
        pointCount = a.getInteger(5, pointCount);
        a.recycle();

        // 选中点画笔
        paintFill = new Paint();
        paintFill.setAntiAlias(true);
        paintFill.setColor(pointColor);
        paintFill.setStyle(Paint.Style.FILL);

        // 未选中点画笔
        paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setColor(pointColor2);
        paintStroke.setStyle(Paint.Style.FILL);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 自定义测量过程
        width = measureWidth(widthMeasureSpec);
        // The width is stored in a field because resetStartX centres the row against it.
        setMeasuredDimension(width, measureHeight(heightMeasureSpec));

        // 校准起始位置
        resetStartX();
    }

    // 测量宽度
    private int measureWidth(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // 精准值
            result = size;
        } else {
            // 非精准值/最大值 UNSPECIFIED >> 0  AT_MOST >> 非0
            float childWidth = pointCount * pointWidth;
            // Spacing exists only between circles, so n circles have n - 1 gaps. For 3 circles of
            // 20 with 20 spacing the content is 60 + 40 = 100, plus horizontal padding.
            float marginWidth = pointCount > 1 ? ((pointCount - 1) * pointMargin) : 0;
            result = (int) (childWidth + marginWidth + getPaddingLeft() + getPaddingRight());
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }

        return result;
    }

    // 测量高度
    private int measureHeight(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            // 精准值
            result = size;
        } else {
            // 非精准值/最大值 UNSPECIFIED >> 0  AT_MOST >> 非0
            result = (int) (pointWidth + getPaddingTop() + getPaddingBottom());
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 移动画布原点
        canvas.translate(startX, getHeight() / 2);

        // 绘制小点点
        drawPoint(canvas);
    }

    // 绘制小点点
    private void drawPoint(Canvas canvas) {
        for (int i = 0; i < pointCount; i++) {
            // Each step advances by one spacing plus one diameter. With 20 and 20, circle 2 is
            // centred at 2 * 40 + 10 = 90 from startX.
            float centerX = pointMargin * i + pointWidth / 2 + i * pointWidth;
            // An index outside 0 to pointCount - 1 matches no circle, so all circles are drawn in
            // the unselected colour.
            Paint paint = (i == index) ? paintFill : paintStroke;
            canvas.drawCircle(centerX, 0, pointWidth / 2, paint);
        }
    }

    public void setCount(int count) {
        pointCount = count;
        // 必须要在绘制之前调起
        resetStartX();
        // startX is recomputed here with the old width; requestLayout leads to onMeasure, which
        // recomputes it with the new width.
        requestLayout();
        invalidate();
    }

    public void setIndex(int index) {
        // Only the colour of circles changes, so a redraw is enough and no new measurement is
        // requested.
        this.index = index;

        invalidate();
    }

    /**
     * 校准
     */
    public void resetStartX() {
        // Centres the row without regard to padding. For width 140 and a 100-pixel row, startX is
        // (140 - 100) / 2 = 20.
        startX = (width - (int) (pointWidth * pointCount + pointMargin * (pointCount - 1))) / 2;
    }
}
