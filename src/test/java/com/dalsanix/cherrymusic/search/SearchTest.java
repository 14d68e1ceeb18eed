/*
 * Robolectric tests of the search page opened from the home screen's search box, run against the
 * backend that SearchTestBase starts for each test. They cover hot words and typed suggestions,
 * submitted results and search history, playing a result, opening singer and album pages, and
 * liking a result from its menu. openSearch must run first in every test, because it fills the
 * home, root and results fields that search() and the assertions read. Waits go through
 * AppHarness.until or await, which poll the app until the backend's replies show in the views.
 */
package com.dalsanix.cherrymusic.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.AlbumDetailFragment;
import com.dalsanix.cherrymusic.activitys.AlbumSongListFragment;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.SearchFragment;
import com.dalsanix.cherrymusic.activitys.SingerDetailFragment;
import com.dalsanix.cherrymusic.activitys.SongMenuActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Search, from the discover page's search box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SearchTest extends SearchTestBase {

    /**
     * These three fields stay null until openSearch sets them.
     */
    private HomeActivity home;
    private View root;
    private ListView results;

    /**
     * Clicks the home screen's search text and waits for a shown SearchFragment; await fails the
     * test if none appears. The results list is looked up by Android's own list id inside that
     * fragment's view.
     */
    private void openSearch() {
        home = home();
        home.findViewById(R.id.text_search).performClick();
        root = await(home, SearchFragment.class).getView();
        results = (ListView) root.findViewById(android.R.id.list);
    }

    /**
     * Only types the word and presses search; results arrive later, so callers wait with
     * awaitItems.
     */
    private void search(String key) {
        ((EditText) root.findViewById(R.id.edit_text)).setText(key);
        root.findViewById(R.id.btn_search).performClick();
    }

    @Test
    public void wordTwoSongsShareListsBothSuggestsThemAndIsKept() {
        openSearch();
        // The pager's first child holds suggestions and its second holds history; the assertions
        // below index them as 0 and 1.
        ViewPager pager = (ViewPager) root.findViewById(R.id.view_pager);
        // pages: 0 suggestions, 1 history
        final ListView suggestions = (ListView) pager.getChildAt(0);
        // on opening, the hot words: the first ten of the catalog's names
        assertTrue(AppHarness.until(() -> suggestions.getAdapter() != null
                && names(suggestions.getAdapter()).size() == 10
                && names(suggestions.getAdapter()).get(0).equals("Harbor Lights")));

        ((EditText) root.findViewById(R.id.edit_text)).setText("tid");
        // Lets 600 ms of app time pass after typing, so the lookup for "tid" can replace the hot
        // words before the suggestions are polled.
        AppHarness.run(600);
        assertTrue(AppHarness.until(() -> suggestions.getAdapter() != null
                && names(suggestions.getAdapter()).equals(Arrays.asList("Tidal Clock", "Low Tide Letters"))));

        root.findViewById(R.id.btn_search).performClick();
        // The submitted results repeat the two suggested names in the same order, and the pager is
        // hidden while results show.
        assertEquals(Arrays.asList("Tidal Clock", "Low Tide Letters"), names(awaitItems(results)));
        assertEquals(View.GONE, root.findViewById(R.id.layout_pager).getVisibility());
        // The word is stored once in the history table and also appears as the only row of the
        // history page.
        assertEquals(Collections.singletonList("tid"), DB.get().getSearchHistory());
        assertEquals(Collections.singletonList("tid"), names(awaitItems((ListView) pager.getChildAt(1))));
    }

    @Test
    public void emptySearchBoxSearchesNothing() {
        openSearch();
        search("");
        // Gives a possible request a full second; afterwards the list still has no adapter and the
        // suggestion pager stays up.
        AppHarness.run(1000);
        assertNull(results.getAdapter());
        assertTrue(DB.get().getSearchHistory().isEmpty());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_pager).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.swiperefresh).getVisibility());
    }

    @Test
    public void resultsPlaySongsAndOpenSingerAndAlbumPagesInTheHome() {
        openSearch();
        search("lumen");
        // singers come before songs; a song plays within the result's songs
        assertEquals(Arrays.asList("Lumen Harbor", "Harbor Lights", "Tidal Clock", "Low Tide Letters"),
                names(awaitItems(results)));
        // Positions count from the headers: 0 is the singer "Lumen Harbor", 1 "Harbor Lights", 2
        // "Tidal Clock". So this plays Tidal Clock, whose id must be 3002, and the play list holds
        // the three result songs but not the singer.
        clickRow(results, results.getHeaderViewsCount() + 2);
        awaitPlaying("3002");
        assertEquals(3, player().getPlayList().size());

        // Offset 0 after the headers is the singer row, which opens SingerDetailFragment inside
        // the home activity.
        clickRow(results, results.getHeaderViewsCount());
        View singer = await(home, SingerDetailFragment.class).getView();
        final TextView name = (TextView) singer.findViewById(R.id.text_name);
        assertTrue(AppHarness.until(() -> "Lumen Harbor".contentEquals(name.getText())));

        // Going back shows the same SearchFragment again, so root still refers to its view and the
        // album strip is read from it.
        home.onBackPressed();
        await(home, SearchFragment.class);
        ViewGroup albums = (ViewGroup) root.findViewById(R.id.layout);
        assertEquals(1, albums.getChildCount());
        // The single album view opens the album page, whose song list shows the same three songs
        // as the search.
        albums.getChildAt(0).performClick();
        await(home, AlbumDetailFragment.class);
        UltimateRecyclerView songs = (UltimateRecyclerView) await(home, AlbumSongListFragment.class)
                .getView().findViewById(R.id.list);
        assertEquals(Arrays.asList("Harbor Lights", "Tidal Clock", "Low Tide Letters"),
                rows(songs.mRecyclerView, R.id.text_song_name));
    }

    @Test
    public void resultIsLikedFromItsMenuOnlyWhenLoggedIn() {
        openSearch();
        search("tid");
        awaitItems(results);
        // The first result row for "tid" is Tidal Clock, id 3002. The same row view is reused
        // after login, so the list must not be rebuilt in between.
        View row = results.getChildAt(results.getHeaderViewsCount());
        row.findViewById(R.id.btn_extra).performClick();
        Activity menu = AppHarness.next();
        assertTrue(menu instanceof SongMenuActivity);
        menu.findViewById(R.id.layout_fav).performClick();
        // Without a session the favourite item only shows the login_first toast; the menu is then
        // finished by hand.
        assertEquals(home.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        menu.finish();

        login();
        row.findViewById(R.id.btn_extra).performClick();
        menu = AppHarness.next();
        menu.findViewById(R.id.layout_fav).performClick();
        final String uid = backend.uid(PHONE);
        // After login the like reaches both the backend and the local DB. The other id, 3003, must
        // stay unliked.
        assertTrue(AppHarness.until(() -> backend.likes(uid).contains("3002")));
        assertTrue(AppHarness.until(() -> DB.get().isMyLikedSong("3002")));
        assertFalse(DB.get().isMyLikedSong("3003"));
    }
}
