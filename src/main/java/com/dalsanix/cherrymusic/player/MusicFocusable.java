/*
 * Callbacks a component implements to be told when audio focus is gained or lost.
 */
package com.dalsanix.cherrymusic.player;

/**
 * 音频焦点
 */
public interface MusicFocusable {

    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);
}
