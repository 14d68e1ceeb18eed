/*
 * Holds an artist's name and description together with two integer totals, songCount and
 * albumCount; all four are fixed at construction and exposed through getters only.
 */
package com.dalsanix.cherrymusic.models;

public class ArtistInfo {
    private String name;
    private String desc;
    /**
     * Counts are kept as plain ints taken as given; the class does no range checks, so zero or
     * negative values pass through unchanged.
     */
    private int songCount;
    private int albumCount;

    public ArtistInfo(String name, String desc, int songCount, int albumCount) {
        this.name = name;
        this.desc = desc;
        this.songCount = songCount;
        this.albumCount = albumCount;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getSongCount() {
        return songCount;
    }

    public int getAlbumCount() {
        return albumCount;
    }
}
