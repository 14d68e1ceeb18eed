package com.dalsanix.cherrymusic.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.RadioListFragment;
import com.dalsanix.cherrymusic.activitys.RadioMusicActivity;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.models.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** A radio from the discover page's radio tab, its screen and its notification. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest extends RadioBase {

    /** The visibility of the wave of the radio tab's shown row. */
    private int wave(int child) {
        // child is an index among the list's laid-out rows, not an adapter position.
        RadioListFragment page = AppHarness.find(home.getSupportFragmentManager().getFragments(), RadioListFragment.class);
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        return list.getChildAt(child).findViewById(R.id.bezier).getVisibility();
    }

    @Test
    public void radioPlaysItsSongsInTurnWithItsPicture() throws Exception {
        final RadioMusicActivity screen = openRadio(CAFE);
        final TextView title = (TextView) screen.findViewById(R.id.text_title);
        until("first song playing", () -> player().isStatePlaying()
                && title.getText().toString().equals(player().getCurrentSong().getMusic_name()));

        // the top song comes first, then the shuffled random songs after the "-1" divider
        List<Song> list = player().getPlayList();
        assertEquals("3004", player().getCurrentSongID());
        assertEquals("-1", list.get(1).getMusic_id());
        // Random songs are shuffled, so only membership in the radio's set is checked.
        assertTrue(Arrays.asList("3001", "3005", "3007", "3011").contains(list.get(2).getMusic_id()));
        // its row, the last (and only) one the radio tab shows, shows the wave
        assertEquals(View.VISIBLE, wave(0));
        // no comments on this radio
        assertEquals(View.GONE, screen.findViewById(R.id.btn_send).getVisibility());
        // the cover is a picture from /radiopicture, no longer the placeholder
        ImageView cover = (ImageView) screen.findViewById(R.id.image);
        // The placeholder resource is shown first; any other source resource means the loaded
        // picture has replaced it.
        until("picture", () -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.bg_radio_detail);

        // when the 30 s song ends (seeked near its end, as a drag of the time tick does), the
        // next one is the first random song, past the divider
        final String next = list.get(2).getMusic_id();
        // 29000 ms is 1 s before the 30 s song's end; the 2 s run then lets it finish and the
        // player advance.
        player().seekToTime(29000);
        run(2000);
        until("second song playing", () -> next.equals(player().getCurrentSongID()) && player().isStatePlaying()
                && title.getText().toString().equals(player().getCurrentSong().getMusic_name()));

        // the radio notification names the radio and opens its screen
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification may be posted, the radio's, not one per song.
        assertEquals(1, notifications.size());
        assertEquals(CAFE, notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(RadioMusicActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(CAFE, ((RadioItem) tap.getParcelableExtra("radio")).getTitle());
        // Starting the saved intent does what a tap on the notification would, because Robolectric
        // does not fire PendingIntents.
        RadioMusicActivity again = (RadioMusicActivity) AppHarness.start(tap);
        assertEquals(player().getCurrentSong().getMusic_name(),
                ((TextView) again.findViewById(R.id.text_title)).getText().toString());
        assertNotEquals(View.GONE, again.findViewById(R.id.btn_select_index).getVisibility());
    }

    /**
     * The 1280dp height lets all three rows be laid out, which wave(2) needs because it reads
     * laid-out rows only.
     */
    @Test
    @Config(qualifiers = "h1280dp")
    public void allStationsShownTheLastOnesWaveFollowsThePlayer() throws Exception {
        // all three rows fit, the list's load-more footer after them
        openRadio("独立频道");
        until("playing", () -> player().isStatePlaying());
        // The third row is the station just opened, so it shows the wave.
        assertEquals(View.VISIBLE, wave(2));
    }
}
