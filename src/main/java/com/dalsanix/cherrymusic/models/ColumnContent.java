/*
 * Holds one column issue: title, subtitle, artist name and sub-line, image, issue number, column
 * description, and a list of songs that each carry their own description. Everything is set in one
 * constructor call; every field except subtitle has a getter.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class ColumnContent {
    private String title;
    private String subtitle;
    private String artist_name;
    private String artist_sub;
    private String img;
    private int issue_id;
    private String colum_desc;
    /**
     * Holds DescSong items rather than plain Song, so each track keeps a description alongside the
     * Song data.
     */
    private ArrayList<DescSong> songList;

    /**
     * Arguments are assigned in declaration order. Swapping two String parameters such as title
     * and subtitle would compile without error, so call sites must keep this order.
     */
    public ColumnContent(String title, String subtitle, String artist_name, String artist_sub, String img, int issue_id, String colum_desc, ArrayList<DescSong> songList) {
        this.title = title;
        this.subtitle = subtitle;
        this.artist_name = artist_name;
        this.artist_sub = artist_sub;
        this.img = img;
        this.issue_id = issue_id;
        this.colum_desc = colum_desc;
        this.songList = songList;
    }

    public String getTitle() {
        return title;
    }


    public String getArtist_name() {
        return artist_name;
    }

    public String getArtist_sub() {
        return artist_sub;
    }

    public String getImg() {
        return img;
    }

    public int getIssue_id() {
        return issue_id;
    }

    public String getColum_desc() {
        return colum_desc;
    }

    /**
     * Returns the stored list itself, not a copy; it may be null if the constructor got null.
     */
    public ArrayList<DescSong> getSongList() {
        return songList;
    }
}
