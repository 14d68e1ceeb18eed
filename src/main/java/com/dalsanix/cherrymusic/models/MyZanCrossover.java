/*
 * Pairs a uid with an integer creation time; both are set once and read through getters.
 */
package com.dalsanix.cherrymusic.models;

public class MyZanCrossover {
    private String uid;
    private int createTime;

    public MyZanCrossover(String uid, int createTime) {
        this.uid = uid;
        this.createTime = createTime;
    }

    public String getUid() {
        return uid;
    }

    public int getCreateTime() {
        return createTime;
    }
}
