package com.dalsanix.cherrymusic.models;

/**
 * A folder found by the music scan with its song count; if_filter is 1 when the folder is
 * excluded from scans, 0 otherwise.
 */
public class MusicScanDir {
    private String dir_name;
    private String dir_path;
    private int music_count;
    private int if_filter;

    public MusicScanDir(String dir_name, String dir_path, int music_count, int if_filter) {
        this.dir_name = dir_name;
        this.dir_path = dir_path;
        this.music_count = music_count;
        this.if_filter = if_filter;
    }

    public String getDir_name() {
        return dir_name;
    }

    public String getDir_path() {
        return dir_path;
    }

    public int getMusic_count() {
        return music_count;
    }

    /**
     * Returns the int flag 1 or 0, not a boolean, so callers compare it with 1.
     */
    public int is_filter() {
        return if_filter;
    }
}
