/*
 * Immutable record of one scanned song file. Its title, artist, path and duration are fixed in the
 * constructor and read back through getters.
 */
package com.dalsanix.cherrymusic.models;

/**
 * A song file found by the music scan; duration is in seconds.
 */
public class LocalSong {
    private String title;
    private String artist;
    private String path;
    private long duration;

    public LocalSong(String title, String artist, String path, long duration) {
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
