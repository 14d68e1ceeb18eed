package com.dalsanix.cherrymusic.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.LoginActivity;
import com.dalsanix.cherrymusic.views.ArrowEditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import server.Backend;

/** Backend per test; the home screen, the login screen as its pet button opens it, and waits. */
abstract class AccountTestBase {
    /**
     * The same seeded number as CrossTestBase.SAKURA.
     */
    static final String PHONE = "13800000001";

    Backend backend;

    @Before
    public void startBackend() throws Exception {
        // A backend per test, so accounts registered in one test never reach another.
        backend = AppHarness.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static CherryMusicApp app() {
        return (CherryMusicApp) AppHarness.app();
    }

    static HomeActivity home() {
        return (HomeActivity) AppHarness.start(new Intent(app(), HomeActivity.class));
    }

    /** The settings page of the home screen; its pet button opens the login screen when logged out. */
    static Activity openLogin(HomeActivity home) {
        home.findViewById(R.id.tab_setting).performClick();
        AppHarness.run(100);
        home.findViewById(R.id.btn_pet).performClick();
        // This fails if the pet button opened anything but the login screen, as it does when
        // already logged in.
        Activity login = AppHarness.next();
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /** Logs in through the login screen and waits until it closes. */
    static void login(Activity login, String phone, String password) {
        AppHarness.login(login, phone, password);
        // Only a successful login closes the screen; a refused one keeps it open, and waitFor
        // gives false.
        assertTrue(waitFor(login::isFinishing));
    }

    static void type(Activity activity, int id, String text) {
        ((ArrowEditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Creates and starts a service the app asked for (Robolectric only records it), as the system would. */
    @SuppressWarnings("unchecked")
    static void startService(Intent intent) {
        try {
            // The intent must name its component; an implicit intent has none and fails here.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Flags 0 and start id 1, the way a first start by the system looks.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Advances the app's clock in small steps until the condition holds; false after 10 s of real time. */
    static boolean waitFor(Callable<Boolean> condition) {
        // The limit is wall-clock time, so how much app time passes depends on how fast the loop
        // runs. One last check follows the deadline.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                if (condition.call()) {
                    return true;
                }
                AppHarness.run(100);
            }
            return condition.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
