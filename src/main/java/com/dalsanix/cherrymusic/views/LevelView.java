/*
 * Draws an integer level as a row of digit images, optionally with an lv image centered above it.
 * Construction reads sizes, the level and the show-text flag from XML attributes. It then loads
 * the digit drawables into a map shared by every instance, and the lv drawable for this instance.
 * Measurement and drawing both split the level into its decimal characters and use the same width
 * formula, so setLevel must ask for a new layout as well as a redraw. Drawing centers the digit
 * row, or the lv image and row as one block, within the view's full width and height.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.DrawableUtil;

import java.util.HashMap;

public class LevelView extends View {

    /**
     * Maps each digit character to its image; it is static, so it is built once and reused by
     * every LevelView.
     */
    private static HashMap<Character, Drawable> numberMap;

    private Drawable picDrawable;

    private Drawable lvDrawable;

    private float levelNumberWidth;

    private float levelNumberHeight;

    private float levelNumberPadding = 0.0F;

    private int level = 0;

    /**
     * Top-left corner of the image being placed; drawLv and drawLevel each recompute it before
     * use.
     */
    private int picStartX;

    private int picStartY;

    private boolean showLvText = false;

    private float levelTextPadding = 0.0F;

    public LevelView(Context context) {
        super(context);
        init(null, 0);
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public LevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * 初始化
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.LevelView, defStyle, 0);
        // The defaults are pixel values used when the attribute is absent from XML.
        levelNumberWidth = a.getDimension(R.styleable.LevelView_level_number_width, 50.0F);
        levelNumberHeight = a.getDimension(R.styleable.LevelView_level_number_height, 70.0F);
        levelNumberPadding = a.getDimension(R.styleable.LevelView_level_number_padding, 0.0F);
        level = a.getInteger(R.styleable.LevelView_level, 0);
        showLvText = a.getBoolean(R.styleable.LevelView_show_lv_text, false);
        levelTextPadding = a.getDimension(R.styleable.LevelView_level_text_padding, 0.0F);
        a.recycle();
        // Must run during construction, because measureWidth and measureHeight read lvDrawable.
        initNumberMap();
    }


    /**
     * 初始化图片数字map
     */
    private void initNumberMap() {
        // The shared map is rebuilt only when missing or empty; later instances reuse the
        // drawables the first one loaded.
        if(numberMap == null || numberMap.size() <= 0) {
            numberMap = new HashMap<>();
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
        lvDrawable = getDrawable(R.drawable.ic_pet_lv);
    }

    private Drawable getDrawable(int drawableId) {
        return DrawableUtil.getDrawableForView(getContext(), drawableId);
    }


    /**
     * 设置等级
     */
    public void setLevel(int level) {
        this.level = level;
        // Remeasures so a change in digit count updates the measured width, then redraws.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth = measureWidth(widthMeasureSpec);
        final int measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * 计算控件的宽度
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else { // 测量等级数字宽度
            // Every character counts as a slot, so 123 with width 50 and padding 10 gives 50*3 +
            // 10*2 = 170 plus horizontal padding.
            char[] levelArray = String.valueOf(level).toCharArray();
            int level_length = levelArray.length;
            result = (int) (levelNumberWidth * level_length + levelNumberPadding * (level_length - 1) + getPaddingLeft() + getPaddingRight());
            // 取最大值
            int width = lvDrawable.getIntrinsicWidth();
            // The lv image width acts as a floor, even when showLvText is false.
            result = Math.max(result, width);
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // 测量字体高度
            result = (int) (levelNumberHeight + getPaddingTop() + getPaddingBottom());
            // 加上文字高度
            if(showLvText) {
                // With height 70, an lv image 30 tall and text padding 10, the wanted height is
                // 110 plus vertical padding.
                result += (lvDrawable.getIntrinsicHeight() + levelTextPadding);
            }
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The lv image is drawn first, and the digit row is placed below it.
        if(showLvText) {
            drawLv(canvas);
        }
        drawLevel(canvas);
    }

    /**
     * 绘制lv文字的图片
     **/
    private void drawLv(Canvas canvas) {
        // 计算字符串起始位置
        picStartX = (getWidth() - lvDrawable.getIntrinsicWidth()) / 2;
        // This is the top of the block made of lv image, text padding and digit row, centered
        // vertically: with height 200, lv 30, padding 10 and digits 70, the block starts at 45.
        picStartY = (int) ((getHeight() - lvDrawable.getIntrinsicHeight() - levelTextPadding - levelNumberHeight ) / 2.0F);
        // 设置绘制范围
        lvDrawable.setBounds(picStartX, picStartY, picStartX + lvDrawable.getIntrinsicWidth(), picStartY + lvDrawable.getIntrinsicHeight());
        lvDrawable.draw(canvas);
    }


    /**
     * 绘制等级的画布
     *
     * @param canvas 上下文的画布
     */
    private void drawLevel(Canvas canvas) {
        char[] levelArray = String.valueOf(level).toCharArray();
        int level_length = levelArray.length;
        // 计算字符串起始位置
        picStartX = (int) ((getWidth() - levelNumberWidth * level_length - levelNumberPadding * (level_length - 1)) / 2.0F);
        if(showLvText) {
            // The digits start just below the lv image and its padding: (200 + 30 + 10 - 70) / 2 =
            // 85, which is 45 + 30 + 10.
            picStartY = (int) ((getHeight() + lvDrawable.getIntrinsicHeight() + levelTextPadding - levelNumberHeight) / 2.0F);
        } else {
            picStartY = (int) (getHeight() - levelNumberHeight) / 2;
        }
        // 绘制
        for (int i = 0; i < level_length; i++) {
            char numberChar = levelArray[i];
            picDrawable = numberMap.get(numberChar);
            // A character with no image, such as a minus sign, is skipped but still keeps its
            // slot, so a gap is left.
            if (picDrawable != null) {
                // 计算出字符绘制的范围
                int startX = (int) (picStartX + (i * levelNumberWidth) + (levelNumberPadding * Math.max(0, i)));
                int endX = (int) (startX + levelNumberWidth);
                int startY = picStartY;
                int endY = (int) (picStartY + levelNumberHeight);
                // 设置绘制范围
                picDrawable.setBounds(startX, startY, endX, endY);
                picDrawable.draw(canvas);
            }
        }
    }
}
