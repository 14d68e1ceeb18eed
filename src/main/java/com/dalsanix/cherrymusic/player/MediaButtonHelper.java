package com.dalsanix.cherrymusic.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the media button (headset, Bluetooth) presses.
 */
public class MediaButtonHelper {

    /**
     * Makes receiver the one that gets ACTION_MEDIA_BUTTON intents, taking them over from any app
     * that registered before.
     */
    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        // receiver names a BroadcastReceiver component that takes ACTION_MEDIA_BUTTON. The system
        // broadcasts the button presses to it.
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
