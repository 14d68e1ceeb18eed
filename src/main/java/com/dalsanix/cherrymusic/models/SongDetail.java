/*
 * Holds the detail values for one song: a music id, four path strings, two ints and two more
 * strings, all set once by the constructor and readable only through getters, with no setters.
 */
package com.dalsanix.cherrymusic.models;

public class SongDetail {
    private String music_id;
    private String filePath;
    private String lrcPath;
    private String coverPath;
    private String transPath;
    private int langId;
    private int listen_time;
    private String crFrom;
    private String crJump;

    /**
     * Every argument is stored as given, with nothing checked or copied, so null values pass
     * straight through to the getters.
     */
    public SongDetail(String music_id, String filePath, String lrcPath, String coverPath,
                      String transPath, int langId, int listen_time, String crFrom, String crJump) {
        this.music_id = music_id;
        this.filePath = filePath;
        this.lrcPath = lrcPath;
        this.coverPath = coverPath;
        this.transPath = transPath;
        this.langId = langId;
        this.listen_time = listen_time;

        this.crFrom = crFrom;
        this.crJump = crJump;
    }

    public String getMusic_id() {
        return music_id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getLrcPath() {
        return lrcPath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getTransPath() {
        return transPath;
    }

    public int getLangId() {
        return langId;
    }

    public int getListen_time() {
        return listen_time;
    }

    public String getCrFrom() {
        return crFrom;
    }

    public String getCrJump() {
        return crJump;
    }
}
