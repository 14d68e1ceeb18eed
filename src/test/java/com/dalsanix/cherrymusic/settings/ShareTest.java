package com.dalsanix.cherrymusic.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.LrcFragment;
import com.dalsanix.cherrymusic.activitys.NowPlayingActivity;
import com.dalsanix.cherrymusic.activitys.ShareActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.lrc.LrcItem;
import com.dalsanix.cherrymusic.models.Event;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.views.LrcView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/** A lyric card from the playing screen, on a picture of the user's, shared and logged. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends SettingsTestBase {
    private static final Song HARBOR_LIGHTS = Song.newServerSong("3001", "Harbor Lights", "1001", "Lumen Harbor", "/cover/2001.png", 1, 0);

    /** The playing screen of Harbor Lights, opened from the home screen's mini player. */
    private NowPlayingActivity nowPlaying() {
        HomeActivity home = home();
        MusicController player = app().getMusicController();
        player.playSongList(new ArrayList<Song>(Collections.singletonList(HARBOR_LIGHTS)));
        until("playing", () -> player.getState() == 3 && "3001".equals(player.getCurrentSongID()));
        // The mini player's song area opens the playing screen.
        home.findViewById(R.id.layout_song).performClick();
        return (NowPlayingActivity) AppHarness.next();
    }

    /** The share screen of the first two lyric lines, picked on the playing screen's share page. */
    private ShareActivity pickLines() {
        NowPlayingActivity playing = nowPlaying();
        playing.findViewById(R.id.btn_share_lrc).performClick();
        AppHarness.run(100);
        Fragment page = null;
        // Takes the last LrcFragment in the manager's list. If there is none, page stays null and
        // the next line fails.
        for (Fragment f : playing.getSupportFragmentManager().getFragments()) {
            page = f instanceof LrcFragment ? f : page;
        }
        LrcView lines = (LrcView) page.getView().findViewById(R.id.lrc_view);
        // the header, five lines and the footer; the first lines with their translations
        until("lyrics", () -> lines.getCount() == 7 && ((LrcItem) lines.getItemAtPosition(1)).text.contains("\n"));
        // Position 0 is the header, so 1 and 2 are the first two lyric lines. The id passed equals
        // the position.
        lines.performItemClick(null, 1, 1);
        lines.performItemClick(null, 2, 2);
        page.getView().findViewById(R.id.btn_done).performClick();
        return (ShareActivity) AppHarness.next();
    }

    /** A picture of that size written to the phone's storage. */
    private static File picture(File file, int width, int height) throws IOException {
        // The DCIM folder and the crop's output folder may not exist yet.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        // Quality is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The picture Glide loaded into the view (the end of its fade-in), or null while none is. */
    private static Bitmap loaded(ImageView view) {
        Drawable d = view.getDrawable();
        if (d instanceof TransitionDrawable) {
            // Layer 1 of the fade is the incoming picture.
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        return d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap() : null;
    }

    /** The share events (event 9) stored for upload, as "kind:id". */
    private static ArrayList<String> shareEvents() {
        ArrayList<String> shares = new ArrayList<String>();
        for (Event event : DB.get().getAllEvent()) {
            if (event.getEvent_id() == 9) {
                shares.add(event.getP1() + ":" + event.getP2());
            }
        }
        return shares;
    }

    @Test
    public void aLyricCardOnAPickedPictureIsSharedAndItsEventRecorded() throws Exception {
        ShareActivity share = pickLines();
        String text = ((TextView) share.findViewById(R.id.text_view)).getText().toString();
        // The card's text is the title followed by the two picked lines, each line and its
        // translation on separate lines.
        assertEquals("Harbor Lights\n港口的灯\nThe ferry sings across the bay\n渡轮在海湾上歌唱", text);
        assertEquals("Harbor Lights", ((TextView) share.findViewById(R.id.text_name)).getText().toString());

        ImageView cover = (ImageView) share.findViewById(R.id.image_cover);
        until("song cover shown", () -> loaded(cover) != null);
        // Kept so the cropped picture can be told apart from the song cover by identity.
        Bitmap songCover = loaded(cover);

        // the gallery gives a picture; the crop app writes its crop where the card asks
        share.findViewById(R.id.btn_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.png"), 64, 64);
        // Returning the gallery's file makes the card start the crop on that file.
        shadowOf(share).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(share).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        // cropped to the card's picture area
        assertEquals((float) cover.getHeight() / cover.getWidth(), crop.intent.getFloatExtra("aspectY", 0), 0.001);
        Uri output = crop.intent.getParcelableExtra("output");
        // The crop is written to the requested output before the crop result is returned.
        picture(new File(output.getPath()), 48, 30);
        shadowOf(share).receiveResult(crop.intent, Activity.RESULT_OK, null);
        until("cropped picture shown", () -> loaded(cover) != null && loaded(cover) != songCover);

        share.findViewById(R.id.btn_share).performClick();
        until("share event", () -> shareEvents().size() > 0);
        // Exactly one share event is recorded, and its id is the song's, 3001.
        assertEquals(Collections.singletonList("5:3001"), shareEvents());
        // the card was saved beside the crop
        assertEquals(2, new File(StorageUtil.getShareDir()).listFiles().length);
    }
}
