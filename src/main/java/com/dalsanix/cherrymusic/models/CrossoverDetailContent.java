/*
 * Pairs one picture string with its caption text; both are fixed at construction.
 */
package com.dalsanix.cherrymusic.models;

public class CrossoverDetailContent {
    private String pic;
    private String picText;

    public CrossoverDetailContent(String pic, String picText) {
        this.pic = pic;
        this.picText = picText;
    }

    public String getPicText() {
        return picText;
    }

    public String getPic() {
        return pic;
    }
}
