/*
 * Tests the phone-songs side against files written into Robolectric's external storage. putSong
 * writes a small file and registers its title, artist and duration with
 * ShadowMediaMetadataRetriever, so the scan reads those values instead of decoding audio. Scans
 * start from the scan screen reached through the phone page's empty button and run when
 * runServices drives MusicScanService, after which the phone list reloads. The tests cover the
 * duration filter and folder list, skipping a ticked folder on the next scan, deleting a song from
 * the song menu and the long-press menu, an upper-case extension, and SingerSongActivity listing
 * one artist's phone songs.
 */
package com.dalsanix.cherrymusic.mine;

import static com.dalsanix.cherrymusic.AppHarness.runServices;
import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.MusicScanActivity;
import com.dalsanix.cherrymusic.activitys.SingerSongActivity;
import com.dalsanix.cherrymusic.activitys.SongFragment;
import com.dalsanix.cherrymusic.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * The phone-songs page, the scan screen, MusicScanService, the folder filter, deleting a
 * local song from the song menu, and SingerSongActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest extends MineTestBase {

    @Test
    public void scanListsTwoSongsAndTheDurationFilterDropsTheShortOne() throws IOException {
        // The three songs last 200 s, 90 s and 30 s; with the check box ticked the count is 2, so
        // only the 30 s song is dropped.
        putSong("Music", "a.mp3", "Alpha", "Ann", 200000);
        putSong("Music", "b.aac", "Beta", "Bob", 90000);
        putSong("Music", "c.mp3", "Cue", "Ann", 30000);
        Activity scan = openScanScreen();
        scan.findViewById(R.id.check_box).performClick();
        scan.findViewById(R.id.scan_btn).performClick();
        // The scan button starts MusicScanService, which Robolectric does not run by itself, so
        // runServices drives it.
        runServices();
        waitFor(() -> ((TextView) scan.findViewById(R.id.file_count)).getText().toString()
                .equals(scan.getString(R.string.music_scan_file_count, 2)));
        scan.findViewById(R.id.filter_btn).performClick();
        Activity folders = AppHarness.next();
        // Only the folder that held scanned songs is listed, by its absolute path.
        assertEquals(Collections.singletonList(dir("Music").getAbsolutePath()),
                rowTexts((ListView) folders.findViewById(R.id.list), R.id.path));
        folders.finish();
        scan.finish();

        ListView phone = pageList(SongFragment.class);
        // Both the .mp3 and the .aac file are listed, in the order Alpha, Beta.
        waitFor(() -> rowTexts(phone, R.id.text_song_name).equals(Arrays.asList("Alpha", "Beta")));

        // a singer's phone songs, as the missing singer list would open them
        Activity singer = AppHarness.start(new Intent(home, SingerSongActivity.class)
                .putExtra("type", SongFragment.TYPE_PHONE).putExtra("singer_id", "Ann").putExtra("singer_name", "Ann"));
        ListView annSongs = (ListView) singer.findViewById(android.R.id.list);
        waitFor(() -> rowTexts(annSongs, R.id.text_song_name).equals(Collections.singletonList("Alpha")));
        // The singer button is hidden for phone songs.
        assertEquals(View.GONE, singer.findViewById(R.id.btn_singer).getVisibility());
    }

    @Test
    public void folderTickedInTheFilterIsSkippedByTheNextScan() throws IOException {
        putSong("Music", "a.mp3", "Alpha", "Ann", 200000);
        putSong("Podcasts", "p.mp3", "Pod", "Pat", 600000);
        Activity scan = openScanScreen();
        scan(scan);
        ListView phone = pageList(SongFragment.class);
        waitFor(() -> rowTexts(phone, R.id.text_song_name).equals(Arrays.asList("Alpha", "Pod")));

        scan.findViewById(R.id.filter_btn).performClick();
        Activity folders = AppHarness.next();
        ListView rows = (ListView) folders.findViewById(R.id.list);
        // The folder's row is found by its path, so the test does not depend on the list's order.
        int podcasts = rowTexts(rows, R.id.path).indexOf(dir("Podcasts").getAbsolutePath());
        AppHarness.run(200);
        rows.getChildAt(podcasts).performClick();
        folders.finish();

        // Rescanning after the folder is ticked leaves only the Music folder's song.
        scan(scan);
        waitFor(() -> rowTexts(phone, R.id.text_song_name).equals(Collections.singletonList("Alpha")));
    }

    @Test
    public void deletingThePlayingPhoneSongRemovesItsFileAndPlaysTheNext() throws IOException {
        File alpha = putSong("Music", "a.mp3", "Alpha", "Ann", 200000);
        putSong("Music", "b.mp3", "Beta", "Bob", 200000);
        scan(openScanScreen());
        ListView phone = pageList(SongFragment.class);
        waitFor(() -> rowTexts(phone, R.id.text_song_name).equals(Arrays.asList("Alpha", "Beta")));

        // Position 1 plays Alpha, so the first position of the phone list is not a song row.
        clickRow(phone, 1);
        waitFor(() -> "Alpha".equals(currentSongName()));
        Activity menu = songMenu(phone, 1);
        // For a phone song, like is hidden and the download entry is relabelled as delete.
        assertEquals(View.GONE, menu.findViewById(R.id.layout_fav).getVisibility());
        assertEquals(menu.getString(R.string.menu_delete_song),
                ((TextView) menu.findViewById(R.id.text_download)).getText().toString());
        menu.findViewById(R.id.layout_download).performClick();

        // Deleting the playing song removes its file, moves playback to Beta and drops Alpha from
        // the list, all waited on together.
        waitFor(() -> !alpha.exists() && "Beta".equals(currentSongName())
                && rowTexts(phone, R.id.text_song_name).equals(Collections.singletonList("Beta")));
        assertFalse(alpha.exists());
    }

    @Test
    public void deleteFromTheLongPressMenuRemovesTheSongFromThePhoneList() throws IOException {
        File alpha = putSong("Music", "a.mp3", "Alpha", "Ann", 200000);
        putSong("Music", "b.mp3", "Beta", "Bob", 200000);
        scan(openScanScreen());
        ListView phone = pageList(SongFragment.class);
        waitFor(() -> rowTexts(phone, R.id.text_song_name).equals(Arrays.asList("Alpha", "Beta")));

        // Row 1 is Alpha here as well, with the same numbering as the phone list above.
        contextMenu(phone, 1, home.getString(R.string.delete));
        waitFor(() -> !alpha.exists());
        waitFor(() -> rowTexts(phone, R.id.text_song_name).equals(Collections.singletonList("Beta")));
    }

    @Test
    public void scanFindsASongWithAnUpperCaseExtension() throws IOException {
        // The upper-case .MP3 extension must be matched like a lower-case one.
        putSong("Music", "D.MP3", "Delta", "Dan", 200000);
        scan(openScanScreen());
        ListView phone = pageList(SongFragment.class);
        waitFor(() -> rowTexts(phone, R.id.text_song_name).equals(Collections.singletonList("Delta")));
    }

    /** Opens the scan screen from the phone page's empty button, which stands for its scan header. */
    private Activity openScanScreen() {
        tab(R.id.tab_phone);
        shown(home, SongFragment.class).getView().findViewById(android.R.id.empty).performClick();
        Activity scan = AppHarness.next();
        // This checks that the empty button opened the scan screen and not another page.
        assertEquals(MusicScanActivity.class, scan.getClass());
        return scan;
    }

    /** Taps the scan screen's Scan button and runs the service it starts. */
    private void scan(Activity scan) {
        scan.findViewById(R.id.scan_btn).performClick();
        runServices();
    }

    private String currentSongName() {
        Song song = ((CherryMusicApp) AppHarness.app()).getMusicController().getCurrentSong();
        // Returns null when the controller has no current song.
        return song == null ? null : song.getMusic_name();
    }

    private static File dir(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** Puts an audio file in a folder of the device's storage, with what its decoder reports. */
    private static File putSong(String folder, String name, String title, String artist, long durationMs)
            throws IOException {
        File file = new File(dir(folder), name);
        file.getParentFile().mkdirs();
        // The bytes only make the file exist and be non-empty; its title, artist and duration come
        // from the shadow retriever set up below.
        Files.write(file.toPath(), new byte[]{0x49, 0x44, 0x33});
        // Metadata is keyed by a DataSource built from the absolute path, so the scanner has to
        // open the file by that same path.
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        // The duration goes in as milliseconds in a string, the form MediaMetadataRetriever
        // reports.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        return file;
    }
}
