/*
 * Single-method callback handed the chosen album's view.
 */
package com.dalsanix.cherrymusic.activitys.listener;

import android.view.View;

public interface AlbumListener {
    void choose(View albumView);
}
