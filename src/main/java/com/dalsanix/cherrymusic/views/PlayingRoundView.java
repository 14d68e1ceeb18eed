/*
 * Draws a circular progress indicator. A mask drawable is decoded at the content width and copied
 * into a mutable bitmap. Arcs are painted onto that copy with SRC_IN, so colour shows only where
 * the mask has pixels. Starting at twelve o'clock, the played share is painted first, then any
 * loaded share beyond it, then the rest in the default colour. The setters take percentages and
 * post a redraw, and onMeasure rebuilds the bitmaps only when the radius changes.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.ImageUtil;

/**
 * 描述：加载小圆圈进度
 */

public class PlayingRoundView extends View {
    private static final int COLOR_DEFAULT_COLOR = 0xFFDB4D6D;
    private static final int COLOR_LOADED_COLOR = 0xFF282828;
    private static final int COLOR_PLAYED_COLOR = 0xFFFFFFFF;

    // 颜色参数
    private int defaultColor = COLOR_DEFAULT_COLOR;
    private int loadedColor = COLOR_LOADED_COLOR;
    private int playedColor = COLOR_PLAYED_COLOR;
    /**
     * Both progress values are percentages: 100 maps to a full 360-degree sweep.
     */
    private int progressLoad = 0;
    private int progressPlay = 0;

    // 半径
    private int radius = -1;

    // 画笔
    private Paint paint;
    // 中间遮罩画笔
    private Paint maskPaint;
    // 遮罩Bitmap
    private Bitmap bitmapResource;
    private Bitmap bitmapComposite;
    // 遮罩画布
    private Canvas canvas;

    public PlayingRoundView(Context context) {
        super(context);
        init(null, 0);
    }

    public PlayingRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PlayingRoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PlayingRoundView, defStyle, 0);

        defaultColor = a.getColor(0, defaultColor);
        loadedColor = a.getColor(1, loadedColor);
        playedColor = a.getColor(2, playedColor);
        a.recycle();

        // 填充画笔
        paint = new Paint();
        paint.setAntiAlias(true);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 绘制的左右上下区域
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        final int contentWidth = width - paddingLeft - paddingRight;
        // Rebuilds the bitmaps only when the width changes; the content is treated as a square of
        // contentWidth on each side.
        if (radius != contentWidth / 2) {
            radius = contentWidth / 2;

            // 加载遮罩Bitmap
            initMaskBitmap(contentWidth, contentWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(getCompositeBitmap(), 0, 0, paint);
    }

    private void initMaskBitmap(int width, int height) {
        bitmapResource = ImageUtil.decodeBitmapFromResource(getResources(), R.drawable.bg_playing_mask, width, height);
        // A mutable ARGB_8888 copy is needed because the Canvas draws into it, while
        // bitmapResource keeps the decoded original.
        bitmapComposite = bitmapResource.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bitmapComposite);
        maskPaint = new Paint();
        // SRC_IN keeps the mask's alpha and replaces its colour, so the arcs tint the mask shape
        // instead of painting solid wedges.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    // 获取最终的图像
    private Bitmap getCompositeBitmap() {
        final RectF oval = new RectF(0f, 0f, bitmapComposite.getWidth(), bitmapComposite.getHeight());
        // Angles start at -90 degrees, the top of the circle, and progress tracks where the next
        // arc begins.
        int progress = -90;
        if (progressPlay > 0) {
            maskPaint.setColor(playedColor);
            // For play 25 the sweep is 90 degrees, from -90 to 0, and progress becomes 0.
            int progressNew = (int) (progressPlay / 100.0 * 360);
            canvas.drawArc(oval, progress, progressNew, true, maskPaint);
            progress = progressNew - 90;
        }

        if (progressLoad > 0 && progressLoad > progressPlay) {
            maskPaint.setColor(loadedColor);
            int progressNew = (int) (progressLoad / 100.0 * 360);
            // The sweep runs from the current start to the load angle. With play 25 and load 50,
            // progressNew is 180 and the sweep is 180 - 0 - 90 = 90, covering 0 to 90.
            canvas.drawArc(oval, progress, progressNew - progress - 90, true, maskPaint);
            progress = progressNew - 90;
        }

        // 270 is -90 plus a full turn, so the default colour fills from the current start to the
        // top. In the example it sweeps 180 degrees, from 90 to 270.
        if (progress < 270) { // 剩余部分用默认色填充
            maskPaint.setColor(defaultColor);
            canvas.drawArc(oval, progress, 270 - progress, true, maskPaint);
        }
        return bitmapComposite;
    }

    /**
     * Recycles both bitmaps and clears the references.
     */
    public void destroy() {
        if (bitmapResource != null) {
            bitmapResource.recycle();
            bitmapResource = null;
        }
        if (bitmapComposite != null) {
            bitmapComposite.recycle();
            bitmapComposite = null;
        }
    }

    public void setProgressLoad(int progressLoad) {
        this.progressLoad = progressLoad;
        // postInvalidate queues the redraw, so the setters can also be called off the UI thread.
        postInvalidate();
    }

    public void setProgressPlay(int progressPlay) {
        this.progressPlay = progressPlay;
        postInvalidate();
    }
}
