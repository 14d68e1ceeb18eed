package com.dalsanix.cherrymusic.cross;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.CrossoverParentFragment;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.services.InitService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.Backend;

/**
 * Starts the backend and the app from its launcher to HomeActivity; logs in and opens the
 * crossover page as a user would, and plays the system's part for screens started for a result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class CrossTestBase {
    /** A seeded user (catalog.json) with posts of its own; the other one is MOMO. */
    static final String SAKURA = "13800000001";
    static final String MOMO = "13800000002";

    Backend backend;
    HomeActivity home;

    @Before
    public void startApp() throws Exception {
        // Every test starts from a fresh app, so the intro shows each time.
        backend = AppHarness.startBackend();
        AppHarness.launch(null);
        // 7 s is past the splash's own 6 s limit.
        AppHarness.run(7000);
        Activity intro = AppHarness.next();
        intro.findViewById(R.id.btn_start).performClick();
        home = (HomeActivity) AppHarness.next();
        assertNotNull(home);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    CherryMusicApp app() {
        return (CherryMusicApp) AppHarness.app();
    }

    /** Logs in through the discover page's header button and the login screen. */
    void login(String phone) {
        home.findViewById(R.id.btn_pet).performClick();
        Activity login = AppHarness.next();
        // Only SAKURA has the first password; any other phone is given Momo's.
        AppHarness.login(login, phone, SAKURA.equals(phone) ? "cherry123" : "momo456");
        assertTrue(AppHarness.until(() -> app().isLogined()));
        // Gives the login screen time to close itself after the session is set.
        AppHarness.run(3500);
        assertTrue(login.isFinishing());
        // the sync the login starts: the user's favourite and liked crossovers among others
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
                intent = shadowOf(app()).getNextStartedService()) {
            if (InitService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(InitService.class, intent).create().startCommand(0, 1);
            }
        }
        assertTrue(AppHarness.until(app()::ismInited));
    }

    /** Opens the crossover tab and the given page of it (0 hot, 1 mine, 2 favourites). */
    Fragment crossoverPage(int index) {
        home.findViewById(R.id.tab_my_crossover).performClick();
        AppHarness.run(100);
        Fragment parent = null;
        // If there are several, the last CrossoverParentFragment wins.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CrossoverParentFragment) {
                parent = fragment;
            }
        }
        // the page's own pager comes before the topic pager of the hot list's header
        ((ViewPager) parent.getView().findViewById(R.id.view_pager)).setCurrentItem(index, false);
        AppHarness.run(100);
        // The pages are child fragments, so they are looked up in the parent's manager.
        return parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    static ListView list(View root) {
        return (ListView) root.findViewById(android.R.id.list);
    }

    /** Clicks the row of the crossover with this title; the screen it opens. */
    static Activity open(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Crossover && title.equals(((Crossover) item).getTitle())) {
                // i is an adapter position, headers included, which is what performItemClick
                // takes.
                list.performItemClick(null, i, i);
                return AppHarness.next();
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The view of a list's item (headers left out), scrolled to the top of the list. */
    static View row(ListView list, int item) {
        // Adapter positions count headers first, so item 0 is at the header count.
        int position = item + list.getHeaderViewsCount();
        // setSelection puts the row at the top, so it is the first visible child.
        list.setSelection(position);
        // run(0) lets the pending layout happen so the child exists.
        AppHarness.run(0);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static Crossover crossover(ListView list, int item) {
        // The same header offset as row().
        return (Crossover) list.getAdapter().getItem(item + list.getHeaderViewsCount());
    }

    /** Titles of the crossovers a list shows, headers and footers left out. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // The adapter is null before the first load, which gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Crossover) {
                titles.add(((Crossover) item).getTitle());
            }
        }
        return titles;
    }

    /** The intent of the next screen the app asked for, not started; null if none. */
    static Intent nextIntent() {
        // The intent is taken off the recorded list, so a second call gives the next one.
        return shadowOf(AppHarness.app()).getNextStartedActivity();
    }

    /** Clicks the positive button of the dialog shown last. */
    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shown last must be the one still open.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(0);
    }

    /** Pulls a list's swipe layout down, as a user asking for a refresh does. */
    static void pullToRefresh(View swipe) {
        // All three events share t as their down time. The 1490 px drag within 100 ms reads as a
        // single pull down.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 1500, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1500, 0));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
