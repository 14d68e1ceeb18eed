/*
 * Opens the now-playing screen from the home screen's mini player and checks the title, the lyric
 * highlight and the extras page. The lyric highlight is checked both after time passes and after a
 * seek past the last line. The extras page is checked by opening a related selection and by adding
 * a singer's song to the play list. Each test first goes through nowPlaying, which starts a
 * two-song list and waits for 3001 before the tap. currentLine finds the highlighted lyric by its
 * white text colour among the rows the list has laid out.
 */
package com.dalsanix.cherrymusic.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.NowPlayingActivity;
import com.dalsanix.cherrymusic.activitys.SelectionDetailActivity;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.views.LrcView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The now-playing screen, its lyrics and its extras page. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends PlayTestBase {

    /** The home screen's mini player opens the playing screen of the song it plays. */
    private NowPlayingActivity nowPlaying() {
        // Playback must reach 3001 before the mini player is tapped, so the playing screen opens
        // on that song.
        Activity home = home();
        controller().playSongList(songs(HARBOR_LIGHTS, TIDAL_CLOCK));
        assertTrue(playing("3001"));
        home.findViewById(R.id.layout_song).performClick();
        // AppHarness.next gives the activity that the tap started.
        return (NowPlayingActivity) AppHarness.next();
    }

    @Test
    public void showsTitleAndTheLyricLineOfThePosition() {
        NowPlayingActivity screen = nowPlaying();
        assertEquals("Harbor Lights", ((TextView) screen.findViewById(R.id.text_song_name)).getText().toString());

        // a tap on the cover turns it to the lyrics
        tap(screen.findViewById(R.id.cover_view), 10, 10);
        // The lyric view is only checked after the cover tap, which is what makes it visible.
        final LrcView lrc = (LrcView) screen.findViewById(R.id.lrc_view);
        assertEquals(View.VISIBLE, lrc.getVisibility());
        // the header, five lines and the footer
        assertTrue(until(() -> lrc.getCount() == 7));

        // Nine seconds moves the position past the 00:08 line.
        elapse(9000);
        // the line of 00:08, with its translation
        assertTrue(until(() -> "Lanterns float and drift away\n灯笼漂浮，渐渐远去".equals(currentLine(lrc))));
    }

    @Test
    public void aSeekPastTheLastLyricLineHighlightsThatLine() {
        NowPlayingActivity screen = nowPlaying();
        tap(screen.findViewById(R.id.cover_view), 10, 10);
        final LrcView lrc = (LrcView) screen.findViewById(R.id.lrc_view);
        assertTrue(until(() -> lrc.getCount() == 7));

        // the last line is at 00:16; 00:20 matches no line's time
        controller().seekToTime(20000);
        // At 20 s no line starts, yet the highlight lands on the latest line already begun, the
        // 00:16 one, rather than on none.
        assertTrue(until(() -> "Harbor lights will carry me\n港口的灯会载我回家".equals(currentLine(lrc))));
    }

    @Test
    public void extraPageOpensARelatedSelection() {
        NowPlayingActivity screen = nowPlaying();
        screen.findViewById(R.id.btn_extra).performClick();

        // The extras page builds its list after the click, so the list is polled for before its
        // first row is tapped.
        assertTrue(until(() -> screen.findViewById(android.R.id.list) != null));
        ListView selections = (ListView) screen.findViewById(android.R.id.list);
        selections.performItemClick(selections.getChildAt(0), 0, 0);

        Activity detail = AppHarness.next();
        assertTrue(detail instanceof SelectionDetailActivity);
        // The selection travels to the detail screen as a Parcelable extra, and the detail screen
        // shows that selection's content text.
        Selection selection = detail.getIntent().getParcelableExtra("selection");
        assertEquals("海边的夏天", selection.getTitle());
        TextView content = (TextView) detail.findViewById(R.id.text_content);
        assertEquals("Songs for a summer by the sea.", content.getText().toString());
    }

    @Test
    public void longPressOnARelatedSongAddsItToThePlayList() {
        NowPlayingActivity screen = nowPlaying();
        screen.findViewById(R.id.btn_extra).performClick();
        // the selections, then the singer's other songs
        assertTrue(until(() -> screen.findViewById(R.id.layout_content) != null
                && ((ViewGroup) screen.findViewById(R.id.layout_content)).getChildCount() == 2));
        ViewGroup content = (ViewGroup) screen.findViewById(R.id.layout_content);
        // The second child of layout_content holds the singer's other songs; its list is a
        // separate ListView inside that child.
        ListView songs = (ListView) content.getChildAt(1).findViewById(android.R.id.list);

        // performLongClick returns true only if a listener handled the long press, which here
        // opens the song's options dialog.
        assertTrue(songs.getChildAt(0).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Add to play list is expected as the dialog's last item, so its index is the item count
        // minus one.
        int add = items.getAdapter().getCount() - 1;
        assertEquals(screen.getString(R.string.add_to_playlist), String.valueOf(items.getAdapter().getItem(add)));
        // The click needs no row view, only the position and id of that last item.
        items.performItemClick(null, add, add);
        assertEquals(screen.getString(R.string.add_to_playlist_success), ShadowToast.getTextOfLatestToast());
    }

    /** The highlighted row of the lyric list (LrcView's white current line), or null. */
    static String currentLine(ListView list) {
        // Only rows the list has laid out are checked, so a highlighted line scrolled out of view
        // yields null, and until keeps polling.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text);
            // 0xffffffff is opaque white, the colour LrcView gives its current line.
            if (text != null && text.getCurrentTextColor() == 0xffffffff) {
                return text.getText().toString();
            }
        }
        return null;
    }
}
