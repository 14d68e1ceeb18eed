// Stand-in for android.support.design.widget.AppBarLayout (Android design support library).
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout for the top of a detail screen. It doesn't scroll away with the content:
 * there is no CoordinatorLayout behaviour here.
 */
public class AppBarLayout extends LinearLayout {

    public AppBarLayout(Context context) {
        this(context, null);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Sets the elevation the bar rests at.
     */
    public void setTargetElevation(float elevation) {
        setElevation(elevation);
    }
}
