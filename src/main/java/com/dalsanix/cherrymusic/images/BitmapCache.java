package com.dalsanix.cherrymusic.images;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded images for a Volley ImageLoader, limited to an eighth of the heap and
 * dropping the least recently used first.
 */
public class BitmapCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> cache;

    public BitmapCache() {
        // maxMemory is in bytes, so a 256 MB heap gives a 32 MB cache.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in bytes, matching the unit of maxSize.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    /**
     * Empties the cache when its owner is done with it.
     */
    public void destroy() {
        cache.evictAll();
    }
}
