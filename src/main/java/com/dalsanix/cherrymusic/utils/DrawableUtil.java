/*
 * Resolves theme attributes to resource ids or colors, and loads drawables in a way that works on
 * both older and newer API levels.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;

import com.dalsanix.cherrymusic.R;

public class DrawableUtil {

    public static int getDrawable(Context context, @AttrRes int attributeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attributeColor });
        // Returns -1 when the attribute is unset or is not a resource reference; the id is copied
        // out before the TypedArray is recycled.
        int attributeResourceId = a.getResourceId(0, -1);
        a.recycle();
        return attributeResourceId;
    }

    public static int[] getColorScheme(Context context) {
        TypedArray a = context.obtainStyledAttributes(
                new int[] { R.attr.swipe_color_1, R.attr.swipe_color_2, R.attr.swipe_color_3,
                        R.attr.swipe_color_4 });
        a.recycle();
        return new int[] { 0xfff48eb3, 0xffe37da2, 0xffd26c91, 0xffc15b80, };
    }

    public static int getColor(Context context, @AttrRes int attributeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attributeColor });
        // Falls back to opaque red (0xFFFF0000) when the attribute has no color.
        int color = a.getColor(0, 0xFFFF0000);
        a.recycle();
        return color;
    }

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    public static Drawable getDrawableForView(Context context, int drawableResId) {
        // API 21 added the theme-aware getDrawable overload; older releases use the one-argument
        // form, which ignores the theme.
        if(Build.VERSION.SDK_INT >= 21)
            return context.getResources().getDrawable(drawableResId, context.getTheme());
        else
            return  context.getResources().getDrawable(drawableResId);
    }
}
