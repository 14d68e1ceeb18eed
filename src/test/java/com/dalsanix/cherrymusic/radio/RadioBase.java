package com.dalsanix.cherrymusic.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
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
import com.dalsanix.cherrymusic.player.MusicService;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.ArrowEditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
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
    private ServiceController<MusicService> musicService;

    @Before
    public void startApp() throws Exception {
        backend = AppHarness.startBackend();
        SettingUtil.setFirstStart(AppHarness.app(), false);
        AppHarness.launch(null);
        AppHarness.run(7000);
        Activity next = AppHarness.next();
        assertTrue(String.valueOf(next), next instanceof HomeActivity);
        home = (HomeActivity) next;
    }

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
        ((ArrowEditText) login.findViewById(R.id.edit_number)).setText("13800000001");
        ((ArrowEditText) login.findViewById(R.id.edit_password)).setText("cherry123");
        login.findViewById(R.id.btn_login).performClick();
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
        RadioListFragment page = find(home.getSupportFragmentManager().getFragments(), RadioListFragment.class);
        final ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        Bitmap frame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            AppHarness.run(16);
            home.getWindow().getDecorView().draw(new Canvas(frame));
        }
        until("radio list", () -> position(list, title) >= 0);
        int position = position(list, title);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        Activity radio = AppHarness.next();
        assertEquals(RadioMusicActivity.class, radio.getClass());
        return (RadioMusicActivity) radio;
    }

    private static int position(ListView list, String title) {
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof RadioItem && title.equals(((RadioItem) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** Hands the result of a finished activity back to the activity that started it. */
    static void returnResult(Activity caller, Activity started) {
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
    }

    /** Delivers the intents the app sent to MusicService, as the system would. */
    void deliverServices() {
        Intent intent;
        while ((intent = shadowOf(AppHarness.app()).getNextStartedService()) != null) {
            if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                if (musicService == null) {
                    musicService = Robolectric.buildService(MusicService.class, intent).create();
                }
                musicService.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Loops the app and its service until the condition holds; fails the test otherwise. */
    void until(String what, final Callable<Boolean> condition) {
        assertTrue(what, AppHarness.until(() -> {
            deliverServices();
            return condition.call();
        }));
    }

    /** Advances the app's clock, delivering service intents on the way. */
    void run(long millis) {
        for (long done = 0; done < millis; done += 200) {
            AppHarness.run(200);
            deliverServices();
        }
    }

    static <T extends Fragment> T find(List<Fragment> fragments, Class<T> cls) {
        if (fragments == null) {
            return null;
        }
        for (Fragment f : fragments) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
            if (f != null) {
                T child = find(f.getChildFragmentManager().getFragments(), cls);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
