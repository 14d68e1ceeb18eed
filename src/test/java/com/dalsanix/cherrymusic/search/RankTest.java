/*
 * Tests the rankings tab of the discover page. openRankings opens tab 2 and waits until the song
 * list on the overview page has items. The song test checks the overview's top five, then opens
 * the full chart list of three groups. It expands the first chart from 3 to 7 songs and plays its
 * third song, 3009, with all seven in the play list. The artist test opens a singer from the
 * overview grid, goes back, then opens one from the second group of the full artist rankings.
 */
package com.dalsanix.cherrymusic.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.RankArtistListFragment;
import com.dalsanix.cherrymusic.activitys.RankListOptFragment;
import com.dalsanix.cherrymusic.activitys.RankSongListFragment;
import com.dalsanix.cherrymusic.activitys.SingerDetailFragment;
import com.dalsanix.cherrymusic.models.RankArtistItem;
import com.dalsanix.cherrymusic.models.RankSongItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rankings tab of the discover page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RankTest extends SearchTestBase {

    /**
     * Set by openRankings; each test calls it before using home.
     */
    private HomeActivity home;

    /** The discover page's ranking tab, once its lists have loaded. */
    private View openRankings() {
        // A fresh home screen for each test.
        home = home();
        // Index 2 of the discover pager is the rankings page.
        selectTab(home, home.findViewById(R.id.tab_layout), (ViewPager) home.findViewById(R.id.discover_view_pager), 2);
        View opt = await(home, RankListOptFragment.class).getView();
        awaitItems((ListView) opt.findViewById(R.id.song_list));
        return opt;
    }

    /**
     * Turns a group and child pair into the flat list position, then subtracts the first visible
     * position to get the drawn row. For example, with group 0 expanded and scrolled to the top,
     * child 2 is flat position 3 (group row 0, children 1 to 3), so row 3. The row exists only
     * while it is on screen.
     */
    private static View child(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static void clickGroup(ExpandableListView list, int group) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // The flat position is passed as the click position and the group index as the id.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
        // Lets the list lay out the expanded children before they are read.
        AppHarness.run(100);
    }

    @Test
    public void songRankingListsTheCatalogInRankOrderAndPlaysOne() {
        View opt = openRankings();
        // The overview lists the top five songs of the catalog in rank order.
        assertEquals(Arrays.asList("Harbor Lights", "夏日信笺", "南风", "Paper Satellites", "Small Hours"),
                names(((ListView) opt.findViewById(R.id.song_list)).getAdapter()));

        // The song title opens the full song charts.
        opt.findViewById(R.id.song_title).performClick();
        final ExpandableListView list = (ExpandableListView) await(home, RankSongListFragment.class)
                .getView().findViewById(android.R.id.list);
        // The charts load asynchronously; all three groups must be present before they are read.
        assertTrue(AppHarness.until(() -> list.getExpandableListAdapter().getGroupCount() == 3));
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> charts = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            charts.add(((RankSongItem) adapter.getGroup(i)).getTitle());
        }
        assertEquals(Arrays.asList("热歌榜", "新歌榜", "独立音乐榜"), charts);
        // a chart shows its first three songs until its title is tapped
        assertEquals(3, adapter.getChildrenCount(0));
        clickGroup(list, 0);
        List<String> hot = new ArrayList<String>();
        // The count is read again after the tap, so the loop covers all 7 songs now shown.
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            hot.add(((TextView) child(list, 0, i).findViewById(R.id.text_song_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Harbor Lights", "夏日信笺", "南风", "Paper Satellites", "Small Hours",
                "Tidal Clock", "晚风"), hot);

        // Child 2 of the hot chart is 南风, the song expected to play as 3009.
        child(list, 0, 2).performClick();
        awaitPlaying("3009");
        // Playing from a chart puts the whole chart of 7 songs in the play list.
        assertEquals(7, player().getPlayList().size());
    }

    @Test
    public void artistRankingsOpenTheSingerPage() {
        View opt = openRankings();
        GridView grid = (GridView) opt.findViewById(R.id.artist_list);
        // The grid shows the artist ranking in order, 林夏 first.
        assertEquals(Arrays.asList("林夏", "Lumen Harbor", "南风乐队", "Nova Reed", "Mika Sol"), names(grid.getAdapter()));
        clickRow(grid, 0);
        final TextView name = (TextView) await(home, SingerDetailFragment.class).getView().findViewById(R.id.text_name);
        assertTrue(AppHarness.until(() -> "林夏".contentEquals(name.getText())));
        // Back returns from the singer page to the rankings overview, where the artist title is
        // tapped next.
        home.onBackPressed();

        await(home, RankListOptFragment.class).getView().findViewById(R.id.artist_title).performClick();
        final ExpandableListView list = (ExpandableListView) await(home, RankArtistListFragment.class)
                .getView().findViewById(R.id.exp_list);
        // The artist charts load asynchronously; two groups are expected.
        assertTrue(AppHarness.until(() -> list.getExpandableListAdapter().getGroupCount() == 2));
        RankArtistItem newcomers = (RankArtistItem) list.getExpandableListAdapter().getGroup(1);
        assertEquals("新人榜", newcomers.getTitle());
        View row = child(list, 1, 0);
        assertEquals("Mika Sol", ((TextView) row.findViewById(R.id.rank_artist_name)).getText().toString());
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        // The item click uses the child's flat position (child 0 of group 1), so the list
        // dispatches it to the child click handler.
        list.performItemClick(row, flat, 0);
        final TextView name2 = (TextView) await(home, SingerDetailFragment.class).getView().findViewById(R.id.text_name);
        assertTrue(AppHarness.until(() -> "Mika Sol".contentEquals(name2.getText())));
    }
}
