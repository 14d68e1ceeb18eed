/*
 * Drives the StartPageActivity3 splash through a first start, a later start, a deep link, and a
 * start with the backend down. The splash shows a page in a WebView, and loadedUrl reads which one
 * from its shadow. A first start fetches a uuid and the current first page,
 * FirstPageDownloadService unzips that page, and the splash moves on at its timeout to the intro.
 * A later start shows the unzipped page instead and moves on sooner.
 */
package com.dalsanix.cherrymusic.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.IntroActivity;
import com.dalsanix.cherrymusic.activitys.NowPlayingActivity;
import com.dalsanix.cherrymusic.activitys.StartPageActivity3;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.player.MusicService;
import com.dalsanix.cherrymusic.services.FirstPageDownloadService;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import org.junit.Test;

import java.io.File;
import java.util.Collections;

/** The splash, the first start's intro, the next start's home screen, the deep link. */
public class StartTest extends StartTestBase {

    /**
     * Reads the last URL the splash's WebView was asked to load, so the chosen page can be checked
     * without rendering it.
     */
    private static String loadedUrl(Activity splash) {
        return shadowOf((WebView) splash.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void firstStartShowsTheIntroAndTheNextStartHomeOnTheFetchedPage() {
        Activity splash = AppHarness.launch(null);
        // With nothing stored yet, the splash loads the page bundled in assets, with the channel
        // and version in its query.
        assertEquals("file:///android_asset/web/index.html?channel=1&version=1.0", loadedUrl(splash));
        // an empty store: the app asks for a uuid and for the current first page
        assertTrue(AppHarness.until(() -> !TextUtils.isEmpty(SettingUtil.getUUID(app()))
                && DB.get().getShowFirstPage() != null));
        // The backend has issued exactly one uuid, and it is the one the app stored.
        assertEquals(backend.uuids(), Collections.singletonList(SettingUtil.getUUID(app())));
        // Runs the download the app requested, then waits until the page's index.html exists under
        // its unzip path.
        runService(FirstPageDownloadService.class);
        File index = new File(StorageUtil.getWebUnZipPath(DB.get().getShowFirstPage()), "index.html");
        assertTrue(AppHarness.until(index::exists));

        // Runs the clock to the splash's timeout, after which the splash moves on by itself.
        AppHarness.run(SPLASH_TIMEOUT);
        Activity intro = AppHarness.next();
        assertTrue(intro instanceof IntroActivity);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_view_pager);
        View start = intro.findViewById(R.id.btn_start);
        // The start button stays hidden until the pager reaches its last page.
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(AppHarness.next() instanceof HomeActivity);

        // the next start shows the downloaded page, tells it so, and goes home after 800 ms
        splash = AppHarness.launch(null);
        // The later start loads the unzipped page from a file URL and adds end=1 to the same
        // query.
        assertEquals("file:///" + index.getPath() + "?channel=1&version=1.0&end=1", loadedUrl(splash));
        // Nothing is started 700 ms in; 100 ms later, at 800 ms, home is.
        AppHarness.run(700);
        assertNull(shadowOf(app()).peekNextStartedActivity());
        AppHarness.run(100);
        assertTrue(AppHarness.next() instanceof HomeActivity);
    }

    @Test
    public void deepLinkPlaysTheSongAndHomeOpensTheNowPlayingScreen() {
        SettingUtil.setFirstStart(app(), false);
        // This deep link names song 3007; resolving it through the package manager checks that the
        // manifest routes it to the splash.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("cherrymusic://play?mid=3007"));
        ResolveInfo target = app().getPackageManager().resolveActivity(view, 0);
        assertEquals(StartPageActivity3.class.getName(), target.activityInfo.name);
        // Sets the resolved class on the intent so that it launches the splash directly.
        view.setClassName(app(), target.activityInfo.name);

        Activity home = startApp(view);
        assertTrue(home instanceof HomeActivity);
        assertEquals(NowPlayingActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        MusicController player = app().getMusicController();
        assertTrue(AppHarness.until(() -> {
            // Keeps running MusicService until the player reaches state 3 with the linked song.
            runService(MusicService.class);
            return player.getState() == 3;
        }));
        assertEquals("Paper Satellites", player.getCurrentSong().getMusic_name());
    }

    @Test
    public void withTheBackendDownTheSplashStillMovesOnAtItsTimeout() {
        backend.stop();
        AppHarness.launch(null);
        // With the backend stopped, nothing has started 100 ms before the timeout; the intro
        // follows at the timeout, and no uuid or first page has been saved.
        AppHarness.run(SPLASH_TIMEOUT - 100);
        assertNull(shadowOf(app()).peekNextStartedActivity());
        AppHarness.run(100);
        Activity intro = AppHarness.next();
        assertTrue(intro instanceof IntroActivity);
        assertTrue(TextUtils.isEmpty(SettingUtil.getUUID(app())));
        assertNull(DB.get().getShowFirstPage());
    }
}
