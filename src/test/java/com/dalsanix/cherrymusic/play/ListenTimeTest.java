package com.dalsanix.cherrymusic.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalsanix.cherrymusic.services.ListenCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Listening time counted while a song plays and sent to the counter. */
@RunWith(RobolectricTestRunner.class)
public class ListenTimeTest extends PlayTestBase {

    /** Logs in and plays two songs; gives the seconds the backend held for the user before. */
    private int loginAndPlay() {
        home();
        login("13800000001", "cherry123");
        int before = backend.listenSeconds("10001");
        controller().playSongList(songs(HARBOR_LIGHTS, TIDAL_CLOCK));
        assertTrue(playing("3001"));
        return before;
    }

    @Test
    public void listeningTimeIsCountedAndSent() {
        int before = loginAndPlay();
        elapse(20000);
        controller().pause();
        assertTrue(until(() -> controller().getState() == 4));

        // the counter uploads every ten minutes
        elapse(10 * 60 * 1000);
        assertEquals(20, backend.listenSeconds("10001") - before);
    }

    @Test
    public void countingGoesOnAfterTheTenMinuteUpload() {
        // a song long enough that no change of song starts the count again
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20 * 60 * 1000, 0));
        int before = loginAndPlay();

        // in one stretch, so a tick falls while the upload is on its way
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(until(() -> backend.listenSeconds("10001") > before));
        elapse(5000);
        // what was sent is taken off the count; what was heard since is on it
        assertTrue(ListenCounter.get().getListenCount() > 0);
    }

    @Test
    public void secondsSentAfterANetworkChangeAreNotSentAgainAtTheNextStart() {
        int before = loginAndPlay();
        elapse(20000);
        controller().pause();
        assertTrue(until(() -> controller().getState() == 4));

        // the network comes back, the count is sent, the app exits and starts again
        ListenCounter counter = ListenCounter.get();
        counter.onNetworkEnable();
        elapse(10 * 60 * 1000);
        assertEquals(20, backend.listenSeconds("10001") - before);
        counter.saveAndExit();
        counter.init();
        elapse(3000);
        assertEquals(20, backend.listenSeconds("10001") - before);
    }

    @Test
    public void offlineCountStopsAtEightHours() {
        // as the app drives the counter: started after the sync, then the network goes, music plays
        ListenCounter counter = ListenCounter.get();
        counter.init();
        counter.onNetworkDisable();
        counter.onMusicStateChanged(3);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(9));
        assertEquals(8 * 60 * 60, counter.getListenCount());
    }
}
