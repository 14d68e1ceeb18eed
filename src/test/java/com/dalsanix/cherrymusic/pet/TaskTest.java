package com.dalsanix.cherrymusic.pet;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.PetActivity;
import com.dalsanix.cherrymusic.activitys.PetFragment;
import com.dalsanix.cherrymusic.activitys.SoulmateHomeFragment;
import com.dalsanix.cherrymusic.activitys.TaskFragment;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The task list of the pet screen, rewards and the pages unfinished tasks lead to. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest extends PetTestBase {

    /** Opens the task list from the pet home and waits for its rows. */
    private ListView tasks(PetActivity pet, int rows) {
        pet.findViewById(R.id.btn_task).performClick();
        AppHarness.run(300);
        ListView list = list(pet, TaskFragment.class);
        // A count other than rows is never reached, so a wrong count fails as a timeout.
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void finishedTasksBonusIsClaimedOnce() throws Exception {
        // a liked song and two favourites: the like and favourite tasks are done
        backend.addFavourites(SAKURA, "3004", 102, "1003");
        login(SAKURA_PHONE, "cherry123");
        PetActivity pet = openPet();
        // Six tasks are listed before any reward is claimed.
        ListView list = tasks(pet, 6);
        View like = row(list, rowOf(list, R.id.text_name, "喜欢一首歌"));
        // "1/1" marks the task done, and only then does its reward button show.
        assertEquals("1/1", text(like, R.id.text_times));
        assertEquals(View.VISIBLE, like.findViewById(R.id.text_get_reward).getVisibility());
        assertEquals(View.GONE, row(list, rowOf(list, R.id.text_name, "听歌十分钟"))
                .findViewById(R.id.text_get_reward).getVisibility());

        clickRow(list, rowOf(list, R.id.text_name, "喜欢一首歌"));
        // A claimed task leaves the list, so six rows become five.
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("Reward claimed: 10min", ShadowToast.getTextOfLatestToast());
        // The backend's exp changes first, and the app's stored copy catches up asynchronously.
        assertEquals(4600, backend.petExp(SAKURA));
        waitFor(() -> SettingUtil.getPetExp(app()) == 4600);

        // back on the pet home and into the list again: the claimed task is gone
        shown(pet, TaskFragment.class).getView().findViewById(R.id.btn_back).performClick();
        AppHarness.run(300);
        // Reopening the list gives five rows, so the claim has been stored.
        ListView again = tasks(pet, 5);
        assertFalse(rowTexts(again, R.id.text_name).contains("喜欢一首歌"));
        assertTrue(rowTexts(again, R.id.text_name).contains("收藏精选"));
        // The unchanged exp shows the reward was paid only once.
        assertEquals(4600, backend.petExp(SAKURA));
    }

    @Test
    public void unfinishedTaskLeadsToItsPage() {
        login(SAKURA_PHONE, "cherry123");
        PetActivity pet = openPet();
        // page 10: the pet home's dress-up list
        ListView list = tasks(pet, 6);
        clickRow(list, rowOf(list, R.id.text_name, "装扮小可爱"));
        AppHarness.run(300);
        assertTrue(shown(pet, PetFragment.class) != null);
        assertEquals(View.VISIBLE, pet.findViewById(R.id.layout_dressup).getVisibility());

        // page 11: the soulmate page
        list = tasks(pet, 6);
        clickRow(list, rowOf(list, R.id.text_name, "灵魂偶遇"));
        AppHarness.run(300);
        assertTrue(shown(pet, SoulmateHomeFragment.class) != null);

        // back to the task list; the barrage task: the home screen, on its discover page's Radio tab
        pet.onBackPressed();
        AppHarness.run(300);
        list = list(pet, TaskFragment.class);
        clickRow(list, rowOf(list, R.id.text_name, "发一条弹幕"));
        // The barrage task closes the pet screen and starts HomeActivity.
        assertTrue(pet.isFinishing());
        Activity home = AppHarness.next();
        assertEquals(HomeActivity.class, home.getClass());
        AppHarness.run(600);
        // Item 1 of the discover pager is the Radio tab.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.discover_view_pager)).getCurrentItem());
    }
}
