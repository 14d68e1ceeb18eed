package com.dalsanix.cherrymusic.pet;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.PetActivity;
import com.dalsanix.cherrymusic.activitys.SoulmateHomeFragment;
import com.dalsanix.cherrymusic.activitys.SoulmateListenFragment;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.droidsonroids.gif.GifDrawable;

import java.util.Arrays;
import java.util.Collections;

/**
 * The soulmate page's feed, and its random share, which opens the listening page
 * (SoulmateListenFragment) from a received share's row and from a random share; the invitation of a picked friend is in ShareSongsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SoulmateTest extends PetTestBase {

    /** Opens the soulmate page from the pet home and waits for its feed rows. */
    private ListView soulmate(PetActivity pet, int rows) {
        pet.findViewById(R.id.btn_soulmate).performClick();
        AppHarness.run(300);
        ListView list = list(pet, SoulmateHomeFragment.class);
        // The adapter can still be null while the feed loads, so it is checked before its count.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void sharesReachTheFeedOneIsMarkedReadThenAllCleared() throws Exception {
        // The feed follows the fourth argument: 0, 60, 120 and 180 become rows 0 to 3.
        backend.share(MOMO, SAKURA, true, 60, "听听这首", "3004", "3009");
        backend.share(MOMO, SAKURA, false, 0, null, "3001");
        backend.share(SAKURA, MOMO, false, 120, null, "3002");
        backend.share(MOMO, SAKURA, false, 180, null, "3005");
        login(SAKURA_PHONE, "cherry123");
        PetActivity pet = openPet();
        ListView feed = soulmate(pet, 4);
        // the newest first; only the second carries a message; the one Sakura sent names both
        assertEquals(Arrays.asList("Momo", "Momo", "Me · Invite · Momo", "Momo"), rowTexts(feed, R.id.text));
        assertEquals(View.GONE, row(feed, 0).findViewById(R.id.image_msg).getVisibility());
        assertEquals(View.VISIBLE, row(feed, 1).findViewById(R.id.image_msg).getVisibility());

        // a tap on the oldest, from Momo, opens the listening page of songs shared with Sakura,
        // whose "Add friend" adds Momo; back on the feed, that row is gone
        clickRow(feed, 3);
        AppHarness.run(300);
        SoulmateListenFragment listen = shown(pet, SoulmateListenFragment.class);
        assertEquals("Songs shared with me", text(listen.getView(), R.id.text_share));
        listen.getView().findViewById(R.id.text_add).performClick();
        waitFor(() -> backend.friends(SAKURA).contains(MOMO));
        pet.onPetBackClicked();
        AppHarness.run(300);
        ListView list = list(pet, SoulmateHomeFragment.class);
        // Opening a share removes its row, so four rows become three.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Row 1 is now the share with the message, which leaves the share at 0 as Momo's only
        // unread one.
        contextMenu(list, 1, "Delete");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.image_msg).getVisibility());
        assertEquals(Collections.singletonList(MOMO), backend.unreadShares(SAKURA));

        // Clearing empties both the feed and the backend's unread list.
        pet.findViewById(R.id.btn_clear).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(Collections.emptyList(), backend.unreadShares(SAKURA));
    }

    @Test
    public void randomShareOpensTheListeningPageWhosePetPlaysItsGifOnce() {
        login(SAKURA_PHONE, "cherry123");
        // The pet gifs must be downloaded first, or the tap below has no gif to show.
        waitFor(() -> SettingUtil.isPetGifDownload(app()));
        PetActivity pet = openPet();
        // Sakura has received no shares, so the feed has zero rows.
        soulmate(pet, 0);
        // the random screen (/soulmaterandomshare) meets the only other user
        pet.findViewById(R.id.btn_random).performClick();
        soulmateDialog(pet);
        SoulmateListenFragment listen = shown(pet, SoulmateListenFragment.class);
        assertEquals("Momo", text(listen.getView(), R.id.btn_name2));

        // a tap on Sakura's pet plays one of her level's gifs; drawn frame by frame, it ends after
        // its one loop and the still head is back
        ImageView face = (ImageView) listen.getView().findViewById(R.id.image_face1);
        face.performClick();
        // The gif is set asynchronously after the tap.
        waitFor(() -> face.getDrawable() instanceof GifDrawable);
        Drawable gif = face.getDrawable();
        // Drawing the gif to a 32×32 canvas steps it, and each pass runs the app 100 ms more until
        // the face shows another drawable.
        Canvas canvas = new Canvas(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        assertTrue(AppHarness.until(() -> {
            gif.draw(canvas);
            AppHarness.run(100);
            return face.getDrawable() != gif;
        }));
    }
}
