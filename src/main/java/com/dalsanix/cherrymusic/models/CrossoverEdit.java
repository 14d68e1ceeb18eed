/*
 * Holds data for a crossover being edited: an integer id, the music id, title and singer, a cover,
 * an integer time and a list of CrossoverContent items. Values are set once in the constructor.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class CrossoverEdit {
    private int id;
    private String music_id;
    private String music_name;
    private String singer_name;
    private String cover;
    private int time;
    /**
     * List of content items for the edit. It is kept by reference, so edits made through
     * getContents change this object.
     */
    private ArrayList<CrossoverContent> contents;

    /**
     * The id and time values set here have no getters, so only the other five fields can be read
     * back from this class.
     */
    public CrossoverEdit(int id, String music_id, String music_name, String singer_name, String cover, int time, ArrayList<CrossoverContent> contents) {
        this.id = id;
        this.music_id = music_id;
        this.music_name = music_name;
        this.singer_name = singer_name;
        this.cover = cover;
        this.time = time;
        this.contents = contents;
    }

    public String getSinger_name() {
        return singer_name;
    }

    public String getMusic_id() {
        return music_id;
    }

    public String getMusic_name() {
        return music_name;
    }

    public String getCover() {
        return cover;
    }

    public ArrayList<CrossoverContent> getContents() {
        return contents;
    }
}
