package com.dalsanix.cherrymusic.models;

/**
 * A picture of a radio station.
 */
public class RadioPicture {
    private String pic_id;
    private String url;

    /**
     * Both values are kept as given, with no checks and no copies.
     */
    public RadioPicture(String pic_id, String url) {
        this.pic_id = pic_id;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
