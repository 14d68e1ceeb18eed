/*
 * Song selection callback: reports a clicked song and answers whether a song is contained.
 */
package com.dalsanix.cherrymusic.activitys.listener;

import com.dalsanix.cherrymusic.models.Song;

public interface onSongSelectListener {
    public void onSongClicked(Song song);

    public boolean containSong(Song song);
}
