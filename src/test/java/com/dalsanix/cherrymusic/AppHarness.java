package com.dalsanix.cherrymusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.dalsanix.cherrymusic.activitys.IntroActivity;
import com.dalsanix.cherrymusic.player.MusicService;
import com.dalsanix.cherrymusic.views.ArrowEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.Backend;

/**
 * The host's part for tests: the backend stand-in, the main looper, MediaPlayer's media info, and
 * starting the activities that the app asks for, as a phone would; also the steps several test
 * folders share: running the services the app starts, activity results, frames, the network, login.
 */
public final class AppHarness {
    /** The services runServices and deliverMusicService created, by class name; emptied per test. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private AppHarness() {
    }

    /** The app's AsyncTasks of the running test. */
    private static ExecutorService asyncTasks;

    /**
     * Starts the backend stand-in and gives every media source 30 s of audio; forgets the last
     * test's services. The app's AsyncTasks run in order on a thread of this test's own: one that
     * an earlier test left waiting for its main looper (MusicService's cover load through Glide's
     * get()) would otherwise hold up Robolectric's shared serial executor.
     */
    public static Backend startBackend() throws IOException {
        // Each test gets a new application, so controllers kept from the last test must not be
        // reused.
        services.clear();
        if (asyncTasks != null) {
            // Interrupts a task the last test left blocked.
            asyncTasks.shutdownNow();
        }
        // One thread keeps the AsyncTasks in the order they were executed.
        asyncTasks = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // 30000 ms duration with no preparation delay.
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
        // 100 ms steps, each with a short real sleep, let the backend's threads answer between
        // steps, e.g. 250 ms runs as 100, 100, 50.
        long step = 100;
        for (long done = 0; done < millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
            sleep(5);
        }
        // Runs what the last step posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false if it doesn't within 30 s of real time. */
    public static boolean until(Callable<Boolean> condition) {
        // Real time bounds the wait, because idle() does not advance the looper's clock.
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
            // Wraps the condition's checked exceptions, so callers need not declare them.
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
            // setup() takes the activity through create, start, post-create, resume and visible.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs what the activity posted while starting.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the app and passes the splash (and the intro, on a first start); what it shows then. */
    public static Activity launchToHome() {
        launch(null);
        // the splash moves on after its page's animation, or after 6 s
        run(7000);
        Activity activity = next();
        // The intro shows only on a first start, and its start button leads on to the next screen.
        if (activity instanceof IntroActivity) {
            activity.findViewById(R.id.btn_start).performClick();
            activity = next();
        }
        run(500);
        return activity;
    }

    /** Types the phone number and password into the login screen and taps its login button. */
    public static void login(Activity login, String phone, String password) {
        ((ArrowEditText) login.findViewById(R.id.edit_number)).setText(phone);
        ((ArrowEditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Runs the services the app has started since the last call, as the system would: a service
     * that stopped is destroyed, and a new start creates it again.
     */
    public static void runServices() {
        // Stops are handled before starts, so a stop followed by a start in one batch ends with a
        // fresh instance.
        for (Intent stopped = shadowOf(app()).getNextStoppedService(); stopped != null;
                stopped = shadowOf(app()).getNextStoppedService()) {
            ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        // Iterates over a copy, because destroyed controllers are removed from the map inside the
        // loop.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.values().remove(controller);
                controller.destroy();
            }
        }
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
                intent = shadowOf(app()).getNextStartedService()) {
            // Each start lets 100 ms of the app's clock pass, so work the service posted runs
            // before the next intent.
            service(services, intent).withIntent(intent).startCommand(0, 1);
            run(100);
        }
    }

    /**
     * The instance of the service an intent starts, by class name: the one in running, else one
     * created now and put there, as the system keeps one instance per service.
     */
    @SuppressWarnings("unchecked")
    public static ServiceController<? extends Service> service(
            Map<String, ServiceController<? extends Service>> running, Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // create() runs onCreate once. Later intents for this class reuse the same
                // controller.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        return controller;
    }

    /** Loops the app (and the services it starts, runServices) until the condition holds; fails after 30 s. */
    public static void waitFor(Callable<Boolean> condition) {
        // Running the services inside the loop lets ones the app starts while waiting take part.
        assertTrue("timed out", until(() -> {
            runServices();
            return condition.call();
        }));
    }

    /**
     * Delivers the intents the app sent to MusicService, as the system would (one instance, created
     * on the first); the app's starts of other services are dropped.
     */
    public static void deliverMusicService() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<? extends Service> musicService = services.get(MusicService.class.getName());
                if (musicService == null) {
                    musicService = Robolectric.buildService(MusicService.class, intent).create();
                    services.put(MusicService.class.getName(), musicService);
                }
                // Flags 0 and startId 1 on every delivery. Stops are not handled here.
                musicService.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Hands a screen started for a result the answer of the screen it started, as the system does. */
    public static void answer(Activity caller, Intent request, int resultCode, Intent data) {
        shadowOf(caller).receiveResult(request, resultCode, data);
        // With 0 the stepping loop does no work; the final idle runs the result callbacks.
        run(0);
    }

    /** Passes the result a finished app screen set back to the screen that started it. */
    public static void returnResult(Activity caller, Intent request, Activity started) {
        // Only a finishing screen has set the result it hands back.
        assertTrue(started.isFinishing());
        answer(caller, request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /**
     * Lets 16 ms of the app's clock pass and draws the activity's window, as the screen does for a
     * frame (Robolectric draws none itself, so a ViewPager's smooth scroll never settles without).
     */
    public static void drawFrame(Activity activity) {
        run(16);
        // An 8x8 bitmap is enough: the draw pass drives the scrolling, not the picture.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** The first fragment of the class among the fragments and theirs, at any depth; null if none. */
    public static <T extends Fragment> T find(List<Fragment> fragments, Class<T> cls) {
        if (fragments == null) {
            return null;
        }
        // Depth first: a fragment's own children are searched before its later siblings.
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

    /** The phone joins the network of the type (or none, for -1) and says so. */
    public static void connect(int type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both types are set on every call, so only the chosen one is up, and -1 leaves both down.
        for (int t : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean up = t == type;
            // Subtype 0, marked available.
            shadowOf(manager).setNetworkInfo(t, ShadowNetworkInfo.newInstance(
                    up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true,
                    up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        // The broadcast tells the app's receivers, and the idle below delivers it.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
