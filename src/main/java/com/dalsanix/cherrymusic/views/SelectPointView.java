package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The tick point beside a lyric line in {@link LrcView}'s select mode: a filled dot when the line
 * is selected, a ring when it is not. Its colours follow LrcView's current and other line colours.
 */
public class SelectPointView extends View {

    /**
     * ARGB values. The selected dot is opaque white, and the alpha byte 0x88 makes the unselected
     * ring partly transparent.
     */
    private static final int COLOR_SELECTED = 0xffffffff;
    private static final int COLOR_UNSELECTED = 0x88636363;
    /** 默认直径 (dp) */
    private static final int DEFAULT_DIAMETER = 10;

    private boolean bSelected = false;
    private Paint paint;
    private float strokeWidth;

    public SelectPointView(Context context) {
        super(context);
        init(context);
    }

    public SelectPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelectPointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 1.5 dp in pixels, e.g. 3 px at density 2.
        strokeWidth = context.getResources().getDisplayMetrics().density * 1.5f;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * Only redraws, since the measured size never depends on the selected state.
     */
    public void setbSelected(boolean bSelected) {
        this.bSelected = bSelected;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 10 dp plus padding, e.g. 20 px plus padding at density 2. resolveSize lets an EXACTLY
        // spec, or a smaller AT_MOST one, win.
        int diameter = (int) (DEFAULT_DIAMETER * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(diameter + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(diameter + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The ring is drawn inside the bounds, so its stroke is not clipped at the edges.
        float radius = Math.min(width, height) / 2f - strokeWidth / 2;
        if (bSelected) {
            paint.setColor(COLOR_SELECTED);
            // With FILL_AND_STROKE the dot has the same outer size as the ring.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setColor(COLOR_UNSELECTED);
            paint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
