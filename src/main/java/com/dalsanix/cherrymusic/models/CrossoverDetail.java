/*
 * Holds a crossover's song, a deleted flag, a video string and a list of picture-with-text
 * entries. All are set once in the constructor; song, pics and deleted have getters.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class CrossoverDetail {
    private Song song;
    private boolean deleted;
    private String video;
    private ArrayList<CrossoverDetailContent> pics;

    /**
     * Parameter order differs from the field order: deleted, video, song, pics. Call sites must
     * follow this signature.
     */
    public CrossoverDetail(boolean deleted, String video, Song song, ArrayList<CrossoverDetailContent> pics) {
        this.deleted = deleted;
        this.video = video;
        this.song = song;
        this.pics = pics;
    }

    public Song getSong() {
        return song;
    }

    public ArrayList<CrossoverDetailContent> getPics() {
        return pics;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
