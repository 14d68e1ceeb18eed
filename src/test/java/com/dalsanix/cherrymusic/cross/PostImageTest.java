/*
 * Drives the picture-crossover editor through its UI. The four picture slots are filled by
 * answering the gallery and crop intents the editor sends, slot 0's text serves as the title, and
 * a song is chosen in the song picker before publish is confirmed. The tests then check the
 * backend's uploads and post titles, the local draft list, and what Sakura's own list shows,
 * either after a refresh or after the editor's result reaches the home screen. Besides the plain
 * post, a draft path, a failed upload and the refusal of an empty editor are covered.
 */
package com.dalsanix.cherrymusic.cross;

import static com.dalsanix.cherrymusic.AppHarness.answer;
import static com.dalsanix.cherrymusic.AppHarness.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.COSelectSongActivity;
import com.dalsanix.cherrymusic.activitys.CrossoverEditActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.CrossoverContent;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A crossover of pictures with a song, from the crossover page's create button. */
public class PostImageTest extends CrossTestBase {

    @Test
    public void newPostIsUploadedAndAppearsInMyList() throws Exception {
        login(SAKURA);
        ListView mine = list(crossoverPage(1).getView());
        // Sakura starts with two posts of her own, so one new post or draft makes three.
        assertTrue(AppHarness.until(() -> titles(mine).size() == 2));
        Activity edit = create();
        for (int slot = 0; slot < 4; slot++) {
            pickPicture(edit, slot);
        }
        title(edit, "#夏天的歌# 冰西瓜");
        pickSong(edit, "3004");
        edit.findViewById(R.id.publish).performClick();
        confirm();
        // The editor finishes once publishing is done; four filled slots give four uploads.
        assertTrue(AppHarness.until(edit::isFinishing));
        assertEquals(4, backend.uploads().size());
        assertTrue(backend.postTitles("10001").contains("#夏天的歌# 冰西瓜"));

        // A pull to refresh reloads her list, and the new post is expected at the top.
        pullToRefresh(crossoverPage(1).getView());
        assertTrue(AppHarness.until(() -> titles(mine).size() == 3));
        assertEquals("#夏天的歌# 冰西瓜", titles(mine).get(0));
        // it carries its song and pictures: the cover, three pictures and the closing page
        Activity show = open(mine, "#夏天的歌# 冰西瓜");
        ViewPager pages = (ViewPager) show.findViewById(R.id.view_pager);
        assertTrue(AppHarness.until(() -> pages.getAdapter() != null));
        // Four slots give five pages: slot 0 becomes the cover with the title, slots 1 to 3 get
        // one page each, and the closing page comes last.
        assertEquals(5, pages.getAdapter().getCount());
        // Opening the post starts its song, 3004, in the app's player.
        assertEquals("3004", app().getMusicController().getCurrentSongID());
    }

    @Test
    public void draftIsKeptAndPublishedFromMyList() throws Exception {
        login(SAKURA);
        ListView mine = list(crossoverPage(1).getView());
        assertTrue(AppHarness.until(() -> titles(mine).size() == 2));
        Activity edit = create();
        pickPicture(edit, 0);
        title(edit, "草稿");
        // Backing out of a non-empty editor asks whether to keep a draft; confirming saves it
        // locally and uploads nothing.
        edit.onBackPressed();
        confirm();
        assertTrue(AppHarness.until(edit::isFinishing));
        assertEquals("草稿", DB.get().getCacheCOList(app()).get(0).getTitle());

        pullToRefresh(crossoverPage(1).getView());
        assertTrue(AppHarness.until(() -> titles(mine).size() == 3));
        assertEquals("草稿", titles(mine).get(0));
        // the draft's edit button opens it again through the crossover page
        row(mine, 0).findViewById(R.id.btn_edit).performClick();
        // The edit button sends an intent rather than showing the editor, so the test starts it by
        // hand and can later hand the editor's result back to the home screen.
        Intent request = nextIntent();
        edit = AppHarness.start(request);
        // The reopened editor shows the draft's title in slot 0.
        assertEquals("草稿", slotText(edit, 0));
        for (int slot = 1; slot < 4; slot++) {
            pickPicture(edit, slot);
        }
        pickSong(edit, "3004");
        edit.findViewById(R.id.publish).performClick();
        confirm();
        assertTrue(AppHarness.until(edit::isFinishing));
        // Returns the finished editor's result to the home screen. The list then shows the same
        // row as a published post, and the draft list is empty.
        returnResult(home, request, edit);
        assertTrue(AppHarness.until(() -> titles(mine).size() == 3 && crossover(mine, 0).isPublished()));
        assertEquals("草稿", titles(mine).get(0));
        assertTrue(DB.get().getCacheCOList(app()).isEmpty());
    }

