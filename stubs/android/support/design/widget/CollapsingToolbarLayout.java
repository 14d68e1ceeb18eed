// Stand-in for android.support.design.widget.CollapsingToolbarLayout (Android design support library).
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws its own title over its children, at the bottom left, as the library's
 * layout does while it is expanded. Nothing scrolls it here, so it never collapses and the title
 * is always drawn in the expanded colour; the collapsed colour is kept but not shown.
 */
public class CollapsingToolbarLayout extends FrameLayout {
    private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int mTitleMargin;
    private CharSequence mTitle;
    private int mCollapsedTitleColor = Color.WHITE;

    public CollapsingToolbarLayout(Context context) {
        this(context, null);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 34,
                getResources().getDisplayMetrics()));
        mTitleMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                getResources().getDisplayMetrics());
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        invalidate();
    }

    public void setCollapsedTitleTextColor(int color) {
        mCollapsedTitleColor = color;
    }

    public void setExpandedTitleColor(int color) {
        mTitlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!TextUtils.isEmpty(mTitle)) {
            String title = TextUtils.ellipsize(mTitle, mTitlePaint,
                    getWidth() - 2 * mTitleMargin, TextUtils.TruncateAt.END).toString();
            // The title stays at this spot; the library's title moves and shrinks toward the
            // toolbar as the layout collapses.
            canvas.drawText(title, mTitleMargin, getHeight() - mTitleMargin, mTitlePaint);
        }
    }
}
