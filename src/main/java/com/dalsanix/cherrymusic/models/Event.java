/*
 * Holds one event record: a phone string, an integer event id, two free strings p1 and p2, and an
 * integer event_times. All are fixed at construction and read through getters.
 */
package com.dalsanix.cherrymusic.models;

public class Event {
    private String phone;
    private int event_id;
    private String p1;
    private String p2;
    /**
     * Stored as given with no range check; zero or negative values pass through unchanged.
     */
    private int event_times;

    /**
     * Arguments map one to one onto the fields in order; p1 and p2 are both Strings, so swapping
     * them would still compile.
     */
    public Event(String phone, int event_id, String p1, String p2, int event_times) {
        this.phone = phone;
        this.event_id = event_id;
        this.p1 = p1;
        this.p2 = p2;
        this.event_times = event_times;
    }

    public String getPhone() {
        return phone;
    }

    public int getEvent_id() {
        return event_id;
    }

    public String getP1() {
        return p1;
    }

    public String getP2() {
        return p2;
    }

    public int getEvent_times() {
        return event_times;
    }
}
