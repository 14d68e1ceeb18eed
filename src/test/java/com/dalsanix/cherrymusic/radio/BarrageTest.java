/*
 * Tests comments sent on the Night Drive radio through InputActivity. Setup logs in, opens the
 * station and waits until it plays and the send button shows a quota of 10. A posted comment is
 * trimmed and stored by the backend under the current song, lowers the quota to 9, and is read
 * back when the screen opens again. A blank comment is refused with a toast, and nothing reaches
 * the backend. sendButton and shown read the radio screen's state, and openInput moves to the
 * input screen.
 */
package com.dalsanix.cherrymusic.radio;

import static com.dalsanix.cherrymusic.AppHarness.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.InputActivity;
import com.dalsanix.cherrymusic.activitys.RadioMusicActivity;
import com.dalsanix.cherrymusic.models.Barrage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Comments (barrage) on a radio song, sent through InputActivity. */
@RunWith(RobolectricTestRunner.class)
public class BarrageTest extends RadioBase {
    private RadioMusicActivity screen;

    @Before
    public void openNightDrive() throws Exception {
        // Login comes first: setup expects the send button to show a quota only after login.
        login();
        screen = openRadio(NIGHT_DRIVE);
        until("playing, quota shown", () -> player().isStatePlaying()
                && sendButton(screen).equals(screen.getString(R.string.barrage_count, 10)));
    }

    /**
     * The button's text carries the remaining quota, built from the barrage_count string resource.
     */
    private static String sendButton(Activity screen) {
        return ((TextView) screen.findViewById(R.id.btn_send)).getText().toString();
    }

    private static List<String> shown(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list_barrage);
        List<String> messages = new ArrayList<String>();
        // Reads the adapter, not the drawn rows, so comments scrolled out of view still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            messages.add(((Barrage) list.getAdapter().getItem(i)).getMessage());
        }
        return messages;
    }

    private InputActivity openInput() {
        screen.findViewById(R.id.btn_send).performClick();
        // AppHarness.next() yields the activity the click started; the class check fails early if
        // the button opened anything else.
        Activity input = AppHarness.next();
        assertEquals(InputActivity.class, input.getClass());
        return (InputActivity) input;
    }

    @Test
    public void postedCommentComesBackInTheListAndTheCount() throws Exception {
        // Captured before sending, because the backend's comment store is queried by this song id.
        final String song = player().getCurrentSongID();
        InputActivity input = openInput();
        ((EditText) input.findViewById(R.id.edit_text)).setText("  hello radio ");
        input.findViewById(R.id.btn_send).performClick();
        // The input screen's result is handed back to the radio screen by hand; Robolectric only
        // records it.
        returnResult(screen, input.getIntent(), input);
        // The quota drops from 10 to 9 once the server accepts the comment.
        until("sent", () -> sendButton(screen).equals(screen.getString(R.string.barrage_count, 9)));
        assertEquals(screen.getString(R.string.send_barrage_success), ShadowToast.getTextOfLatestToast());
        // "  hello radio " reaches the backend trimmed to "hello radio".
        assertEquals(Collections.singletonList("hello radio"), backend.barrage(2, song));

        // closed and opened again from the list, the screen reads both back from the server
        screen.findViewById(R.id.btn_close).performClick();
        assertTrue(screen.isFinishing());
        final RadioMusicActivity again = openRadio(NIGHT_DRIVE);
        // Reopening does not restart playback: the same song is still current.
        assertEquals(song, player().getCurrentSongID());
        until("list and count", () -> shown(again).contains("hello radio")
                && sendButton(again).equals(again.getString(R.string.barrage_count, 9)));
    }

    @Test
    public void emptyCommentIsNotSent() {
        final String song = player().getCurrentSongID();
        InputActivity input = openInput();
        ((EditText) input.findViewById(R.id.edit_text)).setText("   ");
        input.findViewById(R.id.btn_send).performClick();
        // A blank text of spaces keeps the input screen open.
        assertFalse(input.isFinishing());
        assertEquals(input.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());

        input.findViewById(R.id.btn_close).performClick();
        // The result is still returned after close, so the radio screen's handling of a cancelled
        // input is covered.
        returnResult(screen, input.getIntent(), input);
        // Gives any request the screen might send a second to reach the backend before checking
        // it.
        run(1000);
        assertEquals(Collections.emptyList(), backend.barrage(2, song));
        assertEquals(screen.getString(R.string.barrage_count, 10), sendButton(screen));
        assertTrue(shown(screen).isEmpty());
    }
}
