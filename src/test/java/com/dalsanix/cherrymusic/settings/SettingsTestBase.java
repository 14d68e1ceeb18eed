package com.dalsanix.cherrymusic.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import server.Backend;

/**
 * Backend per test, the home screen as the start page opens it (its controller kept, so a
 * recreation can be followed), and the system's part for started services and the network.
 */
abstract class SettingsTestBase {
    Backend backend;
    ActivityController<HomeActivity> homeController;
    /**
     * Keyed by service class name, one controller per service, kept across calls so repeated
     * starts reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startBackend() throws Exception {
        backend = AppHarness.startBackend();
        // Marks the first start as done before any screen opens.
        SettingUtil.setFirstStart(app(), false);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static CherryMusicApp app() {
        return (CherryMusicApp) AppHarness.app();
    }

    /** The home screen as the start page opens it. */
    HomeActivity home() {
        Intent intent = new Intent(app(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The controller is kept so homeController.get() follows a recreation. Idling the main
        // looper runs the work posted while the screen opened.
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return homeController.get();
    }

    /** The home screen's settings page. */
    static void openSettings(Activity home) {
        home.findViewById(R.id.tab_setting).performClick();
        AppHarness.run(100);
    }

    /** Delivers the start requests the app made since the last call, one instance per service. */
    void pumpServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Flags are 0, and the start id is the number of services known so far.
            AppHarness.service(services, intent).withIntent(intent).startCommand(0, services.size());
        }
    }

    /** The running instance of a service the app started, or null. */
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        // Null until pumpServices has delivered a start for that class.
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Loops the app and its services until the condition holds; fails the test otherwise. */
    void until(String what, Callable<Boolean> condition) {
        // Services are pumped on every poll so their work runs between checks.
        assertTrue(what, AppHarness.until(() -> {
            pumpServices();
            return condition.call();
        }));
    }
}
