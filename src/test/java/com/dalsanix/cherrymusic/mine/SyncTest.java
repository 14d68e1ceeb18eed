/*
 * Signs the seeded user in, favourites a selection, likes its first song and favourites that
 * song's singer, waiting each time until the backend has recorded the change. It then signs out
 * and waits until the like, collected-selection and artist lists are all empty. Finally it signs
 * in again and waits for the sync to fill each list with exactly one entry.
 */
package com.dalsanix.cherrymusic.mine;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.MyFav2Fragment;
import com.dalsanix.cherrymusic.activitys.SelectionDetailFragment;
import com.dalsanix.cherrymusic.activitys.SongFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * After a new sign-in, signing out clears the local likes and favourites, and the
 * start-up sync fills them again from /ilikelist, /ifav/bests and /ifav/artists.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends MineTestBase {

    @Test
    public void likesAndFavouritesComeBackFromTheServerAfterSigningInAgain() {
        login();
        ListView songs = openSelection(1);
        shown(home, SelectionDetailFragment.class).getView().findViewById(R.id.btn_fav).performClick();
        waitFor(() -> backend.favBests(UID).contains(102));
        songMenu(songs, 0).findViewById(R.id.layout_fav).performClick();
        waitFor(() -> backend.likes(UID).contains("3011"));
        AppHarness.run(400);
        songMenu(songs, 0).findViewById(R.id.layout_singer).performClick();
        Activity singer = AppHarness.next();
        AppHarness.run(500);
        singer.findViewById(R.id.btn_fav).performClick();
        waitFor(() -> backend.favArtists(UID).contains("1005"));
        singer.finish();

        // The three list views are looked up once while signed out and read again after the second
        // sign-in, so the final wait relies on the pages keeping these same views.
        logout();
        tab(R.id.tab_my_like);
        ListView likes = pageList(SongFragment.class);
        tab(R.id.tab_collect);
        View page = shown(home, MyFav2Fragment.class).getView();
        ListView selections = (ListView) page.findViewById(R.id.fav_list);
        GridView artists = (GridView) page.findViewById(R.id.artist_list);
        waitFor(() -> likes.getAdapter().getCount() == 0 && selections.getAdapter().getCount() == 0
                && artists.getAdapter().getCount() == 0);

        tab(R.id.tab_discover);
        login();
        // rowTexts keeps only rows that have the given text view, so header rows without it do not
        // spoil the equality with a one-item list.
        waitFor(() -> rowTexts(likes, R.id.text_song_name).equals(Collections.singletonList("Small Hours"))
                && rowTexts(selections, R.id.text_content).size() == 1 && artists.getAdapter().getCount() == 1);
    }
}
