/*
 * Song row callbacks: extra receives the song, while play receives the row view.
 */
package com.dalsanix.cherrymusic.activitys.listener;

import android.view.View;

import com.dalsanix.cherrymusic.models.Song;

public interface SelectionSongListener {
    void extra(Song song);

    void play(View songView);
}
