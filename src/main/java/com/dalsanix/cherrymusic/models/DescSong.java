/*
 * Extends Song with one extra description string. A static factory fills in the fixed arguments
 * commonly used for server songs.
 */
package com.dalsanix.cherrymusic.models;

public class DescSong extends Song {
    private String desc;
    /**
     * Fills in type 0 for the caller, so newServerSong(a, b, c, d, e, 1, 2, "x") equals new
     * DescSong(a, b, c, d, e, 1, 2, 0, "x").
     */
    public static DescSong newServerSong(String music_id, String music_name, String singer_id, String singer, String cover, int copyright, int music_type,String desc){
        return new DescSong(music_id,music_name,singer_id,singer,cover,copyright,music_type,0,desc);
    }
    public DescSong( String music_id, String music_name,String singer_id,String singer, String cover, int copyright, int music_type, int type, String desc) {
        // Passes false as the final Song constructor argument for every DescSong, so that Song
        // setting cannot be chosen through this class.
        super( music_id, music_name,singer_id,singer, cover, copyright, music_type, type,false);
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
