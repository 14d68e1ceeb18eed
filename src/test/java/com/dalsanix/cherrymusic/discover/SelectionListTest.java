/*
 * Tests the discover tab's selection list against the stub backend. It covers the first page and
 * load-more paging, where each banner kind leads, the banner header not acting as a selection row,
 * and the empty and failed-load states with retry. Each test sets up or stops the backend before
 * openHome when it needs a particular answer. It then reaches SelectionFragment's list or banner
 * pager, acts on it, and waits through DiscoverTestBase's until helper.
 */
package com.dalsanix.cherrymusic.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.AlbumDetailFragment;
import com.dalsanix.cherrymusic.activitys.BestTopActivity;
import com.dalsanix.cherrymusic.activitys.BestTopHtmlActivity;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.SelectionDetailFragment;
import com.dalsanix.cherrymusic.activitys.SelectionFragment;
import com.dalsanix.cherrymusic.activitys.SingerDetailFragment;
import com.dalsanix.cherrymusic.models.Selection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The selection page of the discover tab, its paging, its banners and its empty and error states. */
@RunWith(RobolectricTestRunner.class)
public class SelectionListTest extends DiscoverTestBase {

    @Test
    public void selectionsLoadAndLoadMoreAtTheEnd() throws Exception {
        // Twenty-five selections fill one page of 20 and leave five for the second page.
        backend.listSelections(25);
        HomeActivity home = openHome();
        final ListView list = (ListView) selections(home).getView().findViewById(android.R.id.list);
        // the banner header, a page of 20 and the load-more footer
        assertEquals(22, list.getCount());
        assertEquals("海边的夏天", ((Selection) list.getItemAtPosition(1)).getTitle());

        // Scrolling to the footer triggers the next page request, and the loop stops once the
        // count grows past the first page.
        scrollUntil(list, () -> list.getCount() > 22);
        // the last five: copies 1017 to 1021
        assertEquals(27, list.getCount());
        // With the header at 0 and the footer at 26, position 25 holds the 25th selection, the
        // last copy.
        assertEquals(1021, ((Selection) list.getItemAtPosition(25)).getBest_id());
    }

    @Test
    public void bannerOfEachKindOpensItsPage() {
        HomeActivity home = openHome();
        ViewPager pager = (ViewPager) selections(home).getView().findViewById(R.id.view_pager);
        // The stub serves five banners, one for each case tapped below.
        assertEquals(5, pager.getAdapter().getCount());

        // 0: a web page
        banner(pager, 0).performClick();
        BestTopHtmlActivity web = next(BestTopHtmlActivity.class);
        assertEquals("http://www.musicsvc.example/ad/1.html", web.getIntent().getStringExtra("url"));
        // 1: a content page, asked for by its param
        banner(pager, 1).performClick();
        assertEquals("2", next(BestTopActivity.class).getIntent().getStringExtra("param"));
        // 2, 3, 4: a selection, a singer and an album, over the discover page
        banner(pager, 2).performClick();
        until("selection", () -> find(home, SelectionDetailFragment.class) != null);
        assertEquals("深夜独处", find(home, SelectionDetailFragment.class).getArguments()
                .<Selection>getParcelable("selection").getTitle());
        // Going back pops the detail fragment, so the next banner tap starts from the discover
        // page.
        home.onBackPressed();
        banner(pager, 3).performClick();
        until("singer", () -> find(home, SingerDetailFragment.class) != null);
        home.onBackPressed();
        banner(pager, 4).performClick();
        until("album", () -> find(home, AlbumDetailFragment.class) != null);
    }

    @Test
    public void tapOnTheBannerRowOpensNoSelection() {
        HomeActivity home = openHome();
        ListView list = (ListView) selections(home).getView().findViewById(android.R.id.list);
        // row 0 is the banner header, which holds no selection
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Half a second is run so that any page the click could open would exist before the null
        // check.
        AppHarness.run(500);
        assertNull(find(home, SelectionDetailFragment.class));
    }

    @Test
    public void emptyListAnswerShowsTheEmptyState() throws Exception {
        backend.listSelections(0);
        HomeActivity home = openHome();
        // In this fragment the empty view is a Button that shows either the empty text or the
        // error text.
        final Button empty = (Button) find(home, SelectionFragment.class).getView().findViewById(android.R.id.empty);
        until("empty", () -> home.getString(R.string.selection_list_empty).equals(empty.getText().toString()));
        // An empty answer offers no retry, unlike the error state tested below.
        assertFalse(empty.hasOnClickListeners());
    }

    @Test
    public void unreachableServerShowsTheErrorAndATapRetries() throws Exception {
        // Stopping the backend before the home screen opens makes the first list load fail.
        backend.stop();
        HomeActivity home = openHome();
        View page = find(home, SelectionFragment.class).getView();
        final ListView list = (ListView) page.findViewById(android.R.id.list);
        final Button empty = (Button) page.findViewById(android.R.id.empty);
        // The expected text is the http_fail message filled with code -1 and the request_fail
        // text.
        String error = home.getString(R.string.http_fail, -1, home.getString(R.string.request_fail));
        until("error", () -> error.equals(empty.getText().toString()));

        // A new backend is started before the tap, so the retry reaches a running server.
        backend = AppHarness.startBackend();
        empty.performClick();
        // the banner header, the four selections and the footer
        until("loaded", () -> list.getAdapter() != null && list.getCount() == 6);
    }
}
