/*
 * Read-only holder for a block of top content: two image strings, a title and subtitle, three
 * description strings and a list of songs, all set once by the constructor.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class TopContent {
    private String top_img;
    private String title;
    private String subtitle;
    private String mid_img;
    private String desc1;
    private String desc1_sub;
    private String desc2;
    private ArrayList<Song> songList;

    public TopContent(String top_img, String title, String subtitle, String mid_img, String desc1,
                      String desc1_sub, String desc2, ArrayList<Song> songList) {
        this.top_img = top_img;
        this.title = title;
        this.subtitle = subtitle;
        this.mid_img = mid_img;
        this.desc1 = desc1;
        this.desc1_sub = desc1_sub;
        this.desc2 = desc2;
        // songList keeps the caller's reference, not a copy, so later changes to that list show
        // through getSongList.
        this.songList = songList;
    }

    public String getTop_img() {
        return top_img;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getMid_img() {
        return mid_img;
    }

    public String getDesc1() {
        return desc1;
    }

    public String getDesc2() {
        return desc2;
    }

    public ArrayList<Song> getSongList() {
        return songList;
    }
}
