/*
 * Tests liking a song from the song menu while logged in. The test waits for the backend to hold
 * only 3001 and for the my-likes tab to show it, then unlikes it from that page's long-press menu
 * until both the backend and the list are empty. It also checks that liking while logged out only
 * shows the login toast.
 */
package com.dalsanix.cherrymusic.mine;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.SongFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Liking songs from the song menu and the my-likes page (/ilike, SongUtil.onLike). */
@RunWith(RobolectricTestRunner.class)
public class LikeTest extends MineTestBase {

    @Test
    public void likedSongShowsInMyLikesAndLeavesItWhenUnliked() {
        login();
        RecyclerView songs = openSelection(0);
        Activity menu = songMenu(songs, 0);
        // In the song menu, layout_fav is the like action, and the backend must end up holding
        // exactly 3001.
        menu.findViewById(R.id.layout_fav).performClick();
        waitFor(() -> backend.likes(UID).equals(Collections.singletonList("3001")));

        tab(R.id.tab_my_like);
        ListView likes = pageList(SongFragment.class);
        waitFor(() -> rowTexts(likes, R.id.text_song_name).equals(Collections.singletonList("Harbor Lights")));

        // the my-likes page's long-press menu unlikes through SongUtil.onLike
        contextMenu(likes, 0, home.getString(R.string.menu_unlike));
        waitFor(() -> backend.likes(UID).isEmpty());
        // The row leaves the list only after the unlike answer returns, so this is waited on apart
        // from the backend.
        waitFor(() -> likes.getAdapter().getCount() == 0);
        assertEquals(home.getString(R.string.remove_like_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likingWhileSignedOutAsksToSignInAndSendsNothing() {
        Activity menu = songMenu(openSelection(0), 0);
        menu.findViewById(R.id.layout_fav).performClick();
        // Runs the app long enough for any like request to be sent before asserting that none
        // arrived.
        AppHarness.run(300);
        assertEquals(home.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.likes(UID).isEmpty());
    }
}
