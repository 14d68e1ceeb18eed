/*
 * Extends the Volley ImageLoader only to add a listener factory, and hands the queue and cache to
 * the parent unchanged. The listener shows the error image on failure and the default image while
 * a request is pending. Once the bitmap is available it shows it, cross-fading from the current
 * drawable when the bitmap arrived after the call.
 */
package com.dalsanix.cherrymusic.images;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * A Volley ImageLoader whose listener fades a downloaded image in over the placeholder. Images
 * already in the cache are shown at once.
 */
public class FadeInImageLoader extends ImageLoader {
    /**
     * The cross-fade lasts this many milliseconds, which is the unit
     * TransitionDrawable.startTransition expects.
     */
    private static final int FADE_IN_DURATION = 300;

    public FadeInImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    /**
     * Like ImageLoader.getImageListener: shows defaultImageResId while loading and
     * errorImageResId on failure, but a bitmap that arrives from the network fades in.
     */
    public static ImageListener getImageListener(final ImageView view,
                                                 final int defaultImageResId, final int errorImageResId) {
        return new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A resource id of 0 means there is no error image, so the view is left as it was.
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Volley first answers with a null bitmap while the download is in flight. The
                // later answer carries the bitmap, with isImmediate false.
                if (response.getBitmap() == null) {
                    if (defaultImageResId != 0) {
                        view.setImageResource(defaultImageResId);
                    }
                } else if (isImmediate) {
                    view.setImageBitmap(response.getBitmap());
                } else {
                    // The fade starts from the view's current drawable, or from transparent when
                    // the view is empty, so the new image blends over whatever was showing.
                    Drawable from = view.getDrawable() != null ? view.getDrawable()
                            : new ColorDrawable(Color.TRANSPARENT);
                    TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{from,
                            new BitmapDrawable(view.getResources(), response.getBitmap())});
                    view.setImageDrawable(drawable);
                    drawable.startTransition(FADE_IN_DURATION);
                }
            }
        };
    }
}
