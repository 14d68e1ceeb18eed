/*
 * Sets the settings page's sleep timer to 15 minutes and advances the clock past its end. At 10
 * minutes playback still runs (state 3) and the timer text, written with a full-width colon, reads
 * 05：xx or 04：xx. Two seconds after the 15-minute mark, MusicService and AutoStopService have both
 * been destroyed and the controller reports state 1.
 */
package com.dalsanix.cherrymusic.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.services.AutoStopService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sleep timer of the settings page. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest extends PlayTestBase {

    @Test
    public void stopsPlaybackWhenItEnds() {
        HomeActivity home = home();
        controller().playSongList(songs(HARBOR_LIGHTS, TIDAL_CLOCK));
        assertTrue(playing("3001"));

        home.findViewById(R.id.tab_setting).performClick();
        // The tap's position is derived from the bar's width, so the test waits for layout; at
        // width 0 every tap would land at x = 0.
        assertTrue(until(() -> home.findViewById(R.id.timer_progress_bar) != null
                && home.findViewById(R.id.timer_progress_bar).getWidth() > 0));
        // a tap on the bar's first point: 15 minutes
        View bar = home.findViewById(R.id.timer_progress_bar);
        tap(bar, bar.getWidth() * 0.22f, bar.getHeight() / 2f);
        assertTrue(until(() -> services.get(AutoStopService.class) != null));
        TextView timer = (TextView) home.findViewById(R.id.text_timer);
        // The fresh timer shows 15：00 with a full-width colon.
        assertEquals("15\uff1a00", timer.getText().toString());

        elapse(10 * 60 * 1000);
        assertEquals(3, controller().getState());
        // 15:00 minus 10 minutes leaves 5:00; one second tick more or less gives 05：00 or 04：59,
        // hence the pattern.
        assertTrue(timer.getText().toString().matches("0[45]\uff1a\\d\\d"));

        // 5 minutes plus 2 s takes the clock just past the 15-minute mark.
        elapse(5 * 60 * 1000 + 2000);
        assertTrue(until(() -> musicService() == null));
        assertEquals(1, controller().getState());
        assertNull(services.get(AutoStopService.class));
    }
}
