package com.dalsanix.cherrymusic.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Recommended songs. RecommendFragment has no host in the app, so only the start page's
 * recommendation (CommendMusicTask, /commandmusic) is reachable.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest extends DiscoverTestBase {

    @Test
    public void startRecommendationWaitsInThePlayerUnplayed() {
        HomeActivity home = openHome();
        // The start page's recommendation loads five songs into the playlist, so wait for them
        // before reading the current song.
        until("recommendation", () -> player().getPlayList().size() == 5);
        assertEquals("3001", player().getCurrentSongID());
        until("mini player", () -> "Harbor Lights".equals(text(home, R.id.text_song_name)));
        // The recommendation is only queued: the player must stay stopped until the user presses
        // play.
        assertFalse(player().isPlayingOrPrepare());
    }
}
