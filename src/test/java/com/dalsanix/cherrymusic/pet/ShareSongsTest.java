package com.dalsanix.cherrymusic.pet;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.ContactSelectActivity;
import com.dalsanix.cherrymusic.activitys.FriendSelectFragment;
import com.dalsanix.cherrymusic.activitys.SongSelectActivity;
import com.dalsanix.cherrymusic.activitys.SoulmateListenFragment;
import com.dalsanix.cherrymusic.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A friend picked for an invitation (SoulmateDialogActivity), then songs picked in the song
 * picker from the listening page (SoulmateListenFragment) and shared to the friend.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSongsTest extends PetTestBase {
    /**
     * Six liked songs, one more than the picker's limit of five, so the last tap is refused.
     */
    private static final String[] LIKED = {"3001", "3002", "3004", "3005", "3009", "3010"};

    @Test
    public void twoPickedSongsAreSharedToAFriend() throws Exception {
        for (String id : LIKED) {
            // Each id becomes a favourite of Sakura, which gives the picker's liked page its six
            // rows.
            backend.addFavourites(SAKURA, id, 102, "1003");
        }
        // Momo has to be Sakura's friend to be the friend picker's only row.
        backend.befriend(MOMO, SAKURA);
        ContactSelectActivity picker = friendPicker();
        ListView friends = list(picker, FriendSelectFragment.class);
        // The friend list loads asynchronously, so no row is tapped before it has one.
        waitFor(() -> friends.getAdapter().getCount() == 1);
        clickRow(friends, 0);
        // the invitation screen (/soulmatedirectshare) closes the picker, and the listening page opens
        soulmateDialog(picker);
        AppHarness.returnResult(pet, invite, picker);
        SoulmateListenFragment listen = shown(pet, SoulmateListenFragment.class);
        assertEquals("Momo", text(listen.getView(), R.id.btn_name2));

        // its pick button: the song picker, liked songs on its first page
        listen.getView().findViewById(R.id.btn_select_song).performClick();
        Intent request = shadowOf(app()).getNextStartedActivity();
        Activity select = AppHarness.start(request);
        ViewPager pager = (ViewPager) select.findViewById(R.id.view_pager);
        ListView liked = (ListView) ((SongSelectActivity.FragmentAdapter) pager.getAdapter())
                .getRegisteredFragment(0).getView().findViewById(android.R.id.list);
        // The liked page loads asynchronously, so all six rows must be there before any tap.
        waitFor(() -> liked.getAdapter().getCount() == LIKED.length);
        // its tabs name those pages: the liked songs, then the downloads on this phone
        ViewGroup tabs = (ViewGroup) ((ViewGroup) select.findViewById(R.id.tab_layout)).getChildAt(0);
        assertEquals("Liked", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("On this phone", ((TextView) tabs.getChildAt(1)).getText().toString());
        // Rows 0 to 4 are picked and row 5 is refused with the limit toast.
        for (int i = 0; i < LIKED.length; i++) {
            clickRow(liked, i);
        }
        assertEquals("You can pick up to 5 songs", ShadowToast.getTextOfLatestToast());
        // tapping a picked song again unpicks it: two stay
        for (int i = 2; i < 5; i++) {
            clickRow(liked, i);
            assertFalse(row(liked, i).findViewById(R.id.view_select).isSelected());
        }
        select.findViewById(R.id.btn_ok).performClick();
        // The songs the picker returns are the ones the share must send.
        ArrayList<Song> songs = shadowOf(select).getResultIntent().getParcelableArrayListExtra("songs");
        AppHarness.returnResult(pet, request, select);

        // the listening page's share button sends the two picked songs
        listen.getView().findViewById(R.id.btn_share).performClick();
        // The share is only checked once the soulmate manager no longer reports listening.
        waitFor(() -> !app().getSmManager().isListening());
        List<String> sent = new ArrayList<>();
        for (Song song : songs) {
            sent.add(song.getMusic_id());
        }
        assertEquals(2, sent.size());
        // Exactly one share reached Momo, holding the two returned ids in their order.
        assertEquals(Collections.singletonList(sent), backend.sharedTo(MOMO));
    }
}
