package com.dalsanix.cherrymusic.player;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Holds the {@link RemoteControlClient} that shows the playing song and its controls on the lock
 * screen and other remote controls.
 */
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    /**
     * @param pendingIntent the ACTION_MEDIA_BUTTON broadcast sent when a remote control button is
     *                      pressed
     */
    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        // Metadata and state set on this client reach no remote control until RemoteControlHelper
        // registers it with the AudioManager.
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    /**
     * Starts a metadata edit; nothing is shown until apply() is called on the editor.
     *
     * @param startEmpty true to drop the metadata set before, false to change only the keys put
     */
    public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
        return mActualRemoteControlClient.editMetadata(startEmpty);
    }

    /**
     * @param state one of the RemoteControlClient.PLAYSTATE_ values
     */
    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    /**
     * @param transportControlFlags RemoteControlClient.FLAG_KEY_MEDIA_ values of the buttons shown
     */
    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Package-private, so only helpers in this package reach the platform object. The field is
     * final, so it is the same object for the wrapper's whole life.
     */
    RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }
}
