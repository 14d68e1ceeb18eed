package com.dalsanix.cherrymusic.task;

/**
 * Last reported state of a background sync task, as broadcast in its "state" extra: 0 not run
 * yet, 1 running, 2 done, -1 failed (code and message then tell why).
 */
public class TaskState {
    /**
     * Starts at 0, meaning not run yet.
     */
    private int state;
    /**
     * Stays at -1 and an empty message until a failure sets them. They only mean something when
     * state is -1.
     */
    private int code = -1;
    private String message = "";

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
