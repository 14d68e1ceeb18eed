package com.dalsanix.cherrymusic.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalsanix.cherrymusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The song copyright rules as playback meets them. */
@RunWith(RobolectricTestRunner.class)
public class CopyrightTest extends PlayTestBase {

    @Test
    public void songWithoutCopyrightIsRefusedWithTheAppsMessage() {
        home();
        controller().playSongList(songs(RAIN_CITY));

        // The toast appears only after the refusal has run, so the text is compared only once a
        // toast exists.
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app().getString(R.string.has_not_copyright), ShadowToast.getTextOfLatestToast());
        elapse(3000);
        assertNotEquals(3, controller().getState());
        // The check passes whether the music service was never created or was created but never
        // posted a foreground notification.
        assertTrue(musicService() == null || shadowOf(musicService()).getLastForegroundNotification() == null);
    }

    @Test
    public void listSkipsSongsWithoutCopyright() {
        home();
        controller().playSongList(songs(HARBOR_LIGHTS, RAIN_CITY, TIDAL_CLOCK));

        assertTrue(playing("3001"));
        // Three songs go in and two stay, because RAIN_CITY is removed, so playNext moves from
        // 3001 straight to 3002.
        assertEquals(2, controller().getPlayList().size());
        controller().playNext();
        assertTrue(playing("3002"));
    }

    @Test
    public void limitedSongStopsAfterItsListenTime() {
        home();
        controller().playSongList(songs(ORBIT_SONG, HARBOR_LIGHTS));
        assertTrue(playing("3008"));

        // listen_time is 20 s of a 30 s song
        elapse(18000);
        assertEquals("3008", controller().getCurrentSongID());
        // After 18 s the limited song still plays; at 22 s it is past its 20 s limit and 3001 has
        // begun, well before the song's own 30 s end.
        elapse(4000);
        assertTrue(playing("3001"));
    }
}
