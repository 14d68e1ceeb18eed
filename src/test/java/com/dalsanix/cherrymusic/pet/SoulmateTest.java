package com.dalsanix.cherrymusic.pet;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.ContactSelectActivity;
import com.dalsanix.cherrymusic.activitys.PetActivity;
import com.dalsanix.cherrymusic.activitys.SoulmateDialogActivity;
import com.dalsanix.cherrymusic.activitys.SoulmateHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Job 33: the soulmate page's feed. The random and invite screens it opens (SoulmateDialogActivity)
 * and the listening page a feed opens (SoulmateListenFragment) show GIF views, so on the JVM the
 * shares here come from the other user's side of the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SoulmateTest extends PetTestBase {

    /** Opens the soulmate page from the pet home and waits for its feed rows. */
    private ListView soulmate(PetActivity pet, int rows) {
        pet.findViewById(R.id.btn_soulmate).performClick();
        AppHarness.run(300);
        ListView list = list(pet, SoulmateHomeFragment.class);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void sharesReachTheFeedOneIsMarkedReadThenAllCleared() throws Exception {
        backend.share(MOMO, SAKURA, true, 60, "听听这首", "3004", "3009");
        backend.share(MOMO, SAKURA, false, 0, null, "3001");
        login(SAKURA_PHONE, "cherry123");
        PetActivity pet = openPet();
        ListView list = soulmate(pet, 2);
        // the newest first; only the older one carries a message
        assertEquals(Arrays.asList("Momo", "Momo"), rowTexts(list, R.id.text));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.image_msg).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.image_msg).getVisibility());

        contextMenu(list, 1, "Delete");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.image_msg).getVisibility());
        assertEquals(Collections.singletonList(MOMO), backend.unreadShares(SAKURA));

        pet.findViewById(R.id.btn_clear).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(Collections.emptyList(), backend.unreadShares(SAKURA));
    }

    @Test
    public void randomAndInviteOpenTheirScreens() {
        login(SAKURA_PHONE, "cherry123");
        PetActivity pet = openPet();
        soulmate(pet, 0);
        pet.findViewById(R.id.btn_random).performClick();
        Intent random = shadowOf(app()).getNextStartedActivity();
        assertEquals(SoulmateDialogActivity.class.getName(), random.getComponent().getClassName());
        assertTrue(random.getBooleanExtra("random", false));

        pet.findViewById(R.id.btn_invite).performClick();
        assertEquals(ContactSelectActivity.class, AppHarness.next().getClass());
    }
}
