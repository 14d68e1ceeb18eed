package com.dalsanix.cherrymusic.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalsanix.cherrymusic.services.ListenCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Listening time counted while a song plays and sent to the counter. */
@RunWith(RobolectricTestRunner.class)
public class ListenTimeTest extends PlayTestBase {

    @Test
    public void listeningTimeIsCountedAndSent() {
        home();
        login("13800000001", "cherry123");
        // Only the difference is checked, since the backend's count may not start at zero.
        int before = backend.listenSeconds("10001");

        controller().playSongList(songs(HARBOR_LIGHTS, TIDAL_CLOCK));
        assertTrue(playing("3001"));
        elapse(20000);
        controller().pause();
        // The controller reaches state 4 after pause().
        assertTrue(until(() -> controller().getState() == 4));

        // the counter uploads every ten minutes
        elapse(10 * 60 * 1000);
        // The 20 s of play are counted, and the paused time adds nothing.
        assertEquals(20, backend.listenSeconds("10001") - before);
    }

    @Test
    public void offlineCountStopsAtEightHours() {
        // as the app drives the counter: started after the sync, then the network goes, music plays
        ListenCounter counter = ListenCounter.get();
        counter.init();
        counter.onNetworkDisable();
        // State 3 is playing.
        counter.onMusicStateChanged(3);

        // Nine hours of looper time pass with no network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(9));
        // The offline count is capped at 8 × 3600 = 28800 s.
        assertEquals(8 * 60 * 60, counter.getListenCount());
    }
}
