// Stand-in for android.support.v7.widget.Toolbar (Android appcompat-v7 library).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform Toolbar (API 21) already has every member the app calls: inflateMenu,
 * setOnMenuItemClickListener, setNavigationIcon, setNavigationOnClickListener and
 * setTitleTextColor. Toolbar.OnMenuItemClickListener is the inherited platform interface, so the
 * app's listeners fit setOnMenuItemClickListener as they are declared.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
