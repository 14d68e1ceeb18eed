/*
 * Holds a title, an artist, lyric text and a cover path. Only the lyric text and the cover path
 * have getters.
 */
package com.dalsanix.cherrymusic.models;

public class Lyric{
    private String title;
    private String artist;
    /**
     * Full lyric text kept as one string; this class does not parse or split it into timed lines.
     */
    private String lrc;
    private String cover_path;

    public Lyric(String title, String artist, String lrc, String cover_path) {
        this.title = title;
        this.artist = artist;
        this.lrc = lrc;
        this.cover_path = cover_path;
    }

    public String getLrc() {
        return lrc;
    }

    public String getCover_path() {
        return cover_path;
    }

}
