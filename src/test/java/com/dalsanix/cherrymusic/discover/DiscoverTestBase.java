package com.dalsanix.cherrymusic.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.LoginActivity;
import com.dalsanix.cherrymusic.activitys.SelectionFragment;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.Event;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.Backend;

/**
 * Shared setup of the discover tests: the backend stand-in, the app started from its launcher to
 * HomeActivity, whose first page is the selection list, and the system's part for MusicService
 * (Robolectric only records started services).
 */
abstract class DiscoverTestBase {
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppHarness.startBackend();
        // openHome expects HomeActivity right after the splash. Clearing the first-start flag
        // keeps it on that path.
        SettingUtil.setFirstStart(AppHarness.app(), false);
    }

    @After
    public void stopBackend() {
        // Each test starts its own backend, so stop it here or the next start may find it still
        // running.
        backend.stop();
    }

    static CherryMusicApp app() {
        return (CherryMusicApp) AppHarness.app();
    }

    static MusicController player() {
        return app().getMusicController();
    }

    /** Starts the app from its launcher, past the splash, and returns HomeActivity. */
    static HomeActivity openHome() {
        AppHarness.launch(null);
        // Seven seconds of app time let the splash finish and start HomeActivity.
        AppHarness.run(7000);
        Activity home = AppHarness.next();
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        return (HomeActivity) home;
    }

    /** The selection page of the home screen, once its first page of selections is shown. */
    static SelectionFragment selections(HomeActivity home) {
        final SelectionFragment page = find(home, SelectionFragment.class);
        final ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        // More than two rows means the selections themselves have loaded.
        until("selections load", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        return page;
    }

    /** The banner page of the given index, once the pager has been paged to it. */
    static View banner(ViewPager pager, int index) {
        pager.setCurrentItem(index, false);
        // Run briefly so the pager lays the page out before its position is read.
        AppHarness.run(100);
        // pages sit side by side, page i at i pager widths
        for (int i = 0; i < pager.getChildCount(); i++) {
            // At width 480, index 2 sits at 960.
            if (pager.getChildAt(i).getLeft() == index * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no banner " + index);
    }

    /** Drags the list up, a screen at a time, until the condition holds, as a user scrolls to its end. */
    static void scrollUntil(ListView list, Callable<Boolean> condition) throws Exception {
        // Drag down the middle, starting 10 px above the bottom edge.
        int x = list.getWidth() / 2;
        int bottom = list.getHeight() - 10;
        // At most 60 drags. If the condition still fails, until() waits up to 10 s and then fails.
        for (int n = 0; n < 60 && !condition.call(); n++) {
            // slow moves, so the list scrolls under the finger and doesn't fling
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
            for (int i = 1; i <= 4; i++) {
                // Four moves 2 s apart, each a quarter of the way. With bottom 800 they land at
                // 603, 405, 208 and 10.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 2000, MotionEvent.ACTION_MOVE, x,
                        bottom - i * (bottom - 10) / 4, 0));
            }
            // Lift at 10, where the last move ended, so the up adds no speed.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, x, 10, 0));
            AppHarness.run(100);
        }
        until("scrolled", condition);
    }

    /** Delivers a clicked push notification to the app, as the MiPush service would. */
    static void push(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        message.setNotified(true);
        // setPackage keeps the broadcast to the app's own receiver.
        app().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app().getPackageName())
                .putExtra("key_message", message));
        AppHarness.run(100);
    }

    /** The share events (event 9) stored for upload, as "kind:id". */
    static List<String> shareEvents() {
        List<String> shares = new ArrayList<String>();
        for (Event event : DB.get().getAllEvent()) {
            if (event.getEvent_id() == 9) {
                shares.add(event.getP1() + ":" + event.getP2());
            }
        }
        return shares;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next activity the app started, created and resumed; fails if it is not of that class. */
    static <T extends Activity> T next(Class<T> cls) {
        Activity activity = AppHarness.next();
        // The class must match exactly. A subclass, or no activity at all, fails.
        assertEquals(cls, activity == null ? null : activity.getClass());
        return cls.cast(activity);
    }

    /** Logs in through the login screen that the discover page's pet button opens. */
    static void login(HomeActivity home) {
        home.findViewById(R.id.btn_pet).performClick();
        LoginActivity login = next(LoginActivity.class);
        AppHarness.login(login, "13800000001", "cherry123");
        until("login", login::isFinishing);
    }

    /** Loops the app until the song is playing, delivering its MusicService intents. */
    void untilPlaying(String musicId) {
        until("playing " + musicId, () -> {
            // Robolectric only records started services, so their intents are delivered on every
            // pass.
            AppHarness.deliverMusicService();
            return musicId.equals(player().getCurrentSongID()) && player().isStatePlaying();
        });
    }

    /** Advances the app's clock in small steps until the condition holds; fails after 10 s of real time. */
    static void until(String what, Callable<Boolean> condition) {
        // The deadline uses the wall clock, since the app's clock moves only with run.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // The message names what was being waited for when the 10 s run out.
                assertTrue(what, System.currentTimeMillis() < end);
                AppHarness.run(100);
            }
        } catch (Exception e) {
            // Checked exceptions from the condition are rethrown unchecked. Assertion failures are
            // Errors, not Exceptions, so they pass through as they are.
            throw new RuntimeException(e);
        }
    }

    /** The first fragment of the class among the activity's fragments, at any depth. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> cls) {
        return AppHarness.find(activity.getSupportFragmentManager().getFragments(), cls);
    }
}
