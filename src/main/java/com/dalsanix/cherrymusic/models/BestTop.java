/*
 * Describes one entry of a top list: an integer ad_id and type, an image string and a param
 * string, all set once in the constructor.
 */
package com.dalsanix.cherrymusic.models;

public class BestTop {
    private int ad_id;
    /**
     * Kept as a raw int. This class does not interpret it or check its range.
     */
    private int type;
    private String img;
    private String param;

    public BestTop(int ad_id, int type, String img, String param) {
        this.ad_id = ad_id;
        this.type = type;
        this.img = img;
        this.param = param;
    }

    public int getAd_id() {
        return ad_id;
    }

    public int getType() {
        return type;
    }

    public String getImg() {
        return img;
    }

    public String getParam() {
        return param;
    }
}
