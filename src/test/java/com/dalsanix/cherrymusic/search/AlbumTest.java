package com.dalsanix.cherrymusic.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.AlbumDetailFragment;
import com.dalsanix.cherrymusic.activitys.AlbumSongListFragment;
import com.dalsanix.cherrymusic.activitys.SingerActivity;
import com.dalsanix.cherrymusic.activitys.SingerAlbumListFragment;
import com.dalsanix.cherrymusic.activitys.SingerDetailFragment;
import com.dalsanix.cherrymusic.activitys.SingerInfoFragment;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The album page, opened from the singer page's albums. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AlbumTest extends SearchTestBase {

    @Test
    public void albumPageListsItsSongsAndPlaysThoseWithCopyright() {
        SingerActivity singer = SingerTest.openSinger("1002");
        View detail = await(singer, SingerDetailFragment.class).getView();
        // Tab index 1 of the singer page's pager is the album list.
        selectTab(singer, detail.findViewById(R.id.tab_layout), (ViewPager) detail.findViewById(R.id.view_pager), 1);
        ListView albums = ((UltimateRecyclerView) await(singer, SingerAlbumListFragment.class).getView()
                .findViewById(R.id.list)).mRecyclerView;
        rows(albums, R.id.text_name);
        // The first row must exist here, so the albums have to be loaded before the click.
        albums.getChildAt(0).performClick();

        View album = await(singer, AlbumDetailFragment.class).getView();
        View songs = await(singer, AlbumSongListFragment.class).getView();
        ListView list = ((UltimateRecyclerView) songs.findViewById(R.id.list)).mRecyclerView;
        assertEquals(Arrays.asList("夏日信笺", "晚风", "雨后的城市"), rows(list, R.id.text_song_name));
        assertEquals("3 songs", SingerTest.text(songs, R.id.text));

        // Row 1 is 晚风; playing it builds a play list from the album.
        list.getChildAt(1).performClick();
        awaitPlaying("3005");
        // the song without copyright is left out of the play list, and is refused on its own
        assertEquals(2, player().getPlayList().size());
        list.getChildAt(2).performClick();
        // Half a second lets the refusal's toast be shown before it is read.
        AppHarness.run(500);
        assertEquals(singer.getString(R.string.has_not_copyright), ShadowToast.getTextOfLatestToast());

        // The album page's tab 1 holds the info fragment.
        selectTab(singer, album.findViewById(R.id.tab_layout), (ViewPager) album.findViewById(R.id.view_pager), 1);
        assertEquals("林夏的第一张专辑，写给夏天的十封信。",
                SingerTest.text(await(singer, SingerInfoFragment.class).getView(), R.id.text_info));
    }
}
