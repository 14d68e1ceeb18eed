package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The arrow beside the text field of {@link ArrowEditText}; ArrowEditText shows it while the field
 * has focus and sets its image.
 */
public class ArrowImageView extends ImageView {

    /**
     * The constructors only pass through. The view has no behaviour beyond ImageView's.
     */
    public ArrowImageView(Context context) {
        super(context);
    }

    public ArrowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
