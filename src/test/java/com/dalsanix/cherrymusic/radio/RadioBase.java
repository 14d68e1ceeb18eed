package com.dalsanix.cherrymusic.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.LoginActivity;
import com.dalsanix.cherrymusic.activitys.RadioListFragment;
import com.dalsanix.cherrymusic.activitys.RadioMusicActivity;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.Callable;

import server.Backend;

/**
 * Shared setup of the radio tests: the backend stand-in, the app started from its launcher to
 * HomeActivity, the radio tab of the discover page, and the system's part for MusicService and
 * for activity results (Robolectric only records them).
 */
abstract class RadioBase {
    static final String CAFE = "午后咖啡";
    static final String NIGHT_DRIVE = "Night Drive";

    Backend backend;
    HomeActivity home;

    @Before
    public void startApp() throws Exception {
        backend = AppHarness.startBackend();
        // With first start turned off, the launch is expected to end on HomeActivity, as checked
        // below.
        SettingUtil.setFirstStart(AppHarness.app(), false);
        AppHarness.launch(null);
        // Advances the clock 7 s so the launcher has moved on before next() is read.
        AppHarness.run(7000);
        Activity next = AppHarness.next();
        // The message names whatever activity opened instead.
        assertTrue(String.valueOf(next), next instanceof HomeActivity);
        home = (HomeActivity) next;
    }

    /**
     * Runs after every test, failed ones included, so each test's startBackend begins with a new
     * backend.
     */
    @After
    public void stopBackend() {
        backend.stop();
    }

    static MusicController player() {
        return ((CherryMusicApp) AppHarness.app()).getMusicController();
    }

    /** Logs in through the login screen that the discover page's pet button opens. */
    void login() {
        home.findViewById(R.id.btn_pet).performClick();
        Activity login = AppHarness.next();
        assertEquals(LoginActivity.class, login.getClass());
        AppHarness.login(login, "13800000001", "cherry123");
        until("logged in", () -> ((CherryMusicApp) AppHarness.app()).isLogined());
        // the login screen closes 3 s after the answer
        run(3500);
        assertTrue(login.isFinishing());
    }

    /**
     * Taps the radio tab, drawing frames while the pager scrolls to it, and taps the station of
     * that title once the list is loaded; returns the radio screen the app opens.
     */
    RadioMusicActivity openRadio(String title) throws Exception {
        ((ViewGroup) ((TabLayout) home.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(1).performClick();
        RadioListFragment page = AppHarness.find(home.getSupportFragmentManager().getFragments(), RadioListFragment.class);
        final ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        // Bounded at 100 frames; if the adapter never arrives, the until() below fails the test.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            AppHarness.drawFrame(home);
        }
        until("radio list", () -> position(list, title) >= 0);
        int position = position(list, title);
        // getChildAt takes an index among laid-out rows, so the adapter position is offset by the
        // first visible one, and the row has to be on screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        Activity radio = AppHarness.next();
        assertEquals(RadioMusicActivity.class, radio.getClass());
        return (RadioMusicActivity) radio;
    }

    private static int position(ListView list, String title) {
        // The adapter is checked on every pass, giving -1 until it is set; items that are not a
        // RadioItem (headers, footers) are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof RadioItem && title.equals(((RadioItem) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Loops the app and its service until the condition holds; fails the test otherwise. */
    void until(String what, final Callable<Boolean> condition) {
        assertTrue(what, AppHarness.until(() -> {
            // Delivers MusicService intents before each check, since otherwise the started service
            // never runs.
            AppHarness.deliverMusicService();
            return condition.call();
        }));
    }

    /** Advances the app's clock, delivering service intents on the way. */
    void run(long millis) {
        // Steps of 200 ms let service intents raised along the way be delivered; a duration that
        // is not a multiple of 200 rounds up, so 3500 runs 3600 ms.
        for (long done = 0; done < millis; done += 200) {
            AppHarness.run(200);
            AppHarness.deliverMusicService();
        }
    }
}
