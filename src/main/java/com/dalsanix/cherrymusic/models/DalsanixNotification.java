/*
 * Pairs two integer values, soulmate and task, set once at construction and returned unchanged by
 * getters.
 */
package com.dalsanix.cherrymusic.models;

public class DalsanixNotification {
    private int soulmate;
    private int task;

    public DalsanixNotification(int soulmate, int task) {
        this.soulmate = soulmate;
        this.task = task;
    }

    public int getSoulmate() {
        return soulmate;
    }

    public int getTask() {
        return task;
    }
}
