package com.dalsanix.cherrymusic.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.LoginResult;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Backend;

/** Backend stand-in up for each test, plus the phone's part for services and sign-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartTestBase {
    /** StartPageActivity3's fallback: the splash moves on after 6 s when its page never calls back. */
    static final long SPLASH_TIMEOUT = 6000;

    /**
     * A fresh backend for each test, stopped after it.
     */
    Backend backend;
    /**
     * One controller per service class, so later commands reach the same instance, as with a
     * running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents are marked by identity, so each start request runs once even when two look alike.
     */
    private final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

    @Before
    public void startBackend() throws Exception {
        backend = AppHarness.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static CherryMusicApp app() {
        return (CherryMusicApp) AppHarness.app();
    }

    /** Launches the launcher (or the intent) and runs the splash to its end; returns what it started. */
    static Activity startApp(Intent intent) {
        AppHarness.launch(intent);
        AppHarness.run(SPLASH_TIMEOUT);
        Activity next = AppHarness.next();
        assertNotNull("the splash started nothing", next);
        return next;
    }

    /** Runs the class's services that the app asked for since the last call, as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T runService(Class<T> cls) {
        T service = null;
        for (Intent intent : shadowOf(AppHarness.app()).getAllStartedServices()) {
            // add gives false for an intent handled on an earlier call, so it is skipped.
            if (!cls.getName().equals(intent.getComponent().getClassName()) || !handled.add(intent)) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                // Created only on the first command of that class, so onCreate runs once.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // The start id is the count of handled intents of every class, so ids rise but may
            // skip: the third handled intent gets 3.
            controller.withIntent(intent).startCommand(0, handled.size());
            service = (T) controller.get();
        }
        // The service of the last command run, or null when none was waiting.
        return service;
    }

    /** The user signed in on an earlier run: the store holds the token as LoginFragment keeps it. */
    static LoginResult signIn(String phone, String password) {
        // A real login against the backend; when it fails, call gives null and the next line
        // throws.
        LoginResult result = call(h -> RequestManager.login(phone, password, h));
        app().setToken(result.getToken());
        SettingUtil.setPhone(app(), phone);
        SettingUtil.setUid(app(), result.getUid());
        return result;
    }

    interface Builder<T> {
        Request<T> build(OnHttpResultHandler<T> handler);
    }

    /** Sends one of the app's requests through its queue and waits for the answer; null on an error. */
    static <T> T call(Builder<T> builder) {
        final List<T> result = new ArrayList<>();
        // An array so the anonymous handler can set it.
        final boolean[] done = new boolean[1];
        app().addRequest(builder.build(new OnHttpResultHandler<T>() {
            @Override
            public void onSuccess(T t) {
                result.add(t);
            }

            @Override
            public void onError(int ret, String msg) {
            }

            @Override
            public void onFinish() {
                // Ends the wait after success and error alike.
                done[0] = true;
            }
        }));
        // If the request never finishes, until gives false and the test fails.
        assertTrue(AppHarness.until(() -> done[0]));
        return result.isEmpty() ? null : result.get(0);
    }
}
