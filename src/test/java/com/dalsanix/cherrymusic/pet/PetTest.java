/*
 * Covers the pet screen after a sign-in through PetTestBase. It checks Sakura's name, listening
 * time and level, her decoration list, wearing a decoration, the gif a tap plays, and renaming.
 * Further tests cover an expired decoration, a decoration Momo's level has not reached, and the
 * soulmate count from the notification poll. Changes are checked both on the screen and in the
 * backend, and decoration changes also in the local database.
 */
package com.dalsanix.cherrymusic.pet;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.PetActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The pet screen, its name, level and decorations, and the app's notification counts. */
@RunWith(RobolectricTestRunner.class)
public class PetTest extends PetTestBase {

    /** Opens the dress-up list of the pet screen and waits for its rows. */
    private ListView dressUp(PetActivity pet, int rows) {
        // Waits until the adapter holds exactly rows entries, so callers pass the count they
        // expect to see.
        pet.findViewById(R.id.btn_dressup).performClick();
        ListView list = (ListView) pet.findViewById(R.id.layout_dressup).findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static boolean worn(ListView list, String name) {
        // rowOf fails when no row has that text; a decoration counts as worn when its check view
        // is selected.
        return row(list, rowOf(list, R.id.text, name)).findViewById(R.id.check).isSelected();
    }

    @Test
    public void petShowsNameAndLevelWearsADecorationAndIsRenamed() {
        login(SAKURA_PHONE, "cherry123");
        // the sync after login downloads and unpacks the decorations' gifs; the pet screen opened
        // after that reads them as it shows
        waitFor(() -> SettingUtil.isPetGifDownload(app()));
        PetActivity pet = openPet();
        // 4000 s of listening: level 3; level 4 needs 7320 s
        assertEquals("小樱", text(pet, R.id.text_name));
        // 4000 s is 66 min 40 s, shown as 1h6min with the seconds dropped.
        assertEquals("Listened: 1h6min", text(pet, R.id.text_exp));
        // 7320 - 4000 = 3320 s, about 55 min 20 s, shown as 55min.
        assertEquals("55min more to level 4", text(pet, R.id.text_next_level));

        ListView list = dressUp(pet, 4);
        assertEquals(new HashSet<>(Arrays.asList("小草帽", "耳机", "条纹围巾", "樱桃发夹")),
                new HashSet<>(rowTexts(list, R.id.text)));
        assertTrue(worn(list, "耳机"));
        View limited = row(list, rowOf(list, R.id.text, "樱桃发夹"));
        assertEquals(View.VISIBLE, limited.findViewById(R.id.text_time).getVisibility());
        assertTrue(text(limited, R.id.text_time).endsWith(" left"));

        // After the sync, the decoration with id 2 has two level gifs in storage.
        assertEquals(2, StorageUtil.getLevelGifs(DB.get().getPetDecLevelByDecID(2)).size());
        // a tap on the pet plays one of them for one loop (three frames of 100 ms), then its picture
        ImageView head = (ImageView) pet.findViewById(R.id.image_pet);
        head.performClick();
        waitFor(() -> head.getDrawable() instanceof GifDrawable);
        assertEquals(300, ((GifDrawable) head.getDrawable()).getDuration());
        // Advancing exactly one loop's 300 ms must leave a drawable that is no longer a gif.
        AppHarness.run(300);
        assertFalse(head.getDrawable() instanceof GifDrawable);

        clickRow(list, rowOf(list, R.id.text, "小草帽"));
        waitFor(() -> worn(list, "小草帽"));
        // Wearing 小草帽 replaces the pair starting with 1, so 1_2 becomes 1_3 and 3_4 is kept; the
        // local database holds the same pairs as numbers.
        assertEquals(Arrays.asList("1_3", "3_4"), backend.petDecs(SAKURA));
        assertArrayEquals(new Integer[][]{{1, 3}, {3, 4}}, DB.get().getPetDec(SAKURA_PHONE));

        pet.findViewById(R.id.text_name).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("樱桃");
        // The rename dialog's text field is filled before the positive button sends the new name.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "樱桃".equals(text(pet, R.id.text_name)));
        assertEquals("樱桃", backend.petName(SAKURA));
    }

    @Test
    public void expiredDecorationIsGoneAndAnotherCanStillBeWorn() throws Exception {
        // Pair 3_4 is expired before sign-in, so after the sync the list has three rows and the
        // local database keeps only the 1_2 pair.
        backend.expireDecoration(3, 4);
        login(SAKURA_PHONE, "cherry123");
        PetActivity pet = openPet();
        ListView list = dressUp(pet, 3);
        assertFalse(rowTexts(list, R.id.text).contains("樱桃发夹"));
        assertArrayEquals(new Integer[][]{{1, 2}}, DB.get().getPetDec(SAKURA_PHONE));

        clickRow(list, rowOf(list, R.id.text, "小草帽"));
        waitFor(() -> worn(list, "小草帽"));
        // With 3_4 gone, wearing 小草帽 leaves the backend with 1_3 alone.
        assertEquals(Collections.singletonList("1_3"), backend.petDecs(SAKURA));
    }

    @Test
    public void decorationAboveThePetsLevelIsLocked() {
        login(MOMO_PHONE, "momo456");
        PetActivity pet = openPet();
        // 700 s: the list goes up to the next decoration (3600 s); the unowned limited one is hidden
        ListView list = dressUp(pet, 3);
        assertFalse(rowTexts(list, R.id.text).contains("樱桃发夹"));

        // 耳机 is above Momo's level, so the tap only shows a toast; the backend keeps 2_1 and the
        // worn marks stay as they were, with 条纹围巾 selected.
        clickRow(list, rowOf(list, R.id.text, "耳机"));
        AppHarness.run(500);
        assertEquals("Unlocks at level 2", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("2_1"), backend.petDecs(MOMO));
        assertTrue(worn(list, "条纹围巾"));
        assertFalse(worn(list, "小草帽"));
    }

    @Test
    public void notificationPollShowsTheSoulmateCountBesideItsButton() {
        // The share is made before sign-in, so the first poll after login already counts it.
        backend.share(MOMO, SAKURA, false, 0, null, "3001");
        login(SAKURA_PHONE, "cherry123");
        waitFor(() -> app().getDalsanixNotification() != null);
        PetActivity pet = openPet();
        assertEquals(View.VISIBLE, pet.findViewById(R.id.text_soulmate_count).getVisibility());
        assertEquals("1", text(pet, R.id.text_soulmate_count));
        // no task is done: a count of 0 shows nothing
        assertEquals(View.GONE, pet.findViewById(R.id.text_task_count).getVisibility());

        // the next poll, 30 minutes on, brings a second share while the page is open
        backend.share(MOMO, SAKURA, false, 0, null, "3009");
        // idleFor moves the main looper's clock on and runs whatever falls due in that span,
        // including the poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        waitFor(() -> "2".equals(text(pet, R.id.text_soulmate_count)));
    }
}
