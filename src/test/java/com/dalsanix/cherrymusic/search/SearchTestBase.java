package com.dalsanix.cherrymusic.search;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.LoginResult;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import server.Backend;

/** Shared setup of the search, ranking, singer and album tests: the backend and the home screen. */
public abstract class SearchTestBase {
    /** A catalog user (stubs/server/catalog.json). */
    static final String PHONE = "13800000001";
    /**
     * Pairs with PHONE for login().
     */
    static final String PASSWORD = "cherry123";

    /**
     * A new backend for each test, stopped after it.
     */
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppHarness.startBackend();
    }

    @After
    public void stopBackend() {
        // MusicService is left running: destroying it while its cover load is still in the
        // background makes that load's onPostExecute fail (MusicService.updateNotificationCover).
        backend.stop();
    }

    static CherryMusicApp app() {
        return (CherryMusicApp) AppHarness.app();
    }

    static MusicController player() {
        return app().getMusicController();
    }

    /** The home screen as the start page opens it. */
    static HomeActivity home() {
        Intent intent = new Intent(AppHarness.app(), HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return (HomeActivity) AppHarness.start(intent);
    }

    /** Signs in through /login/mobile and keeps the session as LoginFragment does. */
    static void login() {
        // Stores the token and uid the way the login screen does. Errors are ignored, so a failed
        // login shows up only as the wait below failing.
        app().addRequest(RequestManager.login(PHONE, PASSWORD, new OnHttpResultHandler<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                app().setToken(result.getToken());
                SettingUtil.setUid(app(), result.getUid());
            }

            @Override
            public void onError(int code, String msg) {
            }

            @Override
            public void onFinish() {
            }
        }));
        // Fails the test if the app does not count as logged in within the harness's wait.
        assertTrue(AppHarness.until(() -> app().isLogined()));
    }

    /**
     * Clicks tab i of a TabLayout over a ViewPager and draws frames until the pager has settled on
     * that page, as the screen would while the pager scrolls (Robolectric draws no frames itself).
     */
    static void selectTab(final Activity activity, View tabLayout, final ViewPager pager, final int i) {
        ((ViewGroup) ((ViewGroup) tabLayout).getChildAt(0)).getChildAt(i).performClick();
        // A frame is drawn on every poll. The pager has settled only when the current item is i
        // and the scroll offset is a whole page per index. For example, a 720 px wide pager on tab
        // 2 is settled at scrollX 1440.
        assertTrue(AppHarness.until(() -> {
            AppHarness.drawFrame(activity);
            return pager.getCurrentItem() == i && pager.getScrollX() == i * pager.getWidth();
        }));
    }

    /** Waits for the shown fragment of the given class among the activity's fragments, at any depth. */
    static <T extends Fragment> T await(final FragmentActivity activity, final Class<T> cls) {
        // The fragment's class name is the failure message. find runs again afterwards because the
        // waiting lambda cannot hand its result back.
        assertTrue(cls.getSimpleName(), AppHarness.until(() -> find(activity.getSupportFragmentManager().getFragments(), cls) != null));
        return find(activity.getSupportFragmentManager().getFragments(), cls);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> cls) {
        if (fragments == null) {
            return null;
        }
        for (Fragment f : fragments) {
            // Skips null entries and fragments that are not added, are hidden or have no view. The
            // children of a skipped fragment are not searched either, so a fragment behind another
            // is never returned.
            if (f == null || !f.isAdded() || f.isHidden() || f.getView() == null) {
                continue;
            }
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
            // Depth first, in list order: a fragment matches before its own children, and the
            // first match wins.
            T child = find(f.getChildFragmentManager().getFragments(), cls);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits until the list's adapter holds items. */
    static Adapter awaitItems(final AdapterView<?> list) {
        // Only items names() recognises count. A list holding only other kinds of items is never
        // ready.
        assertTrue(AppHarness.until(() -> list.getAdapter() != null && !names(list.getAdapter()).isEmpty()));
        return list.getAdapter();
    }

    /** Names of the songs, singers and words of an adapter, in its order (headers skipped). */
    static List<String> names(Adapter adapter) {
        // Items of any other class are skipped, so headers and nulls leave no entry.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Song) {
                names.add(((Song) item).getMusic_name());
            } else if (item instanceof Singer) {
                names.add(((Singer) item).getSinger_name());
            } else if (item instanceof Album) {
                names.add(((Album) item).getName());
            } else if (item instanceof String) {
                names.add((String) item);
            }
        }
        return names;
    }

    /** Clicks the laid-out row of an adapter position (header rows count). */
    static void clickRow(AdapterView<?> list, int position) {
        // getChildAt indexes laid-out rows, so the adapter position is offset by the first visible
        // one. A position that is not laid out gives a null row.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The id passed is the adapter's own id for that position, as a real tap would pass.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Texts of a view id in the laid-out rows of a list, once it shows rows (RecyclerView lists). */
    static List<String> rows(final AdapterView<?> list, int id) {
        // Waits until every item has a laid-out row, so this only suits lists that fit on the
        // screen. For example, three songs need three children.
        assertTrue(AppHarness.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && list.getChildCount() == list.getAdapter().getCount()));
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Waits until the player plays the song, delivering the app's intents to MusicService. */
    void awaitPlaying(final String musicId) {
        // Service start intents are not run on their own, so they are delivered on every poll
        // before the player is checked.
        assertTrue("playing " + musicId, AppHarness.until(() -> {
            AppHarness.deliverMusicService();
            return musicId.equals(player().getCurrentSongID()) && player().isStatePlaying();
        }));
    }
}
