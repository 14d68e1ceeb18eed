/*
 * Plain mutable holder for a video draft: local paths for the video and its thumbnail, their urls,
 * a title and a time. A fresh instance has null strings and an id and time of 0 until the setters
 * fill them in.
 */
package com.dalsanix.cherrymusic.models;

/**
 * A cached video crossover draft, filled through setters from the editor or a cache row; time is
 * in epoch seconds.
 */
public class CrossoverVideo {
    private int id;
    private String videoPath;
    private String thumbPath;
    private String videoUrl;
    private String thumbUrl;
    private String title;
    /**
     * As an int of epoch seconds, the time overflows in 2038.
     */
    private int time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTime() {
        return time;
    }

    /**
     * The caller must pass seconds, not the milliseconds System.currentTimeMillis returns, which
     * would overflow an int.
     */
    public void setTime(int time) {
        this.time = time;
    }
}
