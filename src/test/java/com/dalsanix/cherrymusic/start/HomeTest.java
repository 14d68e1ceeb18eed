/*
 * Starts the app with its first start already done, so that the splash leads to HomeActivity, and
 * checks one home feature per test against the backend that StartTestBase runs. The features are
 * the tab pages and mini player, the offered release and its notification, the notification-count
 * polling for a signed-in user, and the network listener's state. Services the app starts do
 * nothing until runService drives them, so waits that need a service call runService inside their
 * until-loop.
 */
package com.dalsanix.cherrymusic.start;

import static com.dalsanix.cherrymusic.AppHarness.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.activitys.NowPlayingActivity;
import com.dalsanix.cherrymusic.activitys.UpdateDialogActivity;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicService;
import com.dalsanix.cherrymusic.services.InitService;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** HomeActivity at a later start: its pages and mini player, the update check (46), the
 *  notification polling (48) and the network state listener (51). */
public class HomeTest extends StartTestBase {
    /**
     * Clears the first-start flag before launching, so the splash leads home rather than to the
     * intro, and fails unless it does.
     */
    private static HomeActivity home() {
        SettingUtil.setFirstStart(app(), false);
        Activity home = startApp(null);
        assertTrue(home instanceof HomeActivity);
        return (HomeActivity) home;
    }

    @Test
    public void homeShowsEveryPageAndPlaysTheRecommendedListFromTheMiniPlayer() {
        HomeActivity home = home();
        TextView songName = (TextView) home.findViewById(R.id.text_song_name);
        // The song name only changes once the recommended list has loaded, so this waits for it
        // rather than checking once.
        assertTrue(AppHarness.until(() -> "Harbor Lights".equals(songName.getText().toString())));

        // every page of the tab bar comes up; a page is made once, then hidden and shown again
        ViewGroup tabs = (ViewGroup) home.findViewById(R.id.layout_tabs);
        ViewGroup container = (ViewGroup) home.findViewById(R.id.container);
        // i runs from 1 to n and clicks tab i % n, so the first tab is clicked last; with n = 4 it
        // clicks tabs 1, 2, 3, 0 and expects 2, 3, 4, 4 pages. The first tab's page already
        // exists, and clicking it again adds none.
        for (int i = 1; i <= tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i % tabs.getChildCount());
            tab.performClick();
            // Gives posted work half a second to finish before the selection and the pages are
            // checked.
            AppHarness.run(500);
            assertTrue(tab.isSelected());
            assertEquals(Math.min(i + 1, tabs.getChildCount()), container.getChildCount());
            // However many pages are made, exactly one of them is visible.
            int shown = 0;
            for (int c = 0; c < container.getChildCount(); c++) {
                shown += container.getChildAt(c).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            assertEquals(1, shown);
        }

        // the mini player's right light skips to the next recommended song
        ((ViewGroup) home.findViewById(R.id.music_control_view)).getChildAt(2).performClick();
        assertTrue(AppHarness.until(() -> {
            // MusicService only acts on its start requests when runService delivers them, so each
            // pass of the wait runs it again.
            runService(MusicService.class);
            return app().getMusicController().getState() == 3
                    && "夏日信笺".equals(songName.getText().toString());
        }));
        // Tapping the song area opens the now-playing screen.
        home.findViewById(R.id.layout_song).performClick();
        assertEquals(NowPlayingActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewerReleaseIsOfferedAndALaterAnswerLeavesANotification() {
        // The backend offers release 1.1 with these notes, so home's update check opens the dialog
        // for a result.
        backend.release("1.1", "Faster start");
        HomeActivity home = home();
        // peek leaves the request in place, and the next line takes it.
        assertTrue(AppHarness.until(() -> shadowOf(home).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UpdateDialogActivity.class.getName(), asked.intent.getComponent().getClassName());

        // The started intent is only recorded, so the test launches the dialog from it itself.
        Activity dialog = AppHarness.start(asked.intent);
        assertEquals("New version 1.1\nFaster start",
                ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(dialog.isFinishing());
        // Hands the dialog's cancel result back to home, as the system would; home then posts one
        // notification naming the version.
        shadowOf(home).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), null);

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New version available: 1.1",
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aSignedInStartPollsTheNotificationCountsEveryHalfHour() {
        signIn("13800000001", "cherry123");
        // a liked song completes the "like a song" task, whose bonus is not taken yet
        Song song = call(h -> RequestManager.getMusicInfo("3001", h));
        StartTestBase.<Void>call(h -> RequestManager.iLike(song, 1, h));
        final List<Intent> polls = new ArrayList<>();
        // Collects each local broadcast with the app's new-notification action, so the test can
        // count polls.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                polls.add(intent);
            }
        }, new IntentFilter("com.dalsanix.cherrymusic.ACTION_NEW_NOTIFICATION"));

        home();
        // Runs InitService, which home started, so the first poll takes place.
        runService(InitService.class);
        assertTrue(AppHarness.until(() -> polls.size() == 1));
        // The first poll reports one task and no soulmate notice, and the app keeps the same task
        // count.
        assertEquals(1, polls.get(0).getIntExtra("task", -1));
        assertEquals(0, polls.get(0).getIntExtra("soulmate", -1));
        assertEquals(1, app().getDalsanixNotification().getTask());

        // Moves the main looper's clock on by half an hour, which is due to bring the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertTrue(AppHarness.until(() -> polls.size() == 2));
    }

    @Test
    public void onlyRegainingAnAllowedNetworkRestartsTheSignedInSync() {
        signIn("13800000001", "cherry123");
        home();
        // With Wi-Fi only set, a mobile connection is not an allowed network.
        SettingUtil.setWifiOnly(app(), true);
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, app().getState());
        assertFalse(app().checkNetWorkEnable());
        // Forgets the services started so far, so the next check sees only what a network change
        // starts.
        shadowOf(app()).clearStartedServices();

        // Regaining Wi-Fi gives state 0 and starts the sync service.
        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals(0, app().getState());
        assertEquals(InitService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Passing -1 gives state 2; returning to mobile afterwards still starts nothing, because
        // mobile is not allowed.
        connect(-1);
        assertEquals(2, app().getState());
        connect(ConnectivityManager.TYPE_MOBILE);
        assertFalse(app().checkNetWorkEnable());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void aPhoneWithoutWifiCountsItsMobileNetwork() {
        home();
        connect(ConnectivityManager.TYPE_WIFI);
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the Wi-Fi info and reports a connected mobile network, as on a phone with no
        // Wi-Fi.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idles the main looper so the connectivity broadcast reaches the app's listener; the
        // mobile network then gives state 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app().getState());
    }
}
