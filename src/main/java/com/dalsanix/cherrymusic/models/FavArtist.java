package com.dalsanix.cherrymusic.models;

/**
 * A favourite artist; isNew marks an artist with new content since it was last seen.
 */
public class FavArtist {
    private int artistId;
    private String artistName;
    private boolean isNew;

    /**
     * isNew is fixed at construction; there is no setter.
     */
    public FavArtist(int artistId, String artistName, boolean isNew) {
        this.artistId = artistId;
        this.artistName = artistName;
        this.isNew = isNew;
    }

    public int getArtistId() {
        return artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public boolean isNew() {
        return isNew;
    }
}
