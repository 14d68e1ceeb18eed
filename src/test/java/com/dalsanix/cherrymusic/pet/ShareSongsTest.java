package com.dalsanix.cherrymusic.pet;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.ContactSelectActivity;
import com.dalsanix.cherrymusic.activitys.FriendSelectFragment;
import com.dalsanix.cherrymusic.activitys.SongSelectActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.Soulmate;
import com.dalsanix.cherrymusic.soulmate.SoulmateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 34: songs picked in the song picker shared to a friend. The invitation screen
 * (SoulmateDialogActivity) and the listening page (SoulmateListenFragment) show GIF views and stop
 * on the JVM, so this test makes their calls itself: the direct share that sets the soulmate
 * manager's feed, and the manager's share of the picked songs.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSongsTest extends PetTestBase {
    private static final String[] LIKED = {"3001", "3002", "3004", "3005", "3009", "3010"};

    @Test
    public void twoPickedSongsAreSharedToAFriend() throws Exception {
        for (String id : LIKED) {
            backend.addFavourites(SAKURA, id, 102, "1003");
        }
        backend.befriend(MOMO, SAKURA);
        ContactSelectActivity picker = friendPicker();
        ListView friends = list(picker, FriendSelectFragment.class);
        waitFor(() -> friends.getAdapter().getCount() == 1);
        clickRow(friends, 0);
        String number = shadowOf(picker).getNextStartedActivityForResult().intent.getStringExtra("number");

        // SoulmateDialogActivity's invitation: the backend names the user, the manager holds the feed
        List<Soulmate> found = new ArrayList<>();
        app().addRequest(RequestManager.soulmateDirectShare(number, new OnHttpResultHandler<Soulmate>() {
            @Override
            public void onSuccess(Soulmate soulmate) {
                found.add(soulmate);
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onFinish() {
            }
        }));
        waitFor(() -> !found.isEmpty());
        assertEquals("Momo", found.get(0).getNick());
        SoulmateManager manager = app().getSmManager();
        manager.setSoulmateFeed(DB.get().getSoulmateFeed(found.get(0), false, SAKURA_PHONE, found.get(0).getNumber(), ""));

        // SoulmateListenFragment's pick button: the song picker, liked songs on its first page
        Activity select = AppHarness.start(new Intent(app(), SongSelectActivity.class).putExtra("max", 5));
        ViewPager pager = (ViewPager) select.findViewById(R.id.view_pager);
        ListView liked = (ListView) ((SongSelectActivity.FragmentAdapter) pager.getAdapter())
                .getRegisteredFragment(0).getView().findViewById(android.R.id.list);
        waitFor(() -> liked.getAdapter().getCount() == LIKED.length);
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
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        ArrayList<Song> songs = shadowOf(select).getResultIntent().getParcelableArrayListExtra("songs");
        assertEquals(2, songs.size());

        // the listening page hands them to the manager, and its share button sends them
        manager.addSongList(songs);
        manager.shareSong(new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
                manager.onShareSuccess();
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onFinish() {
            }
        });
        waitFor(() -> !manager.isListening());
        List<String> sent = new ArrayList<>();
        for (Song song : songs) {
            sent.add(song.getMusic_id());
        }
        assertEquals(Collections.singletonList(sent), backend.sharedTo(MOMO));
    }
}
