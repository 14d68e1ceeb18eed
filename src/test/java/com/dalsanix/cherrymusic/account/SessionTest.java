/*
 * Covers the session around the app's sync service. Momo logs in, the InitService the login asked
 * for is run by hand, and the tests check what the sync puts into the database and settings. They
 * also check what logout clears, and the dialog shown when the backend reports an expired token.
 * Robolectric only records started services, so runInitService takes them from the shadow
 * application and runs the InitService one through startService.
 */
package com.dalsanix.cherrymusic.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.LoginActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.services.InitService;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sync after login, logout, token expiry. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AccountTestBase {
    private static final String MOMO_PHONE = "13800000002";
    private static final String MOMO = "10002";

    /** Momo logs in from the home screen's settings page; the sync the login starts runs to its end. */
    private HomeActivity loginAndSync() throws Exception {
        // Seeds Momo's liked song, favourite and favourite artist in the backend before login, so
        // the sync has them to copy into the database.
        backend.addFavourites(MOMO, "3004", 102, "1003");
        HomeActivity home = home();
        login(openLogin(home), MOMO_PHONE, "momo456");
        runInitService();
        assertTrue(waitFor(app()::ismInited));
        return home;
    }

    /** Runs the InitService that the app asked for. */
    private static void runInitService() {
        // Each getNextStartedService call removes one recorded intent, so services recorded before
        // InitService are skipped and dropped; only the first InitService intent is run.
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
                intent = shadowOf(app()).getNextStartedService()) {
            if (InitService.class.getName().equals(intent.getComponent().getClassName())) {
                startService(intent);
                return;
            }
        }
        throw new AssertionError("InitService not started");
    }

    @Test
    public void loginSyncFillsDatabase() throws Exception {
        loginAndSync();
        DB db = DB.get();
        assertTrue(db.isSongLiked("3004"));
        assertTrue(db.isMyFav("102"));
        assertTrue(db.isMyFavArtist("1003"));
        // Only the crossover and time pair the backend holds as zanned by Momo is recorded; the
        // other pair must stay absent.
        assertTrue(db.isMyZanCrossover("10001", 1451700000));
        assertFalse(db.isMyZanCrossover("10002", 1451800000));
        // Momo's pet decorations come back as the single pair 2 and 1, and the database maps that
        // pair to its icon path.
        assertArrayEquals(new Integer[][]{{2, 1}}, db.getPetDec(MOMO_PHONE));
        assertEquals("/pet/icon/2_1.png", db.getPetIconByDec(new Integer[]{2, 1}));
        // The sync also stores the pet's experience and name in the settings.
        assertEquals(700, SettingUtil.getPetExp(app()));
        assertEquals("Momo", SettingUtil.getPetName(app()));
    }

    @Test
    public void logoutClearsTokenAndSyncedData() throws Exception {
        HomeActivity home = loginAndSync();
        View logout = home.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());

        logout.performClick();
        // The logout reaches the backend too: the wait holds until the backend has dropped Momo's
        // token and the logout button is hidden.
        assertTrue(waitFor(() -> backend.token(MOMO) == null && logout.getVisibility() == View.GONE));
        assertNull(app().getToken());
        assertNull(SettingUtil.getUid(app()));
        assertFalse(DB.get().isSongLiked("3004"));
        assertFalse(DB.get().isMyFav("102"));
        assertFalse(DB.get().isMyFavArtist("1003"));
        assertFalse(DB.get().isMyZanCrossover("10001", 1451700000));
        // the phone number stays for the next login
        assertEquals(MOMO_PHONE, SettingUtil.getPhone(app()));
    }

    @Test
    public void expiredTokenAsksToLogInAgain() throws Exception {
        HomeActivity home = home();
        login(openLogin(home), MOMO_PHONE, "momo456");
        // The token is expired on the backend after login and before the sync runs, so the sync
        // works with a token the backend no longer accepts.
        backend.expireToken(app().getToken());
        runInitService();

        String message = home.getString(R.string.token_out_of_date);
        // Waits for an alert whose message is the token_out_of_date string.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The app is logged out while the dialog is still showing; only the positive button then
        // opens the login screen.
        assertTrue(waitFor(() -> !app().isLogined()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.run(100);
        Activity login = AppHarness.next();
        assertEquals(LoginActivity.class, login.getClass());
    }
}
