// Stand-in for android.support.v7.widget.LinearLayoutManager (Android recyclerview-v7 library).
package android.support.v7.widget;

import android.content.Context;

/**
 * Asks for a vertical list, the only layout the RecyclerView stand-in makes.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
