/*
 * Pairs a list of songs with a list of Selection objects; both lists are kept and returned as the
 * same references, so a change on either side shows through.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class SongExtra {
    private ArrayList<Song> songs;
    private ArrayList<Selection> selections;

    public SongExtra(ArrayList<Song> songs, ArrayList<Selection> selections) {
        this.songs = songs;
        this.selections = selections;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public ArrayList<Selection> getSelections() {
        return selections;
    }
}
