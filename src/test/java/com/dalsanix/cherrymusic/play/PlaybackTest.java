/*
 * Plays song lists through the app's MusicController against the test backend and checks what the
 * user and the backend see. Each test opens the home screen first, because home() registers the
 * receiver that fills `started`, which playing() reads. The first test checks the foreground
 * notification, the home screen's song name, the notification's next button and the order of the
 * backend's play records. The second logs in, then sends the system's headset-unplug broadcast.
 * The third empties the play list and checks that adding a song does not make it current.
 */
package com.dalsanix.cherrymusic.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing a list from the home screen, its notification, next; the /music count. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlayTestBase {

    @Test
    public void playsListShowsNotificationAndMovesToNext() {
        // Must come before playSongList: a play reported before the receiver exists would never
        // reach `started`.
        HomeActivity home = home();
        controller().playSongList(songs(HARBOR_LIGHTS, TIDAL_CLOCK));

        // Waits until 3001 is the last id the player reported and the controller still reports
        // state 3.
        assertTrue(playing("3001"));
        // The notification is read from the shadow of the running MusicService instance that
        // Services created.
        Notification notification = shadowOf(musicService()).getLastForegroundNotification();
        assertEquals("Harbor Lights", shadowOf(notification).getContentTitle().toString());
        assertEquals("Harbor Lights", ((TextView) home.findViewById(R.id.text_song_name)).getText().toString());

        // the notification's "next" button
        View shown = notification.contentView.apply(app(), new FrameLayout(app()));
        // The view is inflated from the notification's RemoteViews, so the click goes through what
        // the notification wired to its button; playing() keeps pumping the services meanwhile.
        shown.findViewById(R.id.btn_next).performClick();

        assertTrue(playing("3002"));
        notification = shadowOf(musicService()).getLastForegroundNotification();
        assertEquals("Tidal Clock", shadowOf(notification).getContentTitle().toString());
        // The play record reaches the backend over the network, so it is polled rather than read
        // once.
        assertTrue(until(() -> backend.plays().contains("3002")));
        // The backend's first play record stays the first song, 3001.
        assertEquals("3001", backend.plays().get(0));
    }

    @Test
    public void unpluggingTheHeadsetPausesPlayback() {
        home();
        // media buttons and the headset count once the post-login sync has run
        login("13800000002", "momo456");
        controller().playSongList(songs(HARBOR_LIGHTS, TIDAL_CLOCK));
        // The headset broadcast is sent only once playback has been confirmed.
        assertTrue(playing("3001"));

        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Polls because the broadcast is handled asynchronously.
        assertTrue(until(() -> controller().getState() == 4));
    }

    @Test
    public void aSongAddedToTheEmptiedPlayListIsNotCurrentUntilPlayed() {
        home();
        controller().playSongList(songs(HARBOR_LIGHTS));
        assertTrue(playing("3001"));

        // the only song leaves the list, then another is added
        controller().removeSong(0);
        controller().addSongToPlayList(TIDAL_CLOCK);
        assertNull(controller().getCurrentSongID());
        assertNull(controller().getCurrentSong());

        controller().playSong(TIDAL_CLOCK);
        assertTrue(playing("3002"));
    }
}
