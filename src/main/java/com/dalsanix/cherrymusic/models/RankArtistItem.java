/*
 * Represents one group of a ranked artist list: a title, a time string and a list of Singer. It
 * also keeps a mutable expanded flag that a list view can toggle. Count and index lookups treat a
 * null singer list as empty rather than failing.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class RankArtistItem {
    /**
     * The false initializer is always overwritten by the constructor; after that only setmExpanded
     * changes it.
     */
    private boolean mExpanded = false;

    private String title;
    private String time;
    private ArrayList<Singer> singers;

    public RankArtistItem(String title, String time, ArrayList<Singer> singers, boolean isExpanded) {
        this.title = title;
        this.time = time;
        this.singers = singers;
        this.mExpanded = isExpanded;
    }

    /**
     * A null list counts as 0, so callers can size a view without checking for null first.
     */
    public int getSingerCount() {
        return singers != null ? singers.size() : 0;
    }

    /**
     * Returns null when the list is null or the index is past the end. With 3 singers, index 2
     * gives the third one and index 3 gives null. A negative index reaches ArrayList.get and
     * throws.
     */
    public Singer getSinger(int index) {
        return (singers != null && singers.size() > index) ? singers.get(index) : null;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public boolean ismExpanded() {
        return mExpanded;
    }

    public void setmExpanded(boolean mExpanded) {
        this.mExpanded = mExpanded;
    }
}
