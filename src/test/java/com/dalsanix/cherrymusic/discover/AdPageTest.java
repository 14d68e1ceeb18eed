/*
 * Opens the pages behind home-screen banners and drives them as a user would. Banner 1 opens a
 * content page whose song strip picks the song to play, and a content page for an ad with no songs
 * is started directly. Banner 0 opens a web page; the test calls the methods its script would call
 * on the CherryMusic bridge and follows them into share events, a selection's songs, the playing
 * screen and a related selection.
 */
package com.dalsanix.cherrymusic.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.BestTopActivity;
import com.dalsanix.cherrymusic.activitys.BestTopHtmlActivity;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.NowPlayingActivity;
import com.dalsanix.cherrymusic.activitys.SelectionDetailActivity;
import com.dalsanix.cherrymusic.activitys.SelectionDetailFragment;
import com.dalsanix.cherrymusic.js.JavaScriptObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pages that banners open: a content page, and a web page with the app's JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class AdPageTest extends DiscoverTestBase {

    private ViewPager banners() {
        HomeActivity home = openHome();
        // Each call restarts the app from its launcher to the home screen and waits for the
        // selection page to load before taking its banner pager.
        return (ViewPager) selections(home).getView().findViewById(R.id.view_pager);
    }

    @Test
    public void contentPagePlaysTheSongPicked() {
        // banner() pages to item 1 first, so the view clicked is the one on screen.
        banner(banners(), 1).performClick();
        BestTopActivity page = next(BestTopActivity.class);
        until("content", () -> text(page, R.id.text_title).length() > 0);
        assertEquals("夏天来了", text(page, R.id.text_title));
        assertEquals("Harbor Lights", text(page, R.id.text_song_name));

        // the song strip: song, spacer, song...; the second song is child 2
        ((ViewGroup) page.findViewById(R.id.layout)).getChildAt(2).findViewById(R.id.image).performClick();
        // Picking a song in the strip changes the shown name from the first song to the one
        // picked.
        assertEquals("夏日信笺", text(page, R.id.text_song_name));
        page.findViewById(R.id.btn_play).performClick();
        untilPlaying("3004");
        // The playlist that play starts holds four songs.
        assertEquals(4, player().getPlayList().size());
    }

    @Test
    public void contentPageWithoutSongsShowsItsText() {
        // ad 1 has no songs
        BestTopActivity page = (BestTopActivity) AppHarness.start(new Intent(app(), BestTopActivity.class)
                .putExtra("param", "1").putExtra("ad_id", 1));
        // Started directly with param "1" and ad_id 1 rather than from a banner.
        until("content", () -> text(page, R.id.text_title).length() > 0);
        assertEquals("Cherry Music", text(page, R.id.text_title));
        AppHarness.run(500);
        // Even after another half second, the song strip stays empty, and the page stays open
        // showing its title.
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.layout)).getChildCount());
        assertFalse(page.isFinishing());
    }

    @Test
    public void webPageReachesTheAppThroughItsBridge() {
        banner(banners(), 0).performClick();
        BestTopHtmlActivity activity = next(BestTopHtmlActivity.class);
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        // The banner loads its address into the web view; the bridge object is then taken from the
        // shadow under the name the page's script uses.
        assertEquals("http://www.musicsvc.example/ad/1.html", shadowOf(web).getLastLoadedUrl());
        // what the page's script calls on window.CherryMusic
        JavaScriptObject page = (JavaScriptObject) shadowOf(web).getJavascriptInterface("CherryMusic");

        // The share arguments arrive URL-encoded, as a page script would pass them.
        page.requestShare("Cherry Music", "A page about Cherry Music.", "%2Fimg%2Fp1.png",
                "http%3A%2F%2Fwww.musicsvc.example%2Fad%2F1.html");
        // The app answers the page by loading a javascript: URL that calls the page's callback
        // with the method name and 1.
        until("share answer", () -> "javascript:window.chrrs.callback(\"requestShare\",1);"
                .equals(shadowOf(web).getLastLoadedUrl()));
        // The share is also stored as event 9 with kind 2 and id 1.
        until("share event", () -> shareEvents().contains("2:1"));

        // Opening selection 104 from the page shows its detail fragment inside this activity, and
        // the fragment lists four songs.
        page.selectionClicked(104, "民谣小站", "吉他、口琴和一点点风。", "/img/p4.png", 410);
        until("selection", () -> find(activity, SelectionDetailFragment.class) != null);
        ListView songs = (ListView) find(activity, SelectionDetailFragment.class).getView().findViewById(R.id.list);
        until("songs", () -> songs.getCount() == 4);

        // Playing song 3007 from the page starts it in the player and opens the playing screen.
        page.playSong("3007", "Paper Satellites", "1003", "Nova Reed", "/cover/2003.png", 1);
        untilPlaying("3007");
        // the playing screen opens; its related selections open SelectionDetailActivity
        NowPlayingActivity playing = next(NowPlayingActivity.class);
        playing.findViewById(R.id.btn_extra).performClick();
        // the first list of the extras page: the selections holding the song (101 and 103)
        until("related", () -> playing.findViewById(android.R.id.list) != null);
        ListView related = (ListView) playing.findViewById(android.R.id.list);
        assertEquals(2, related.getCount());
        // Opens the first related selection; its own screen then lists five songs.
        related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
        SelectionDetailActivity selection = next(SelectionDetailActivity.class);
        ListView selectionSongs = (ListView) selection.findViewById(R.id.list);
        until("selection songs", () -> selectionSongs.getCount() == 5);
    }
}
