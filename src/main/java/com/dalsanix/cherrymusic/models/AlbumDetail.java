/*
 * Bundles an Album with its description text and its song list; the values are set once in the
 * constructor and read back through getters, with no setters.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class AlbumDetail {
    private Album album;
    private String desc;
    private ArrayList<Song> songs;

    public AlbumDetail(Album album, String desc, ArrayList<Song> songs) {
        this.album=album;
        this.desc = desc;
        this.songs = songs;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller that edits it also changes
     * this object.
     */
    public ArrayList<Song> getSongs() {
        return songs;
    }

    public Album getAlbum() {
        return album;
    }
}
