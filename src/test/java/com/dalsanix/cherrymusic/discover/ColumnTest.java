/*
 * Checks the independent-musician column page from two ways in: the home screen's first column
 * button and a clicked push message. The page fills its text from the column it loads and lists
 * past issues below it. Picking a past issue reloads the page in place, and play starts that
 * issue's song.
 */
package com.dalsanix.cherrymusic.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.IndepMusicianActivity;
import com.dalsanix.cherrymusic.activitys.IndepMusicianPastFragment;
import com.dalsanix.cherrymusic.models.BestColumn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The independent-musician columns and their past issues. */
@RunWith(RobolectricTestRunner.class)
public class ColumnTest extends DiscoverTestBase {

    private static ListView pastIssues(IndepMusicianActivity activity) {
        // The past issues sit in a fragment inside the column activity, and its list uses the
        // platform's list id.
        return (ListView) find(activity, IndepMusicianPastFragment.class).getView().findViewById(android.R.id.list);
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's item is a BestColumn, so ids gives the past issues' ids in list order.
            ids.add(((BestColumn) list.getItemAtPosition(i)).getId());
        }
        return ids;
    }

    @Test
    public void columnPageAndItsPastIssuesLoadAndPlay() {
        HomeActivity home = openHome();
        selections(home).getView().findViewById(R.id.btn_column1).performClick();
        IndepMusicianActivity column = next(IndepMusicianActivity.class);
        until("column", () -> text(column, R.id.text_name).length() > 0);
        assertEquals("Mika Sol", text(column, R.id.text_name));
        assertEquals("Issue 1", text(column, R.id.text_number));
        assertEquals("Small Hours", text(column, R.id.text_song_name));

        ListView past = pastIssues(column);
        // The past issues are listed with 201 first and 202 second.
        assertEquals(Arrays.asList(201, 202), ids(past));
        // Clicking row 1, id 202, switches the page to that issue without leaving the activity.
        past.performItemClick(past.getAdapter().getView(1, null, past), 1, 1);
        until("past issue", () -> "Nova Reed".equals(text(column, R.id.text_name)));
        assertEquals("Issue 2", text(column, R.id.text_number));
        assertEquals("本期独立音乐人：Nova Reed。", text(column, R.id.text_musician_intro));

        column.findViewById(R.id.btn_play).performClick();
        untilPlaying("3007");
    }

    @Test
    public void pushedColumnAsksForItsPastIssuesByTypeAndAnIncompleteOneCloses() {
        // The push content has three fields separated by semicolons, and the middle one, 203 here,
        // is the column id.
        push("2;203;right");
        IndepMusicianActivity column = next(IndepMusicianActivity.class);
        until("column", () -> "南风乐队".equals(text(column, R.id.text_name)));
        ListView past = pastIssues(column);
        until("past issues", () -> past.getCount() == 2);
        // A pushed column gets its past issues as well: 203, then 204.
        assertEquals(Arrays.asList(203, 204), ids(past));

        // no column id and no list: nothing to show
        push("2;;right");
        IndepMusicianActivity empty = next(IndepMusicianActivity.class);
        // With the middle field empty, the page finishes at once.
        assertTrue(empty.isFinishing());
    }
}
