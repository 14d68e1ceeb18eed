/*
 * Walks a video crossover from a locally saved draft to a published post. The draft is saved
 * before Sakura's own list loads, and its edit button opens the video editor. Publishing is
 * refused until a video is recorded; a second publish then uploads it and clears the draft. The
 * published post opens the video show screen, whose image sends a view intent for the uploaded
 * video.
 */
package com.dalsanix.cherrymusic.cross;

import static com.dalsanix.cherrymusic.AppHarness.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.CrossoverShowVideoActivity;
import com.dalsanix.cherrymusic.activitys.CrossoverVideoEditActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.CrossoverVideo;

import org.junit.Test;

/** A video crossover, recorded with the Qupai recorder and published from a draft. */
public class PostVideoTest extends CrossTestBase {

    @Test
    public void videoDraftIsRecordedAndPublished() {
        login(SAKURA);
        // This version has no button that starts a new video post: its drafts are the way in.
        CrossoverVideo draft = new CrossoverVideo();
        draft.setTitle("晚风");
        DB.get().saveCrossoverVideoCache(draft);
        ListView mine = list(crossoverPage(1).getView());
        // Sakura's two posts plus the draft; the draft row comes first and reports cross version
        // 1, which the post keeps once it is published.
        assertTrue(AppHarness.until(() -> titles(mine).size() == 3));
        assertEquals(1, crossover(mine, 0).getCross_version());
        row(mine, 0).findViewById(R.id.btn_edit).performClick();
        Intent request = nextIntent();
        Activity edit = AppHarness.start(request);
        assertTrue(edit instanceof CrossoverVideoEditActivity);
        assertEquals("晚风", ((EditText) edit.findViewById(R.id.edit_text)).getText().toString());

        edit.findViewById(R.id.btn_publish).performClick();
        // Publishing with no recorded video is refused with a notice.
        assertEquals(edit.getString(R.string.video_empty), toast());
        // the picture records a video: the SDK is set up first, then the record page answers
        edit.findViewById(R.id.image).performClick();
        // Runs the app's loop for 500 ms so the record step can complete before publish is tried
        // again.
        AppHarness.run(500);
        edit.findViewById(R.id.btn_publish).performClick();
        assertTrue(AppHarness.until(edit::isFinishing));
        assertEquals(edit.getString(R.string.publish_crossover_success), toast());
        // Two uploads are sent; the play intent below ends with the address of the second one.
        assertEquals(2, backend.uploads().size());
        // Publishing removes the video draft from local storage.
        assertTrue(DB.get().queryCrossoverVideoCache().isEmpty());

        returnResult(home, request, edit);
        assertTrue(AppHarness.until(() -> titles(mine).size() == 3 && crossover(mine, 0).isPublished()));
        assertEquals("晚风", titles(mine).get(0));
        assertEquals(1, crossover(mine, 0).getCross_version());

        Activity show = open(mine, "晚风");
        assertTrue(show instanceof CrossoverShowVideoActivity);
        AppHarness.run(500);
        show.findViewById(R.id.image).performClick();
        Intent play = nextIntent();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The video is played from the address the backend gave its second upload.
        assertTrue(play.getDataString().endsWith(backend.uploads().get(1)));
    }
}
