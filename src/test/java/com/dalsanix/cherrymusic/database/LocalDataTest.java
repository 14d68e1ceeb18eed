/*
 * Checks two local stores against their rules, search history and liked songs, on the app that
 * Robolectric creates anew for each test.
 */
package com.dalsanix.cherrymusic.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalsanix.cherrymusic.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Local data: DB writes and reads through MyProvider, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    @Test
    public void searchHistoryKeepsNewestFirstWithoutRepeats() {
        DB db = DB.get();
        assertTrue(db.getSearchHistory().isEmpty());
        db.addSearchHistory("rain");
        db.addSearchHistory("river");
        db.addSearchHistory("rain");
        db.addSearchHistory("");
        // Adding "rain" again moves it ahead of "river" without a second copy, and the empty
        // string is never kept.
        assertEquals(Arrays.asList("rain", "river"), db.getSearchHistory());
        // Deleting an entry that is not stored returns -1.
        assertEquals(-1, db.deleteSearchHistory(""));
    }

    @Test
    public void likedSongIsStoredOnce() {
        DB db = DB.get();
        Song song = new Song("m1", "Morning", "s1", "Ann", "/c/m1.png", 1, 0, 0, false);
        assertFalse(db.isSongLiked("m1"));
        db.addMyLike(song);
        assertTrue(db.isSongLiked("m1"));
        // Liking the same song a second time returns null.
        assertNull(db.addMyLike(song));
        // Unliking by music id clears the liked mark.
        db.deleteMyLike("m1");
        assertFalse(db.isSongLiked("m1"));
    }
}
