/*
 * Describes a topic with five strings: topic, title, image, content and param. All are set in the
 * constructor; only topic, title and image have getters.
 */
package com.dalsanix.cherrymusic.models;

public class CrossoverTopic {
    private String topic;
    private String title;
    private String image;
    private String content;
    private String param;

    public CrossoverTopic(String topic, String title, String image, String content, String param) {
        this.topic = topic;
        this.title = title;
        this.image = image;
        this.content = content;
        this.param = param;
    }

    public String getTopic() {
        return topic;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

}
