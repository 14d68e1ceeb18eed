/*
 * Represents one group of a ranked song list: a title, a time string, a song list and a mutable
 * expanded flag. The count and indexed lookups treat a null list as empty.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class RankSongItem {
    /**
     * Overwritten by the constructor; setmExpanded is the only way to change it afterwards.
     */
    private boolean mExpanded = false;

    private String title;
    private String time;
    private ArrayList<Song> songArrayList;

    public RankSongItem( String title, String time, ArrayList<Song> songArrayList,boolean isExpanded){
        this.title = title;
        this.time = time;
        this.songArrayList = songArrayList;
        this.mExpanded = isExpanded;
    }

    /**
     * Returns 0 for a null list, so a view can ask for the size without a null check.
     */
    public int getSongCount(){
        return songArrayList!=null?songArrayList.size():0;
    }

    /**
     * Returns null when the list is null or index is at or beyond its size. With 5 songs, index 4
     * is the last song and index 5 gives null. A negative index throws from ArrayList.get.
     */
    public Song getSong(int index){
        return (songArrayList!=null&&songArrayList.size()>index)?songArrayList.get(index):null;
    }


    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    /**
     * Unlike getSongCount and getSong, this returns the raw field, which may be null.
     */
    public ArrayList<Song> getSongArrayList() {
        return songArrayList;
    }

    public boolean ismExpanded() {
        return mExpanded;
    }

    public void setmExpanded(boolean mExpanded) {
        this.mExpanded = mExpanded;
    }
}
