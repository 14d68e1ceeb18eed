package com.dalsanix.cherrymusic.net;

import android.content.Context;

/**
 * Receives the new state from NetStateListener only after it differs from the last one.
 */
public interface OnNetChangeListener {
    void onChanged(Context context,NetStateListener.State state);
}
