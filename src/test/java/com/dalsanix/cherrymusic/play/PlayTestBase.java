package com.dalsanix.cherrymusic.play;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.LoginActivity;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.player.MusicService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import server.Backend;

/** Shared setup of the playback tests: the backend, the app's services and the home screen. */
public abstract class PlayTestBase {
    Backend backend;
    private ActivityController<HomeActivity> homeController;
    final Services services = new Services();
    /** Ids of the songs the player reported playing, in order. */
    final List<String> started = new ArrayList<String>();

    @Before
    public void startBackend() throws Exception {
        // Each test starts its own backend.
        backend = AppHarness.startBackend();
    }

    @After
    public void stopBackend() {
        services.stopAll();
        backend.stop();
    }

    static CherryMusicApp app() {
        return (CherryMusicApp) AppHarness.app();
    }

    static MusicController controller() {
        return app().getMusicController();
    }

    /** The home screen as the start page opens it. */
    HomeActivity home() {
        // The receiver is registered before the activity is built, so the first playing state is
        // caught; each call adds another receiver, which would record every id twice.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing state extra reads as -1 and is ignored.
                if (intent.getIntExtra("state", -1) == 3) {
                    started.add(controller().getCurrentSongID());
                }
            }
        }, new IntentFilter("com.dalsanix.cherrymusic.action.STATE_UPDATE"));
        Intent intent = new Intent(AppHarness.app(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Work posted during setup runs before the services are pumped.
        shadowOf(Looper.getMainLooper()).idle();
        services.pump();
        return homeController.get();
    }

    /** The user leaves the app from the home screen (the home key). */
    void leaveApp() {
        // Pausing and then stopping is what the home key does to the activity.
        homeController.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on the login screen and waits for the post-login sync that starts the counter. */
    void login(String phone, String password) {
        Activity login = AppHarness.start(new Intent(app(), LoginActivity.class));
        AppHarness.login(login, phone, password);
        assertTrue(until(() -> app().isLogined()));
        // The post-login sync gets 3 s before init is waited for.
        AppHarness.run(3000);
        assertTrue(until(() -> app().ismInited()));
    }

    /** Songs of the backend's catalog, as its song lists give them. */
    static ArrayList<Song> songs(Song... songs) {
        // A new mutable ArrayList is made because Arrays.asList alone is fixed-size.
        return new ArrayList<Song>(Arrays.asList(songs));
    }

    static final Song HARBOR_LIGHTS = Song.newServerSong("3001", "Harbor Lights", "1001", "Lumen Harbor", "/cover/2001.png", 1, 0);
    static final Song TIDAL_CLOCK = Song.newServerSong("3002", "Tidal Clock", "1001", "Lumen Harbor", "/cover/2001.png", 1, 0);
    static final Song RAIN_CITY = Song.newServerSong("3006", "雨后的城市", "1002", "林夏", "/cover/2002.png", 0, 0);
    static final Song ORBIT_SONG = Song.newServerSong("3008", "Orbit Song", "1003", "Nova Reed", "/cover/2003.png", 3, 0);

    /** Loops the main looper and the services until the condition holds; false after 10 s. */
    boolean until(final Callable<Boolean> condition) {
        // The services are pumped on every poll, before the condition is read.
        return AppHarness.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                services.pump();
                return condition.call();
            }
        });
    }

    /** Until the player last reported playing the song with this id, and still plays it. */
    boolean playing(final String musicId) {
        return until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A song reported earlier may have stopped since, so the current state is checked
                // too.
                return !started.isEmpty() && musicId.equals(started.get(started.size() - 1))
                        && controller().getState() == 3;
            }
        });
    }

    /** Advances the app's clock second by second, with the services and network answers. */
    void elapse(long millis) {
        // Time advances in 1000 ms steps with a shorter last step, so 2500 ms runs as 1000, 1000
        // and 500.
        for (long done = 0; done < millis; done += 1000) {
            services.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, millis - done)));
            // The real 5 ms sleep gives work on other threads time to post back before the looper
            // idles again.
            sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        services.pump();
    }

    /** A finger's tap on a view at (x, y). */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up come at the same point 50 ms apart, so the gesture reads as a tap rather
        // than a move.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    MusicService musicService() {
        return services.get(MusicService.class);
    }
}
