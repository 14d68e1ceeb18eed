package com.dalsanix.cherrymusic.models;

/**
 * One picture slot of a crossover draft: the uploaded url, the local file and its text. cache_id
 * links it to its draft row.
 */
public class CrossoverContent {
    /**
     * cacheId has no getter or setter; it is fixed at construction.
     */
    private int cacheId;
    private String url;
    private String filePath;
    private String text;

    /**
     * No value is checked; url, filePath and text can be changed later through the setters.
     */
    public CrossoverContent(int cacheId, String url, String filePath, String text) {
        this.cacheId = cacheId;
        this.url = url;
        this.filePath = filePath;
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
