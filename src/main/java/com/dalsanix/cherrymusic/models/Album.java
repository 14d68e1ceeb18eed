package com.dalsanix.cherrymusic.models;

/**
 * Album as listed by search and by a singer's album page; all values are set in the constructor.
 */
public class Album {
    private String albumId;
    private String name;
    private String cover;
    private String date;
    private String artist;

    /**
     * No value is checked, so any of them may be null or empty.
     */
    public Album(String albumId, String name, String cover, String date, String artist) {
        this.albumId = albumId;
        this.name = name;
        this.cover = cover;
        this.date = date;
        this.artist = artist;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public String getDate() {
        return date;
    }

    public String getArtist() {
        return artist;
    }
}
