/*
 * Turns on the desktop lyrics checkbox in the settings while a song plays, then finds the overlay
 * that FloatService added to the window manager. The overlay stays hidden while the app is in
 * front and shows once the app is left. After nine seconds, its first line holds the current lyric
 * and its second line holds the next one.
 */
package com.dalsanix.cherrymusic.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.floatview.FloatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The desktop lyrics window, turned on in the settings. */
@RunWith(RobolectricTestRunner.class)
public class DesktopLyricsTest extends PlayTestBase {

    @Test
    public void showsTheCurrentLineOnceTheAppIsLeft() {
        HomeActivity home = home();
        controller().playSongList(songs(HARBOR_LIGHTS, TIDAL_CLOCK));
        assertTrue(playing("3001"));

        home.findViewById(R.id.tab_setting).performClick();
        // The settings tab's content is built after the click, so the checkbox is polled for
        // before it is clicked.
        assertTrue(until(() -> home.findViewById(R.id.check_desktop_lrc) != null));
        home.findViewById(R.id.check_desktop_lrc).performClick();
        assertTrue(until(() -> services.get(FloatService.class) != null));
        View window = floatWindow();
        assertNotNull(window);
        // The overlay exists as soon as the service starts, but stays gone while the app is in the
        // foreground.
        assertEquals(View.GONE, window.getVisibility());

        leaveApp();
        assertEquals(View.VISIBLE, window.getVisibility());
        // Nine seconds puts the position past the 00:08 line, so that line is current and the
        // following line fills the second row.
        elapse(9000);
        final TextView line = (TextView) window.findViewById(R.id.text_lrc_line1);
        assertTrue(until(() -> "Lanterns float and drift away\n灯笼漂浮，渐渐远去".equals(line.getText().toString())));
        assertEquals("Hold the rope and count to three\n握住缆绳，数到三",
                ((TextView) window.findViewById(R.id.text_lrc_line2)).getText().toString());
    }

    /** The overlay that FloatService added to the window manager. */
    static View floatWindow() {
        // The Robolectric shadow of the window manager lists every view added to it. The overlay
        // is told apart by holding text_lrc_line1, and null means the service has added no such
        // view.
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.text_lrc_line1) != null) {
                return view;
            }
        }
        return null;
    }
}
