/*
 * Robolectric tests of the singer page, started directly as SingerActivity with a "singer_id"
 * extra and the backend from SearchTestBase. They check the name, song list, album list and info
 * tabs, and that the favourite button needs a login and then toggles on the server and in the
 * local DB. openSinger returns only once the name text is filled, so later assertions see loaded
 * data.
 */
package com.dalsanix.cherrymusic.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.SingerActivity;
import com.dalsanix.cherrymusic.activitys.SingerAlbumListFragment;
import com.dalsanix.cherrymusic.activitys.SingerDetailFragment;
import com.dalsanix.cherrymusic.activitys.SingerInfoFragment;
import com.dalsanix.cherrymusic.activitys.SingerSongListFragment;
import com.dalsanix.cherrymusic.database.DB;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The singer page, as SingerActivity opens it (song menu, favourites, playing screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SingerTest extends SearchTestBase {

    /**
     * Waits for the detail fragment and then polls until its name is non-empty, which shows the
     * singer has loaded.
     */
    static SingerActivity openSinger(String singerId) {
        SingerActivity singer = (SingerActivity) AppHarness.start(
                new Intent(AppHarness.app(), SingerActivity.class).putExtra("singer_id", singerId));
        final TextView name = (TextView) await(singer, SingerDetailFragment.class).getView().findViewById(R.id.text_name);
        assertTrue(AppHarness.until(() -> name.getText().length() > 0));
        return singer;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void singerPageShowsSongsAlbumsAndInfo() {
        SingerActivity singer = openSinger("1002");
        View detail = await(singer, SingerDetailFragment.class).getView();
        assertEquals("林夏", text(detail, R.id.text_name));

        // The song tab is shown first, so its list is read without selecting a tab; the count
        // label must match the three rows.
        View songs = await(singer, SingerSongListFragment.class).getView();
        assertEquals(Arrays.asList("夏日信笺", "晚风", "雨后的城市"),
                rows(((UltimateRecyclerView) songs.findViewById(R.id.list)).mRecyclerView, R.id.text_song_name));
        assertEquals("3 songs", text(songs, R.id.text));

        ViewPager pager = (ViewPager) detail.findViewById(R.id.view_pager);
        // Page 1 of the pager is the albums tab and page 2 is the info tab; each fragment is
        // awaited only after selectTab has settled the pager.
        selectTab(singer, detail.findViewById(R.id.tab_layout), pager, 1);
        View albums = await(singer, SingerAlbumListFragment.class).getView();
        assertEquals(Collections.singletonList("夏日信笺"),
                rows(((UltimateRecyclerView) albums.findViewById(R.id.list)).mRecyclerView, R.id.text_name));
        // The count label text is compared exactly as the page formats it for one album.
        assertEquals("1 albums", text(albums, R.id.text));

        selectTab(singer, detail.findViewById(R.id.tab_layout), pager, 2);
        assertEquals("林夏，民谣歌手，用吉他和口琴记录夏天与城市。",
                text(await(singer, SingerInfoFragment.class).getView(), R.id.text_info));
    }

    @Test
    public void favouriteNeedsLoginThenFollowsTheServer() {
        SingerActivity singer = openSinger("1003");
        final View fav = singer.findViewById(R.id.btn_fav);
        // Without a session the click only shows the login_first toast. The 500 ms run gives a
        // request time to happen before the backend list is checked as empty.
        fav.performClick();
        assertEquals(singer.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        final String uid = backend.uid(PHONE);
        AppHarness.run(500);
        assertTrue(backend.favArtists(uid).isEmpty());

        login();
        fav.performClick();
        // After login the button's selected state follows the server reply. The backend then holds
        // exactly this singer and the local DB marks it.
        assertTrue(AppHarness.until(() -> fav.isSelected()));
        assertEquals(Collections.singletonList("1003"), backend.favArtists(uid));
        assertTrue(DB.get().isMyFavArtist("1003"));

        // A second click reverses both, so the button works as a toggle.
        fav.performClick();
        assertTrue(AppHarness.until(() -> !fav.isSelected()));
        assertTrue(backend.favArtists(uid).isEmpty());
        assertFalse(DB.get().isMyFavArtist("1003"));
    }
}
