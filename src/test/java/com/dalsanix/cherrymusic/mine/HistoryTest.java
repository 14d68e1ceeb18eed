/*
 * After login, the test plays selection 0 from its detail page and then taps its second song,
 * waiting for the backend to record each play. On the history tab it checks a header with a count
 * of 2 and the two song names. It then likes one of the songs from the long-press menu and waits
 * for the backend to hold one like.
 */
package com.dalsanix.cherrymusic.mine;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HistoryFragment;
import com.dalsanix.cherrymusic.activitys.SelectionDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** Songs played are listed on the history page, whose long-press menu likes them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends MineTestBase {

    @Test
    public void playedSongsAreListedInTheHistory() {
        login();
        RecyclerView songs = openSelection(0);
        shown(home, SelectionDetailFragment.class).getView().findViewById(R.id.btn_play).performClick();
        waitFor(() -> backend.plays().contains("3001"));
        // Child 1 of the song list is the second song, 3002.
        songs.getChildAt(1).performClick();
        waitFor(() -> backend.plays().contains("3002"));

        tab(R.id.tab_history);
        ListView history = pageList(HistoryFragment.class);
        // The three rows are the count header and the two played songs.
        waitFor(() -> history.getAdapter().getCount() == 3);
        assertEquals(home.getString(R.string.song_count, 2),
                ((TextView) history.getChildAt(0).findViewById(R.id.text)).getText().toString());
        // Names are compared as sets, so the order of history rows does not matter here.
        assertEquals(new HashSet<>(Arrays.asList("Harbor Lights", "Tidal Clock")),
                new HashSet<>(rowTexts(history, R.id.text_song_name)));

        // Row 1 is the first song row after the header.
        contextMenu(history, 1, home.getString(R.string.menu_like));
        waitFor(() -> backend.likes(UID).size() == 1);
    }
}
