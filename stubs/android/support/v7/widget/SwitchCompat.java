// Stand-in for android.support.v7.widget.SwitchCompat (Android appcompat-v7 library).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The platform Switch gives what the app calls (setChecked, setOnCheckedChangeListener) and draws
 * in the Material style of the app's themes.
 */
public class SwitchCompat extends Switch {

    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
