package com.dalsanix.cherrymusic.mine;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.DownloadActivity;
import com.dalsanix.cherrymusic.activitys.SongFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import server.Backend;

/**
 * The song menu offers adding and downloading by copyright; a download goes
 * through /geturl into StorageUtil's folder and shows on the downloads page; the queue retries.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends MineTestBase {

    /** Selection 102 holds 3011 (copyright 1), 3005 (1), 3008 (3) and 3012 (0). */
    private static final int SELECTION_102 = 1;

    @Test
    public void copyrightOneSongDownloadsToAFileAndCopyrightZeroOffersNoDownload() throws Exception {
        ListView songs = openSelection(SELECTION_102);
        Activity menu = songMenu(songs, 3);
        assertEquals(View.GONE, menu.findViewById(R.id.layout_download).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.layout_add_play).getVisibility());
        menu.findViewById(R.id.btn_cancel).performClick();

        menu = songMenu(songs, 0);
        menu.findViewById(R.id.layout_add_play).performClick();
        assertEquals(home.getString(R.string.add_to_playlist_success), ShadowToast.getTextOfLatestToast());
        // Adding appends to the controller's play list, so its last entry must be 3011.
        assertEquals("3011", last(((CherryMusicApp) AppHarness.app()).getMusicController().getPlayList()).getMusic_id());
        AppHarness.run(400);

        menu = songMenu(songs, 0);
        menu.findViewById(R.id.layout_download).performClick();
        assertEquals(home.getString(R.string.add_to_download), ShadowToast.getTextOfLatestToast());
        // The file is saved as 3011.mp3 although the CDN holds a .wav, and the byte comparison
        // shows it is the CDN copy unchanged.
        File file = new File(Environment.getExternalStorageDirectory(), "CherryMusic/music/3011.mp3");
        waitFor(file::exists);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/cdn/music/3011.wav").toPath()),
                Files.readAllBytes(file.toPath()));

        tab(R.id.tab_download);
        ListView downloads = pageList(SongFragment.class);
        // The downloads page lists finished songs, so this single row shows that the download
        // completed.
        waitFor(() -> rowTexts(downloads, R.id.text_song_name).equals(Collections.singletonList("Small Hours")));
        // the list's header opens the queue, which the finished song has left
        AppHarness.run(200);
        // The queue entry sits in the list's first child, which is its header.
        downloads.getChildAt(0).findViewById(R.id.download_queue).performClick();
        ListView queue = (ListView) AppHarness.next().findViewById(android.R.id.list);
        // The queue's CursorAdapter gets its cursor asynchronously; counting before it is set
        // would read zero for the wrong reason.
        waitFor(() -> ((CursorAdapter) queue.getAdapter()).getCursor() != null);
        assertEquals(0, queue.getAdapter().getCount());
    }

    @Test
    public void failedDownloadWaitsInTheQueueAndRetriesFromThere() {
        Activity menu = songMenu(openSelection(SELECTION_102), 1);
        // The backend stops after the menu is open but before the tap, so only the download's
        // /geturl call fails.
        backend.stop();
        menu.findViewById(R.id.layout_download).performClick();
        AppHarness.run(400);

        tab(R.id.tab_download);
        // The list is fetched now so that the last wait can check it once the queue closes.
        ListView downloads = pageList(SongFragment.class);
        // with no finished download the page shows its empty button, which opens the queue
        shown(home, SongFragment.class).getView().findViewById(android.R.id.empty).performClick();
        Activity queue = AppHarness.next();
        assertEquals(DownloadActivity.class, queue.getClass());
        ListView rows = (ListView) queue.findViewById(android.R.id.list);
        // /geturl can't be reached: the song waits with the failure mark
        waitFor(() -> rows.getAdapter().getCount() == 1
                && row(rows, 0).findViewById(R.id.image_download_fail).getVisibility() == View.VISIBLE);
        assertEquals("晚风", rowTexts(rows, R.id.text_song).get(0));

        // restartBackend turns startBackend's IOException into an AssertionError, so this test
        // needs no throws clause.
        backend = restartBackend();
        // Tapping the failed row retries its download.
        clickRow(rows, 0);
        File file = new File(Environment.getExternalStorageDirectory(), "CherryMusic/music/3005.mp3");
        // A successful retry both writes the file and removes the row from the queue.
        waitFor(() -> file.exists() && rows.getAdapter().getCount() == 0);
        queue.finish();
        waitFor(() -> rowTexts(downloads, R.id.text_song_name).contains("晚风"));
    }

    private static Backend restartBackend() {
        try {
            return AppHarness.startBackend();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fails on an empty list; it is only called on the play list right after a song was added.
     */
    private static <T> T last(java.util.List<T> list) {
        return list.get(list.size() - 1);
    }
}
