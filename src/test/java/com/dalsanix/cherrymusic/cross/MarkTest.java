/*
 * Runs Sakura's marks on crossovers end to end: a zan from the hot list, a favourite from the show
 * screen, and deletes from her own list. Each mark is checked on screen and also in local storage
 * or on the backend. The second test saves one picture draft and one video draft before her list
 * loads, so her two posts and the two drafts make four rows, and then only the video draft is
 * deleted.
 */
package com.dalsanix.cherrymusic.cross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.CrossoverContent;
import com.dalsanix.cherrymusic.models.CrossoverVideo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** Zan, favourite and delete from the lists and the crossover screen. */
public class MarkTest extends CrossTestBase {

    @Test
    public void zanFavouriteAndDeleteChangeListsAndDatabase() {
        login(SAKURA);
        ListView hot = list(crossoverPage(0).getView());
        // The hot page loads asynchronously, so rows are read only after all three posts are
        // shown; the indexes taken from titles(hot) rely on that.
        assertTrue(AppHarness.until(() -> titles(hot).size() == 3));
        // zan Momo's post
        int momos = titles(hot).indexOf("#深夜电台# 两点钟的雨");
        row(hot, momos).findViewById(R.id.image_good).performClick();
        // Waits for the stored zan mark on Momo's post, named by the pair 10002 and 1451800000,
        // before the row is checked: its count reads 1 and its icon is selected.
        assertTrue(AppHarness.until(() -> DB.get().isMyZanCrossover("10002", 1451800000)));
        assertEquals(1, crossover(hot, momos).getZanCount());
        assertTrue(row(hot, momos).findViewById(R.id.image_good).isSelected());

        // favourite it on its screen; it shows in the favourites
        Activity show = open(hot, "#深夜电台# 两点钟的雨");
        // The like button gets its listener only once the screen has loaded the post, so a click
        // before that would do nothing.
        assertTrue(AppHarness.until(() -> show.findViewById(R.id.like).hasOnClickListeners()));
        show.findViewById(R.id.like).performClick();
        assertTrue(AppHarness.until(() -> DB.get().isMyFavCrossover("10002", 1451800000)));
        assertTrue(show.findViewById(R.id.like).isSelected());
        show.onBackPressed();
        ListView favs = list(crossoverPage(2).getView());
        assertTrue(AppHarness.until(() -> favs.getAdapter() != null && favs.getAdapter().getCount() > 0));
        assertEquals("#深夜电台# 两点钟的雨", ((TextView) row(favs, 0).findViewById(R.id.text_title)).getText().toString());
        assertEquals(1, DB.get().getCrossoverUsers("10002", 1451800000).size());

        // delete one of mine
        ListView mine = list(crossoverPage(1).getView());
        assertTrue(AppHarness.until(() -> titles(mine).size() == 2));
        row(mine, titles(mine).indexOf("一起去兜风")).findViewById(R.id.btn_delete).performClick();
        // Delete asks for confirmation, and only after confirm() does the row leave the list and
        // the backend keep just the other post.
        confirm();
        assertTrue(AppHarness.until(() -> titles(mine).size() == 1));
        assertEquals(Arrays.asList("#夏天的歌# 海边的傍晚"), backend.postTitles("10001"));

        // the hot list still shows it; opening it says it is gone
        Activity gone = open(hot, "一起去兜风");
        // The hot list was loaded before the delete, so it still holds the row; opening that post
        // finishes the screen and shows the deleted notice.
        assertTrue(AppHarness.until(gone::isFinishing));
        assertEquals(gone.getString(R.string.crossover_has_deleted), toast());
    }

    @Test
    public void deletingVideoDraftLeavesOtherDrafts() {
        login(SAKURA);
        ArrayList<CrossoverContent> pictures = new ArrayList<>();
        pictures.add(new CrossoverContent(0, null, null, "图片草稿"));
        DB.get().saveCrossoverCache(null, pictures);
        CrossoverVideo video = new CrossoverVideo();
        video.setTitle("视频草稿");
        DB.get().saveCrossoverVideoCache(video);
        ListView mine = list(crossoverPage(1).getView());
        // Four rows: the two drafts and Sakura's two posts, in the order checked below once the
        // video draft is gone.
        assertTrue(AppHarness.until(() -> titles(mine).size() == 4));
        row(mine, titles(mine).indexOf("视频草稿")).findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals(Arrays.asList("图片草稿", "一起去兜风", "#夏天的歌# 海边的傍晚"), titles(mine));
        // Deleting the video draft empties the video cache but leaves the picture draft first in
        // the draft list.
        assertTrue(DB.get().queryCrossoverVideoCache().isEmpty());
        assertEquals("图片草稿", DB.get().getCacheCOList(app()).get(0).getTitle());
    }
}
