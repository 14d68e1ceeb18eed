package com.dalsanix.cherrymusic.player;

import android.media.AudioManager;

/**
 * Registers a {@link RemoteControlClientCompat} with the audio manager, so its metadata and
 * playback state reach the remote controls.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager,
                                                   RemoteControlClientCompat remoteControlClient) {
        // The platform client is registered, not the wrapper. Later edits on the wrapper go to
        // this same object.
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
