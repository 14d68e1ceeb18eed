/*
 * Browses the crossover lists with no user logged in, starting from the home screen CrossTestBase
 * reaches. It covers the hot list with its topic header, the more screen's newest page, and a
 * list's error and reload. Lists fill asynchronously from the backend, so every check first waits
 * with AppHarness.until for the expected row count.
 */
package com.dalsanix.cherrymusic.cross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.COMoreActivity;
import com.dalsanix.cherrymusic.activitys.CrossoverTopicActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Crossover lists. */
public class BrowseTest extends CrossTestBase {

    @Test
    public void hotListLoadsAndTopicOpensItsList() {
        ListView list = list(crossoverPage(0).getView());
        assertTrue(AppHarness.until(() -> titles(list).size() == 3));
        // the most zans first; the first page brings the topics as a header
        assertEquals(Arrays.asList("一起去兜风", "#夏天的歌# 海边的傍晚", "#深夜电台# 两点钟的雨"), titles(list));
        // The topic pager is the hot list's only header, so row and crossover offsets skip one
        // position here.
        assertEquals(1, list.getHeaderViewsCount());
        ViewPager topics = (ViewPager) list.findViewById(R.id.view_pager);
        // Clicking the first topic's image opens that topic's screen, whose list holds just the
        // one crossover tagged with it.
        topics.getChildAt(0).findViewById(R.id.image).performClick();
        Activity topic = AppHarness.next();
        assertTrue(topic instanceof CrossoverTopicActivity);
        assertEquals("#summer#", ((TextView) topic.findViewById(R.id.text_title)).getText().toString());
        ListView topicList = list(topic.getWindow().getDecorView());
        assertTrue(AppHarness.until(() -> titles(topicList).size() == 1));
        assertEquals("#夏天的歌# 海边的傍晚", titles(topicList).get(0));
    }

    @Test
    public void moreShowsHotAndNewAndZanNeedsLogin() {
        ListView hot = list(crossoverPage(0).getView());
        assertTrue(AppHarness.until(() -> titles(hot).size() == 3));
        // Zanning while logged out only toasts login_first; no dialog appears.
        row(hot, 0).findViewById(R.id.image_good).performClick();
        assertEquals(home.getString(R.string.login_first), toast());
        assertTrue(ShadowDialog.getLatestDialog() == null);

        home.findViewById(R.id.btn_more).performClick();
        Activity more = AppHarness.next();
        assertTrue(more instanceof COMoreActivity);
        ViewPager pages = (ViewPager) more.findViewById(R.id.view_pager);
        pages.setCurrentItem(1, false);
        AppHarness.run(100);
        // FragmentPagerAdapter tags its fragments as android:switcher, pager id, position, so the
        // tag for position 1 finds the newest page.
        Fragment newest = ((FragmentActivity) more).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        ListView list = list(newest.getView());
        assertTrue(AppHarness.until(() -> titles(list).size() == 3));
        // the newest first
        assertEquals(Arrays.asList("一起去兜风", "#深夜电台# 两点钟的雨", "#夏天的歌# 海边的傍晚"), titles(list));
    }

    @Test
    public void unreachableServerShowsTheErrorAndATapOnItLoadsAgain() throws Exception {
        // With the backend stopped the request fails, and the empty view, a button, shows
        // http_fail formatted with code -1 and the request_fail text.
        backend.stop();
        View page = crossoverPage(0).getView();
        ListView list = list(page);
        Button empty = (Button) page.findViewById(android.R.id.empty);
        String error = home.getString(R.string.http_fail, -1, home.getString(R.string.request_fail));
        assertTrue(AppHarness.until(() -> error.equals(empty.getText().toString())));

        // A restarted backend and a tap on the error button load the list again.
        backend = AppHarness.startBackend();
        empty.performClick();
        assertTrue(AppHarness.until(() -> titles(list).size() == 3));
    }
}
