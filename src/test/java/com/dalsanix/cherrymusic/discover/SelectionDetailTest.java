/*
 * Drives a selection's own page from the discover tab. openSelection clicks a row of the selection
 * list, waits for SelectionDetailFragment to appear and then for its song list to reach the
 * expected count, and returns the page for the test to tap. The first test checks that favouriting
 * before login only shows a toast and records nothing, then logs in, plays all and favourites. The
 * second reaches SelectionActivity through a push, downloads after the confirm dialog and shares.
 * Both rely on DiscoverTestBase's backend, player and waiting helpers.
 */
package com.dalsanix.cherrymusic.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Toolbar;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.SelectionActivity;
import com.dalsanix.cherrymusic.activitys.SelectionDetailFragment;
import com.dalsanix.cherrymusic.database.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** A selection's own page: play all, favourite, download and share. */
@RunWith(RobolectricTestRunner.class)
public class SelectionDetailTest extends DiscoverTestBase {

    /** Opens the selection at the given row of the selection page and waits for its songs. */
    private static View openSelection(HomeActivity home, int row, int songs) {
        ListView list = (ListView) selections(home).getView().findViewById(android.R.id.list);
        // The banner header rows come before the selections, so the row index is shifted by the
        // header count; row 1 lands on the second selection.
        int position = list.getHeaderViewsCount() + row;
        // The row view is built from the adapter rather than taken from the list's children, so
        // the click does not depend on the row having been laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        until("selection page", () -> find(home, SelectionDetailFragment.class) != null);
        View page = find(home, SelectionDetailFragment.class).getView();
        ListView songList = (ListView) page.findViewById(R.id.list);
        // The songs load after the fragment appears, so the count is waited on; without this wait
        // a caller could tap play on an empty list.
        until("songs", () -> songList.getCount() == songs);
        return page;
    }

    @Test
    public void selectionOpensPlaysAllAndIsFavouritedOnceLoggedIn() {
        HomeActivity home = openHome();
        String uid = backend.uid("13800000001");
        // 深夜独处: 3011, 3005, 3008, 3012
        View page = openSelection(home, 1, 4);
        page.findViewById(R.id.btn_fav).performClick();
        assertEquals(home.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), backend.favBests(uid));

        // The page is left before logging in, so the selection is opened again under the logged-in
        // state.
        home.onBackPressed();
        login(home);
        View again = openSelection(home, 1, 4);
        again.findViewById(R.id.btn_play).performClick();
        untilPlaying("3011");
        // 102 is the selection at row 1, the same id the favourite below records.
        assertTrue(player().isCurrentSelectionPlaying(102));

        View fav = again.findViewById(R.id.btn_fav);
        fav.performClick();
        // The button turns selected only after the favourite request returns, so the backend and
        // local DB checks come after this wait.
        until("favourite", () -> fav.isSelected());
        assertEquals(Arrays.asList(102), backend.favBests(uid));
        assertTrue(DB.get().isMyFav("102"));
    }

    @Test
    public void pushedSelectionDownloadsItsCopyrightOneSongsAndShares() {
        push("3;101;海边的夏天;Songs for a summer by the sea.;/img/p1.png;1520");
        SelectionActivity activity = next(SelectionActivity.class);
        ListView songs = (ListView) activity.findViewById(R.id.list);
        until("songs", () -> songs.getCount() == 5);

        activity.findViewById(R.id.btn_download).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 3003 has copyright 3 and stays out
        until("downloads", () -> DB.get().getDownloadState("3001") == 1 && DB.get().getDownloadState("3002") == 1
                && DB.get().getDownloadState("3004") == 1 && DB.get().getDownloadState("3007") == 1);
        // The four other songs reach state 1 while 3003 stays at -1, showing that it was never
        // queued.
        assertEquals(-1, DB.get().getDownloadState("3003"));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        // The share reaches the backend asynchronously, so the recorded events are polled for the
        // entry naming selection 101.
        until("share event", () -> shareEvents().contains("1:101"));
    }
}
