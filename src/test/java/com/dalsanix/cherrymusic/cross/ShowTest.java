/*
 * Opens Sakura's picture post as Momo and checks the show screen: the pager's pages and their
 * text, the background song, a confirmed report reaching the backend, and a share stored as an
 * event. Helper methods turn the pager, read text from the page on screen, and search the stored
 * events for the share.
 */
package com.dalsanix.cherrymusic.cross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.CrossoverShowActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.Event;

import org.junit.Test;

/** A crossover's pages, its song, the report and the share. */
public class ShowTest extends CrossTestBase {

    @Test
    public void postOpensItsPagesTurnAndReportIsSent() {
        login(MOMO);
        ListView list = list(crossoverPage(0).getView());
        // All three posts must be listed before open() can look one up by title.
        assertTrue(AppHarness.until(() -> titles(list).size() == 3));
        Activity show = open(list, "#夏天的歌# 海边的傍晚");
        assertTrue(show instanceof CrossoverShowActivity);
        ViewPager pager = (ViewPager) show.findViewById(R.id.view_pager);
        assertTrue(AppHarness.until(() -> pager.getAdapter() != null));
        // the cover with the title, two pictures and the closing page
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("#夏天的歌# 海边的傍晚", text(pager, R.id.text));
        turn(pager, 1);
        assertEquals("渡轮出发了", text(pager, R.id.text));
        // Picture pages are numbered over the two pictures only, so pager item 1 reads 1 / 2.
        assertEquals("1 / 2", text(pager, R.id.index));
        turn(pager, 2);
        assertEquals("灯塔亮了", text(pager, R.id.text));
        turn(pager, 3);
        // The closing page shows the author's name.
        assertEquals("小樱", text(pager, R.id.author));
        // the background song
        assertEquals("3001", app().getMusicController().getCurrentSongID());

        currentPage(pager).findViewById(R.id.report).performClick();
        confirm();
        assertTrue(AppHarness.until(() -> !backend.reports().isEmpty()));
        // The report names the post by 10001 and 1451700000, followed by an empty last field.
        assertEquals("10001:1451700000:", backend.reports().get(0));
        assertTrue(AppHarness.until(() -> show.getString(R.string.crossover_report_success).equals(toast())));

        // sharing is counted as event 9 "6" with the post's uid and time
        show.findViewById(R.id.share).performClick();
        assertTrue(AppHarness.until(() -> shared("10001|1451700000")));
    }

    static boolean shared(String post) {
        for (Event event : DB.get().getAllEvent()) {
            // All three fields must match, so a share of another kind or another post does not
            // count.
            if (event.getEvent_id() == 9 && "6".equals(event.getP1()) && post.equals(event.getP2())) {
                return true;
            }
        }
        return false;
    }

    static void turn(ViewPager pager, int page) {
        // Switches pages without smooth scrolling, then runs the loop for 300 ms so the new page
        // is laid out before it is read.
        pager.setCurrentItem(page, false);
        AppHarness.run(300);
    }

    static String text(ViewPager pager, int id) {
        return ((TextView) currentPage(pager).findViewById(id)).getText().toString();
    }

    /** The page shown: the child laid out where the pager has scrolled to. */
    static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A child's left edge is its page offset, so the child whose left equals the pager's
            // scroll position is the page on screen; with no page margin, item 2 sits at two pager
            // widths.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // No child at the scroll position means the page has not been laid out where the pager now
        // stands.
        throw new AssertionError("no page at " + pager.getScrollX());
    }
}
