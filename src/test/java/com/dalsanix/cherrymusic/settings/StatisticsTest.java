package com.dalsanix.cherrymusic.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.activitys.HomeActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.Event;
import com.dalsanix.cherrymusic.services.UploadEventService;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The events the app records, uploaded from the start page and then cleared. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends SettingsTestBase {
    /** StartPageActivity3's fallback: the splash moves on after 6 s. */
    private static final long SPLASH_TIMEOUT = 6000;

    /** Starts the app from its launcher and runs the splash to the home screen. */
    private void startApp() {
        // Besides starting the app, this checks that a later start's splash reaches HomeActivity
        // within the 6 s fallback.
        AppHarness.launch(null);
        AppHarness.run(SPLASH_TIMEOUT);
        Activity next = AppHarness.next();
        assertTrue(String.valueOf(next), next instanceof HomeActivity);
    }

    /**
     * Two earlier starts: the first gets the uuid; the second starts the upload clock and records
     * its start. Then the clock is set back as if the user came back four hours later.
     */
    private void earlierStartsFourHoursAgo() {
        startApp();
        // The first start only has to leave a uuid behind.
        assertTrue(!TextUtils.isEmpty(SettingUtil.getUUID(app())));
        startApp();
        // After the second start the store holds exactly one record.
        until("start recorded", () -> DB.get().getAllEvent().size() == 1);
        // Seconds since the epoch, the unit the upload time is kept in; 60 s allows for the test's
        // own running time.
        int now = (int) (System.currentTimeMillis() / 1000);
        assertTrue(Math.abs(SettingUtil.getEventUpdateTime(app()) - now) < 60);
        // 4 * 3600 = 14400 s back, so the next start finds an upload due.
        SettingUtil.setEventUpdateTime(app(), now - 4 * 3600);
    }

    /** Whether the upload service ran and stopped itself. */
    private boolean uploadStopped() {
        UploadEventService upload = service(UploadEventService.class);
        // Null when the app never asked for the service.
        return upload != null && shadowOf(upload).isStoppedBySelf();
    }

    @Test
    public void recordedEventsAreUploadedAndThenCleared() throws Exception {
        earlierStartsFourHoursAgo();
        startApp();
        // All three must hold together: one post received, the local records deleted and the
        // service stopped.
        until("uploaded", () -> backend.events().size() == 1 && DB.get().getAllEvent().isEmpty() && uploadStopped());

        JSONObject upload = new JSONObject(backend.events().get(0));
        assertEquals(SettingUtil.getUUID(app()), upload.getString("uuid"));
        JSONArray events = upload.getJSONArray("events");
        assertEquals(2, events.length());
        // both starts, counted in one record, and the theme in use (pink: p1 1)
        JSONObject starts = events.getJSONObject(0);
        assertEquals(1, starts.getInt("event_id"));
        assertEquals(Build.MODEL, starts.getString("p1"));
        // The starts share one record with event_times 2 rather than taking two rows.
        assertEquals(2, starts.getInt("event_times"));
        assertEquals("0", starts.getString("uid"));
        JSONObject theme = events.getJSONObject(1);
        assertEquals(5, theme.getInt("event_id"));
        assertEquals("1", theme.getString("p1"));
        // A successful upload moves the clock up to now.
        int now = (int) (System.currentTimeMillis() / 1000);
        assertTrue(Math.abs(SettingUtil.getEventUpdateTime(app()) - now) < 60);
    }

    @Test
    public void eventsStayForTheNextUploadWhenItFails() {
        earlierStartsFourHoursAgo();
        // Stopped before the third start, so the upload cannot reach it.
        backend.stop();
        startApp();
        // the upload fails and the service stops; both starts are still there to send
        until("upload failed", () -> DB.get().getAllEvent().size() == 1
                && DB.get().getAllEvent().get(0).getEvent_times() == 2 && uploadStopped());
        List<Event> kept = DB.get().getAllEvent();
        assertEquals(1, kept.get(0).getEvent_id());
        // A failed upload leaves the clock where it was, four hours back; checking against three
        // hours leaves room for the test's run time.
        assertTrue(SettingUtil.getEventUpdateTime(app()) < (int) (System.currentTimeMillis() / 1000) - 3 * 3600);
    }
}
