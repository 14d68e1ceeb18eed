/*
 * Holds one lyric entry's text and a selection flag, both publicly mutable.
 */
package com.dalsanix.cherrymusic.lrc;

public class LrcItem {
    public String text;
    public boolean bSelected;

    public LrcItem(String text, boolean bSelected) {
        this.text = text;
        this.bSelected = bSelected;
    }
}
