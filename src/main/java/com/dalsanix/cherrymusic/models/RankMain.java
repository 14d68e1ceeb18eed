/*
 * Bundles a singer list and a song list for a ranking page; both are set once and returned as the
 * same lists.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class RankMain {
    private ArrayList<Singer> singers;
    private ArrayList<Song> songs;


    /**
     * Lists are stored by reference; a null argument stays null, and the getters return it
     * unchanged.
     */
    public RankMain(ArrayList<Singer> singers, ArrayList<Song> songs) {
        this.singers = singers;
        this.songs = songs;
    }

    public ArrayList<Singer> getSingers() {
        return singers;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
