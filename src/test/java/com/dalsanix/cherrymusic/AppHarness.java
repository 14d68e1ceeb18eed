package com.dalsanix.cherrymusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.Backend;

/**
 * The host's part for tests: the backend stand-in, the main looper, MediaPlayer's media info, and
 * starting the activities that the app asks for, as a phone would.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /** The app's AsyncTasks of the running test. */
    private static ExecutorService asyncTasks;

    /**
     * Starts the backend stand-in and gives every media source 30 s of audio. The app's AsyncTasks
     * run in order on a thread of this test's own: one that an earlier test left waiting for its
     * main looper (MusicService's cover load through Glide's get()) would otherwise hold up
     * Robolectric's shared serial executor.
     */
    public static Backend startBackend() throws IOException {
        if (asyncTasks != null) {
            asyncTasks.shutdownNow();
        }
        asyncTasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(30000, 0);
            }
        });
        return Backend.start();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper over the given span of the app's clock, letting network answers in. */
    public static void run(long millis) {
        long step = 100;
        for (long done = 0; done < millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
            sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false if it doesn't within 30 s of real time. */
    public static boolean until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                sleep(10);
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the manifest's MAIN/LAUNCHER activity, or the given intent. */
    public static Activity launch(Intent intent) {
        if (intent == null) {
            intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        }
        return start(intent);
    }

    /** The next activity that the app started, created and resumed; null if it started none. */
    public static Activity next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Creates and resumes the activity of an intent, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
