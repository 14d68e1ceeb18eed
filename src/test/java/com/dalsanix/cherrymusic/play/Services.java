package com.dalsanix.cherrymusic.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.dalsanix.cherrymusic.AppHarness;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The system's part for the app's started services, which Robolectric only records: one instance
 * per service class, created on its first start, given every start command in order, destroyed
 * when stopped by the app or by itself.
 */
final class Services {
    private final Map<String, ServiceController<? extends Service>> running =
            new LinkedHashMap<String, ServiceController<? extends Service>>();
    /**
     * Grows across every start and is never reset, not even by stopAll, so each start command gets
     * a new ID.
     */
    private int startId;

    /** Delivers the start and stop requests that the app made since the last call. */
    void pump() {
        ShadowApplication app = shadowOf(AppHarness.app());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            // A service that stopped itself is dropped from running before the next start is
            // delivered.
            reap();
            AppHarness.service(running, intent).withIntent(intent).startCommand(0, ++startId);
        }
        // Stops are handled after all starts, so a service both started and stopped in one pump
        // ends destroyed.
        while ((intent = app.getNextStoppedService()) != null) {
            // Keyed by class name, as in get(); a stop for a service that is not running is
            // ignored.
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        // Catches services that stopped themselves while handling the start commands just
        // delivered.
        reap();
    }

    /** Destroys every running service, as the system does when the app's process ends. */
    void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** The running instance of a service, or null. */
    <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    private void reap() {
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (String name : new ArrayList<String>(running.keySet())) {
            ServiceController<? extends Service> controller = running.get(name);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                running.remove(name);
                controller.destroy();
            }
        }
    }
}
