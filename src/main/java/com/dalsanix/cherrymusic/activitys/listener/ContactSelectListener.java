/*
 * Callback receiving a selected contact's name and number as strings.
 */
package com.dalsanix.cherrymusic.activitys.listener;

/**
 * chooses contact
 */
public interface ContactSelectListener {
    void onNumberSelected(String name, String number);
}
