package com.dalsanix.cherrymusic.pet;

import static com.dalsanix.cherrymusic.AppHarness.runServices;
import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.ContactSelectActivity;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.LoginActivity;
import com.dalsanix.cherrymusic.activitys.PetActivity;
import com.dalsanix.cherrymusic.activitys.SoulmateDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.Backend;

/**
 * The app from its launcher up to the home screen, signing in through the pet button, the pet
 * screen the same button then opens, and the phone's part: running the services the app starts.
 */
@Config(qualifiers = "w360dp-h1280dp")
public abstract class PetTestBase {
    /** The seeded users of catalog.json: Sakura (exp 4000, wears 1_2 and 3_4) and Momo. */
    static final String SAKURA_PHONE = "13800000001";
    /**
     * Backend calls take these user ids. The app's screens use the phone numbers.
     */
    static final String SAKURA = "10001";
    static final String MOMO_PHONE = "13800000002";
    static final String MOMO = "10002";

    Backend backend;
    HomeActivity home;
    /**
     * pet and invite are set only by friendPicker().
     */
    PetActivity pet;
    Intent invite;

    @Before
    public void startApp() throws Exception {
        backend = AppHarness.startBackend();
        home = (HomeActivity) AppHarness.launchToHome();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static CherryMusicApp app() {
        return (CherryMusicApp) AppHarness.app();
    }

    /** Signs in through the login screen the home screen's pet button opens, and runs the sync. */
    void login(String phone, String password) {
        home.findViewById(R.id.btn_pet).performClick();
        Activity login = AppHarness.next();
        // The pet button opens the login screen only while signed out. openPet() expects the pet
        // screen instead.
        assertEquals(LoginActivity.class, login.getClass());
        AppHarness.login(login, phone, password);
        waitFor(app()::isLogined);
        // the login screen closes 3 s after the answer and starts InitService
        AppHarness.run(3100);
        assertTrue(login.isFinishing());
        // The started services are run only after the app reports it is inited and another 500 ms
        // has passed.
        waitFor(app()::ismInited);
        AppHarness.run(500);
        runServices();
    }

    /** The pet screen, as the home screen's pet button opens it when signed in. */
    PetActivity openPet() {
        home.findViewById(R.id.btn_pet).performClick();
        Activity pet = AppHarness.next();
        assertEquals(PetActivity.class, pet.getClass());
        AppHarness.run(300);
        return (PetActivity) pet;
    }

    /**
     * Signs Sakura in and opens the friend picker that the soulmate page's invite button opens; the
     * pet screen and the picker's request stay in pet and invite.
     */
    ContactSelectActivity friendPicker() {
        login(SAKURA_PHONE, "cherry123");
        pet = openPet();
        pet.findViewById(R.id.btn_soulmate).performClick();
        AppHarness.run(300);
        pet.findViewById(R.id.btn_invite).performClick();
        // The invite button starts the picker through the app context. The recorded intent is
        // started by hand and kept in invite.
        invite = shadowOf(app()).getNextStartedActivity();
        ContactSelectActivity picker = (ContactSelectActivity) AppHarness.start(invite);
        AppHarness.run(300);
        return picker;
    }

    /**
     * Runs the soulmate screen that the caller just started (its request, then its answer shown
     * for 3 s) and hands the caller its result; fails unless it closed.
     */
    static void soulmateDialog(Activity caller) {
        Intent request = shadowOf(app()).getNextStartedActivity();
        Activity dialog = AppHarness.start(request);
        assertEquals(SoulmateDialogActivity.class, dialog.getClass());
        // Advances 100 ms at a time until the soulmate screen finishes. The assertion fails if
        // until gives up first.
        assertTrue(AppHarness.until(() -> {
            AppHarness.run(100);
            return dialog.isFinishing();
        }));
        // The caller receives the screen's result as the answer to request.
        AppHarness.returnResult(caller, request, dialog);
    }

    /** The list of the shown page of a type. */
    static ListView list(FragmentActivity activity, Class<? extends Fragment> page) {
        return (ListView) shown(activity, page).getView().findViewById(android.R.id.list);
    }

    /** The shown fragment of a type in the activity; null if none. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Only the activity's own fragments are searched; nested fragments are not found.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible() && type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The texts of a list's rows, read from their bound row views. */
    static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row from position 0 must hold a textId view; headers are not skipped.
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The position of the row whose text is the given one; fails if none. */
    static int rowOf(ListView list, int textId, String text) {
        // With duplicate texts, the first row wins.
        int position = rowTexts(list, textId).indexOf(text);
        assertTrue("no row " + text, position >= 0);
        return position;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Long-presses a shown row and picks an item of the context menu it opens. */
    static void contextMenu(ListView list, int position, String item) {
        AppHarness.run(200);
        // The row must be on screen, since getChildAt counts attached children only.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                AppHarness.run(200);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** A bound row view of a list, as the list would show it at that position. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a list row, as the list would report it. */
    static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }
}
