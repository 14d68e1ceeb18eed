package com.dalsanix.cherrymusic.models;

/**
 * A start page bundle: the zip url, the window it is shown in (start and end in epoch seconds)
 * and its size.
 */
public class FirstPage {
    private String url;
    private int start;
    private int end;
    private int size;

    /**
     * All values are kept as given; start is not checked against end.
     */
    public FirstPage(String url, int start, int end, int size) {
        this.url = url;
        this.start = start;
        this.end = end;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getSize() {
        return size;
    }
}