    @Test
    public void failedUploadKeepsDraftWithTheUploadedPictures() throws Exception {
        login(SAKURA);
        crossoverPage(0);
        Activity edit = create();
        for (int slot = 0; slot < 4; slot++) {
            pickPicture(edit, slot);
        }
        title(edit, "半途");
        pickSong(edit, "3004");
        // the last picture's file goes missing before it is sent
        File[] pictures = new File(StorageUtil.getShareDir()).listFiles();
        // File.listFiles gives no order, so the files are sorted by name and the last one is taken
        // as the last slot's picture.
        Arrays.sort(pictures);
        assertTrue(pictures[pictures.length - 1].delete());
        edit.findViewById(R.id.publish).performClick();
        confirm();
        // The failure shows as a toast: three pictures were sent before the missing one, and no
        // post was made, so Sakura still has two.
        assertTrue(AppHarness.until(() -> edit.getString(R.string.upload_crossover_pic_fail).equals(toast())));
        List<String> uploads = backend.uploads();
        assertEquals(3, uploads.size());
        assertTrue(backend.postTitles("10001").size() == 2);
        // the draft keeps each uploaded picture's address, so a retry sends only the last one
        int draft = DB.get().getCacheCOList(app()).get(0).getCache_id();
        List<String> urls = new ArrayList<>();
        for (CrossoverContent content : DB.get().queryCrossoverCache(draft).getContents()) {
            urls.add(content.getUrl());
        }
        // Uploads are listed in the order they were sent, which the test expects to match slot
        // order 0 to 2; the slot whose file was deleted keeps a null address.
        assertEquals(Arrays.asList(uploads.get(0), uploads.get(1), uploads.get(2), null), urls);
    }

    @Test
    public void emptyPostIsRefused() {
        login(SAKURA);
        crossoverPage(0);
        Activity edit = create();
        // With no picture, title or song, publish is refused with a notice, nothing is uploaded
        // and the editor stays open.
        edit.findViewById(R.id.publish).performClick();
        confirm();
        assertEquals(edit.getString(R.string.crossover_edit_publish_notice), toast());
        assertTrue(backend.uploads().isEmpty());
        assertFalse(edit.isFinishing());
        // an empty editor closes without asking to keep a draft
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertTrue(DB.get().getCacheCOList(app()).isEmpty());
    }

    /** Opens the editor with the crossover page's create button. */
    Activity create() {
        home.findViewById(R.id.btn_create).performClick();
        // The next started activity must be the picture editor; any other screen fails the test
        // here.
        Activity edit = AppHarness.next();
        assertTrue(edit instanceof CrossoverEditActivity);
        return edit;
    }

    /** Taps a slot's picture, picks a picture in the gallery and crops it, as the phone's apps do. */
    static void pickPicture(Activity edit, int slot) throws IOException {
        LinearLayout slots = (LinearLayout) edit.findViewById(R.id.list_layout);
        // Tapping the slot's image sends a gallery request. The test answers it with a 64 by 64
        // PNG in the cache dir, coloured per slot so the pictures differ; for example, slot 3 gets
        // rgb(120, 90, 200).
        slots.getChildAt(slot).findViewById(R.id.image).performClick();
        Intent pick = nextIntent();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(AppHarness.app().getCacheDir(), "photo" + slot + ".png");
        writePng(photo, Color.rgb(40 * slot, 90, 200));
        answer(edit, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The editor then asks for a crop with an output Uri. The test writes the cropped picture
        // to that path itself and answers OK with an empty intent.
        Intent crop = nextIntent();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        writePng(new File(((Uri) crop.getParcelableExtra("output")).getPath()), Color.rgb(40 * slot, 90, 200));
        answer(edit, crop, Activity.RESULT_OK, new Intent());
        // The slot counts as done only once the editor's latest dialog has closed, so the next
        // slot is not tapped while this picture is still being handled.
        assertTrue(AppHarness.until(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /**
     * Writes a 64 by 64 square of one colour as a PNG; PNG is lossless, so the quality value of
     * 100 has no effect.
     */
    static void writePng(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Reads the text field of the given slot in the editor's slot list.
     */
    static String slotText(Activity edit, int slot) {
        LinearLayout slots = (LinearLayout) edit.findViewById(R.id.list_layout);
        return ((EditText) slots.getChildAt(slot).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Sets the post's title by typing into slot 0's text field, the same field that slotText
     * reads.
     */
    static void title(Activity edit, String title) {
        LinearLayout slots = (LinearLayout) edit.findViewById(R.id.list_layout);
        ((EditText) slots.getChildAt(0).findViewById(R.id.text)).setText(title);
    }

    /** Picks a recommended song in the song picker and comes back with it. */
    static void pickSong(Activity edit, String musicId) {
        // The picker is started by hand from the editor's request, so that its result can be
        // returned to the editor below.
        edit.findViewById(R.id.add_music).performClick();
        Intent request = nextIntent();
        Activity picker = AppHarness.start(request);
        assertTrue(picker instanceof COSelectSongActivity);
        ListView songs = list(picker.getWindow().getDecorView());
        assertTrue(AppHarness.until(() -> songs.getAdapter().getCount() > 1));
        for (int i = 0; i < songs.getAdapter().getCount(); i++) {
            Object item = songs.getAdapter().getItem(i);
            // Only Song items are compared; any other adapter item is passed over.
            if (item instanceof Song && musicId.equals(((Song) item).getMusic_id())) {
                // Every row whose id matches is clicked; with one matching id, exactly that song
                // is selected.
                songs.performItemClick(null, i, i);
            }
        }
        // Confirming returns the picker's result to the editor, whose artist and song label must
        // then be non-empty.
        picker.findViewById(R.id.btn_ok).performClick();
        returnResult(edit, request, picker);
        assertTrue(((TextView) edit.findViewById(R.id.artist_song)).getText().length() > 0);
    }
}
