package com.dalsanix.cherrymusic.mine;

import static com.dalsanix.cherrymusic.AppHarness.runServices;
import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.SelectionDetailFragment;
import com.dalsanix.cherrymusic.activitys.SettingFragment;
import com.dalsanix.cherrymusic.views.LoadMoreListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.Backend;

/**
 * Starts the backend stand-in and the app up to its home screen, and plays the phone's part:
 * running the services the app starts, clicking, and reading lists.
 */
@Config(qualifiers = "w360dp-h1280dp")
public abstract class MineTestBase {
    /** The seeded user of catalog.json. */
    static final String PHONE = "13800000001";
    /**
     * Server-side id of the seeded user. Backend queries such as favBests and likes take this id,
     * not the phone number.
     */
    static final String UID = "10001";

    Backend backend;
    HomeActivity home;

    @Before
    public void startApp() throws Exception {
        backend = AppHarness.startBackend();
        home = (HomeActivity) AppHarness.launchToHome();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Signs the seeded user in through the login screen the discover page opens. */
    void login() {
        // While signed out, the pet button opens the login screen, and AppHarness.next() returns
        // it as the next started activity.
        home.findViewById(R.id.btn_pet).performClick();
        Activity login = AppHarness.next();
        AppHarness.login(login, PHONE, "cherry123");
        waitFor(() -> ((CherryMusicApp) AppHarness.app()).isLogined());
        // the login screen closes 3 s after the answer and starts InitService
        AppHarness.run(3100);
        // The login screen must be closing by now, so the InitService it starts is already queued
        // for runServices.
        assertTrue(login.isFinishing());
        // The services run only after the 3.1 s wait. Run any earlier and InitService would not
        // have been started yet.
        runServices();
        AppHarness.run(500);
    }

    /** Opens a page of the home screen's tab bar. */
    void tab(int tabId) {
        home.findViewById(tabId).performClick();
        AppHarness.run(300);
    }

    /** The list of the shown page of a type (SongFragment, HistoryFragment...). */
    ListView pageList(Class<? extends Fragment> page) {
        return (ListView) shown(home, page).getView().findViewById(android.R.id.list);
    }

    /** Opens a selection of the discover page and returns its song list once loaded. */
    RecyclerView openSelection(int index) {
        LoadMoreListView list = find(home.getWindow().getDecorView(), LoadMoreListView.class);
        // Positions include the header rows, so index 0 is the first row after the headers. With
        // one header and index 1, the count must exceed 2 and position 2 is clicked.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + index);
        clickRow(list, list.getHeaderViewsCount() + index);
        AppHarness.run(500);
        RecyclerView songs = (RecyclerView) shown(home, SelectionDetailFragment.class).getView().findViewById(R.id.list);
        // The fragment is shown before its songs arrive, so the wait is for a non-empty adapter,
        // not for the view.
        waitFor(() -> songs.getAdapter().getCount() > 0);
        AppHarness.run(500);
        return songs;
    }

    /** Opens the song menu from a row's extra button, as every song list does. */
    static Activity songMenu(ListView songs, int position) {
        row(songs, position).findViewById(R.id.btn_extra).performClick();
        Activity menu = AppHarness.next();
        AppHarness.run(300);
        return menu;
    }

    /** Long-presses a shown row and picks an item of the context menu it opens. */
    static void contextMenu(ListView list, int position, String item) {
        AppHarness.run(200);
        // getChildAt indexes the attached children, so the position must be on screen. An
        // off-screen row gives null here.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // An item matches when its adapter item, turned to text, equals the label exactly.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                AppHarness.run(200);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** Signs out from the settings page. */
    void logout() {
        tab(R.id.tab_setting);
        shown(home, SettingFragment.class).getView().findViewById(R.id.btn_logout).performClick();
        AppHarness.run(300);
    }

    /** The texts of a list's rows (header rows included), read from their bound row views. */
    static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView binds a fresh row for every position, so rows off screen are read
            // too. Rows without a textId view, such as headers, are skipped.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row == null ? null : (TextView) row.findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** A bound row view of a list, as the list would show it at that position. */
    static View row(ListView list, int position) {
        // A fresh view, not attached to the list. Clicks on it still reach the listeners the
        // adapter set.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a list row, as the list would report it. */
    static void clickRow(AdapterView<?> list, int position) {
        // No row view is passed, but the id comes from the adapter, so the listener sees the same
        // id a real tap would give.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /** The shown fragment of a type in the activity, nested ones included; null if none. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        return shown(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
        // A null manager or fragment list means nothing is shown, and gives null.
        if (manager == null || manager.getFragments() == null) {
            return null;
        }
        for (Fragment f : manager.getFragments()) {
            // A hidden fragment is skipped together with all of its child fragments.
            if (f == null || !f.isVisible()) {
                continue;
            }
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            // Depth first: a fragment's children are searched before its next sibling.
            T found = shown(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown view of a type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // A view that is not VISIBLE hides its whole subtree, even children that are themselves
        // visible.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
