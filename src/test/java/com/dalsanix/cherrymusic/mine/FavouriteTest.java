/*
 * Tests favourite selections and artists through MyFav2Fragment. After login, selection 101 is
 * favourited from its detail page and artist 1001 from the singer page reached through the song
 * menu, with the test waiting each time for the backend to record the change. The collect tab must
 * then list exactly those two. Tapping each starts the matching activity, with the id in its
 * extras.
 */
package com.dalsanix.cherrymusic.mine;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.MyFav2Fragment;
import com.dalsanix.cherrymusic.activitys.SelectionActivity;
import com.dalsanix.cherrymusic.activitys.SelectionDetailFragment;
import com.dalsanix.cherrymusic.activitys.SingerActivity;
import com.dalsanix.cherrymusic.models.Selection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Favourite selections and artists (/ifav, /ifav/bests, /ifav/artists) in MyFav2Fragment. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest extends MineTestBase {

    @Test
    public void favouriteSelectionAndArtistShowInFavouritesAndOpenFromThere() {
        login();
        // Row 0 is selection 101, as the favourite check below confirms.
        ListView songs = openSelection(0);
        shown(home, SelectionDetailFragment.class).getView().findViewById(R.id.btn_fav).performClick();
        waitFor(() -> backend.favBests(UID).equals(Collections.singletonList(101)));

        // the song menu opens the singer, whose page takes the favourite
        songMenu(songs, 0).findViewById(R.id.layout_singer).performClick();
        Activity singer = AppHarness.next();
        AppHarness.run(500);
        singer.findViewById(R.id.btn_fav).performClick();
        waitFor(() -> backend.favArtists(UID).equals(Collections.singletonList("1001")));
        // Finishing the singer page returns to home, where the tabs are.
        singer.finish();

        tab(R.id.tab_collect);
        View page = shown(home, MyFav2Fragment.class).getView();
        ListView selections = (ListView) page.findViewById(R.id.fav_list);
        GridView artists = (GridView) page.findViewById(R.id.artist_list);
        // Selection rows show the description text, so the row is matched on 101's description,
        // not its title.
        waitFor(() -> rowTexts(selections, R.id.text_content).equals(Collections.singletonList("Songs for a summer by the sea."))
                && artists.getAdapter().getCount() == 1);
        assertEquals("Lumen Harbor", ((TextView) artists.getAdapter().getView(0, null, artists)
                .findViewById(R.id.text)).getText().toString());

        clickRow(artists, 0);
        // These rows start activities by intent, so the test reads the next started intent from
        // Robolectric's shadow instead of waiting for a page.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SingerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("singer_id"));
        // Each getNextStartedActivity call takes one intent off the queue, so each click must be
        // followed by its own read.
        clickRow(selections, 0);
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(101, ((Selection) intent.getParcelableExtra("selection")).getBest_id());
    }
}
