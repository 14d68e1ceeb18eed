/*
 * Holds search results as lists of songs, artists and albums, plus a list of correction strings.
 * getCount and getItem present artists and songs as one flat sequence, with artists first and
 * songs after. Albums and correction strings are not part of that sequence.
 */
package com.dalsanix.cherrymusic.models;

import java.util.ArrayList;

public class SearchResult {
    private ArrayList<Song> songArrayList;
    private ArrayList<Singer> artistArrayList;
    private ArrayList<Album> albumArrayList;
    private ArrayList<String> correctList;

    public SearchResult(ArrayList<Song> songArrayList,ArrayList<Singer> artistArrayList,ArrayList<Album> albumArrayList,ArrayList<String> correctList){
        this.songArrayList = songArrayList;
        this.artistArrayList = artistArrayList;
        this.albumArrayList = albumArrayList;
        this.correctList = correctList;
    }

    public ArrayList<Song> getSongArrayList() {
        return songArrayList;
    }

    public ArrayList<Singer> getArtistArrayList() {
        return artistArrayList;
    }

    public ArrayList<Album> getAlbumArrayList() {
        return albumArrayList;
    }

    public ArrayList<String> getCorrectList() {
        return correctList;
    }

    /**
     * Adds only song and artist sizes, each skipped when null. With 3 artists and 10 songs it
     * returns 13, however many albums there are.
     */
    public int getCount(){
        int sum = 0;
        if(songArrayList!=null) sum += songArrayList.size();
        if(artistArrayList!=null) sum += artistArrayList.size();
        return sum;
    }

    /**
     * Positions below the artist count index artists, and later positions index songs after
     * subtracting that count. With 3 artists, position 1 is artist 1 and position 4 is song 1. It
     * expects a non-null artist list and a position in 0 to getCount() - 1.
     */
    public Object getItem(int position) {
        int artistSize = artistArrayList.size();
        return position<artistSize?artistArrayList.get(position):songArrayList.get(position-artistSize);
    }

}
