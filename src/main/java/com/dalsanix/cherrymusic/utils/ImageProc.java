/*
 * Smooths a bitmap through a native routine in the imgjni library, which is loaded when the class
 * initializes.
 */
package com.dalsanix.cherrymusic.utils;

import android.graphics.Bitmap;

public class ImageProc {
    static {
        System.loadLibrary("imgjni");
    }

    public static native void SmoothIntArray(int[] buf, int[] output, int w, int h,
            int radius);

    public static Bitmap SmoothBitmap(Bitmap bmp, int radius) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Two w*h int buffers are allocated per call. The source bitmap is only read, and the
        // result is a new ARGB_8888 bitmap of the same size.
        int[] pix = new int[w * h];
        int[] output = new int[w * h];
        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        SmoothIntArray(pix, output, w, h, radius);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(output, 0, w, 0, 0, w, h);
        return result;
    }
}
