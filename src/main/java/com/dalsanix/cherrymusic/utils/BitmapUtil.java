package com.dalsanix.cherrymusic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

//Base64与图片转换
public class BitmapUtil {

    /**
     * Decodes a base64 image, either bare or as a data URL such as "data:image/png;base64,...".
     * Returns null when the bytes are not an image.
     */
    public static Bitmap base64ToBitmap(String data) {
        if (data.startsWith("data:")) {
            // Keeps what follows the first comma. A string with no comma gives index 0, so it is
            // decoded whole.
            data = data.substring(data.indexOf(',') + 1);
        }
        // Bad base64 throws IllegalArgumentException instead of returning null.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
