/*
 * Turns a bitmap into a square whose side is the shorter edge of the source, with the source's
 * centre drawn into it as a filled, anti-aliased circle. Glide calls transform with its
 * BitmapPool, and getId gives the key that separates these results from other transformations in
 * Glide's cache.
 */
package com.dalsanix.cherrymusic.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that crops the image to the largest centred circle, outside of which the
 * result is transparent.
 */
public class CircleTransform extends BitmapTransformation {

    public CircleTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // For a 200x120 source, size is 120, x is 40 and y is 0, so the circle is cut from columns
        // 40 to 159.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // The square of side size is taken from the centre of the source.
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;

        // A free pooled bitmap of the right size is reused when there is one. Otherwise a new
        // bitmap is allocated.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifting the shader by -x and -y puts the centred square at the result's origin, so the
        // circle at (r, r) samples the middle of the source.
        matrix.setTranslate(-x, -y);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float r = size / 2f;
        new Canvas(result).drawCircle(r, r, r, paint);
        return result;
    }

    @Override
    public String getId() {
        // Every instance returns the same id, so Glide caches all circle crops under one
        // transformation key.
        return getClass().getName();
    }
}
