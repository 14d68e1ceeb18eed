/*
 * Robolectric tests of the home screen's settings tab: the night theme switch, wifi-only mode, the
 * bug report screen, the about screen and cache cleaning. home() from SettingsTestBase keeps
 * homeController, so a HomeActivity recreated by a theme change can be fetched after the old
 * instance is replaced. Its until() also delivers started services while polling. Each test opens
 * the home screen first and reaches the settings page through openSettings. The backend records
 * sent reports, which the tests read back.
 */
package com.dalsanix.cherrymusic.settings;

import static com.dalsanix.cherrymusic.AppHarness.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.AboutActivity;
import com.dalsanix.cherrymusic.activitys.BugReportActivity;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The settings page, its about and bug report screens, wifi only, the theme. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SettingsTestBase {

    /** The selected tab's colour: the theme's highlight colour. */
    private static int highlight(Activity home) {
        // The selected tab's text colour stands in for the active theme when comparing against the
        // theme colours.
        return ((TextView) home.findViewById(R.id.tab_discover)).getCurrentTextColor();
    }

    /**
     * AppHarness.next returns the activity the report button started.
     */
    private static BugReportActivity openBugReport(Activity home) {
        openSettings(home);
        home.findViewById(R.id.btn_report).performClick();
        return (BugReportActivity) AppHarness.next();
    }

    /**
     * Fills the report text and presses send; the outcome is checked through toasts, isFinishing
     * and the backend.
     */
    private static void send(Activity report, String text) {
        ((EditText) report.findViewById(R.id.edit_text)).setText(text);
        report.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void nightThemeRestartsTheHomeScreenInTheOtherTheme() {
        HomeActivity home = home();
        int pink = app().getResources().getColor(R.color.theme_pink);
        int blue = app().getResources().getColor(R.color.theme_blue);
        // The default theme is pink before anything is switched.
        assertEquals(pink, highlight(home));

        openSettings(home);
        home.findViewById(R.id.switch_night_mode).performClick();
        AppHarness.run(100);
        // The controller now yields a new instance; assertNotSame shows the activity was
        // recreated, not just restyled. The stored theme becomes 1 and the highlight turns blue.
        HomeActivity night = homeController.get();
        assertNotSame(home, night);
        assertEquals(1, SettingUtil.getTheme(app()));
        assertEquals(blue, highlight(night));

        // the new screen's switch shows the night theme, and turning it off brings pink back
        openSettings(night);
        // The recreated screen's switch starts checked. Turning it off stores theme 0 and
        // recreates again with pink.
        CompoundButton nightSwitch = (CompoundButton) night.findViewById(R.id.switch_night_mode);
        assertTrue(nightSwitch.isChecked());
        nightSwitch.performClick();
        AppHarness.run(100);
        assertEquals(0, SettingUtil.getTheme(app()));
        assertEquals(pink, highlight(homeController.get()));
    }

    @Test
    public void wifiOnlyOnAMobileNetworkRefusesARequestWithTheAppsMessage() {
        HomeActivity home = home();
        // The network is set to mobile first, so the wifi-only check applies as soon as the
        // setting is on.
        connect(ConnectivityManager.TYPE_MOBILE);
        openSettings(home);
        home.findViewById(R.id.check_wifi).performClick();
        assertTrue(SettingUtil.getWifiOnly(app()));

        BugReportActivity report = openBugReport(home);
        send(report, "Lyrics lag behind");
        // refused at once, before reaching the network
        assertEquals(report.getString(R.string.http_fail, 200, report.getString(R.string.current_no_wifi)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());

        // with wifi only off the mobile network may be used
        home.findViewById(R.id.check_wifi).performClick();
        // The text typed earlier is still in the field, so pressing send alone resends it.
        report.findViewById(R.id.btn_send).performClick();
        until("report sent", report::isFinishing);
        // The backend stores the report as "0: " followed by the text.
        assertEquals(Collections.singletonList("0: Lyrics lag behind"), backend.suggestions());
    }

    @Test
    public void bugReportWithTextIsSentAndAnEmptyOneIsNot() {
        BugReportActivity report = openBugReport(home());
        // An empty report only shows report_bug_text_null; after 500 ms the screen is still open
        // and the backend has nothing.
        send(report, "");
        assertEquals(report.getString(R.string.report_bug_text_null), ShadowToast.getTextOfLatestToast());
        AppHarness.run(500);
        assertFalse(report.isFinishing());
        assertTrue(backend.suggestions().isEmpty());

        send(report, "The sleep timer stops too early");
        until("report sent", report::isFinishing);
        assertEquals(Collections.singletonList("0: The sleep timer stops too early"), backend.suggestions());
        assertEquals(report.getString(R.string.bug_report_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheCopyrightPage() {
        HomeActivity home = home();
        openSettings(home);
        home.findViewById(R.id.btn_about).performClick();
        Activity about = AppHarness.next();
        assertTrue(about instanceof AboutActivity);
        // The version label shows the exact text "Version 1.0".
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());

        about.findViewById(R.id.btn_copyright).performClick();
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.musicsvc.example/copyright.html", view.getDataString());
        about.findViewById(R.id.btn_close).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void cleanCacheWaitsInADialogUntilDone() {
        HomeActivity home = home();
        openSettings(home);
        // Cleaning shows a waiting dialog at once. The test polls until the completion toast
        // appears and then expects the dialog dismissed.
        home.findViewById(R.id.btn_clean_cache).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        until("cache cleaned", () -> home.getString(R.string.clean_cache_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wait.isShowing());
    }
}
