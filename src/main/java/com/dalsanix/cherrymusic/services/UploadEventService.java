/*
 * On creation, loads the stored events off the main thread, then uploads them in one request. The
 * request also carries one extra event built from the phone setting and theme, plus the device
 * UUID and the app version. A successful upload records the time and removes all stored events.
 * The service stops itself when the request finishes, and onDestroy cancels any request with its
 * tag.
 */
package com.dalsanix.cherrymusic.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.event.EventUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Event;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.VersionUtil;

import java.util.ArrayList;

public class UploadEventService extends Service {
    private static final String TAG = UploadEventService.class.getSimpleName();

    private CherryMusicApp app;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        app.cancelRequest(TAG);
        app = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = (CherryMusicApp) getApplicationContext();
        new LoadEventTask().execute();
    }

    private void uploadEvent(ArrayList<Event> events) {
        // A null or empty list sends nothing.
        if (events != null && events.size() > 0) {
            String uuid = SettingUtil.getUUID(getApplicationContext());
            String phone = SettingUtil.getPhone(getApplicationContext());
            // An empty phone setting is sent as "0".
            if (TextUtils.isEmpty(phone)) {
                phone = "0";
            }

            int theme = SettingUtil.getTheme(getApplicationContext());
            String version = VersionUtil.getNowVersionName(this);
            String p1 = "" + EventUtil.getEventP1ByTheme(theme);
            // The extra event is appended after the loaded ones, so it is part of every upload.
            events.add(new Event(phone, 5, p1, null, 1));

            final String content = EventUtil.getUploadString(this, uuid, version, events);
            LogHelper.trace("content=" + content);
            app.addRequest(RequestManager.event(content, new OnHttpResultHandler<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LogHelper.trace("on success");
                    // Stored as whole seconds since the epoch, cast to int.
                    SettingUtil.setEventUpdateTime(getApplicationContext(),
                            (int) (System.currentTimeMillis() / 1000));
                    // Events are removed only on success, so after a failed upload they stay
                    // stored for a later run to load.
                    DB.get().removeAllEvent();
                }

                @Override
                public void onError(int code, String message) {
                }

                @Override
                public void onFinish() {
                    LogHelper.trace("on finish");
                    stopSelf();
                }
            }).setTag(TAG));
        }
    }

    private class LoadEventTask extends AsyncTask<Void, Void, ArrayList<Event>> {

        @Override
        protected ArrayList<Event> doInBackground(Void... params) {
            return DB.get().getAllEvent();
        }

        @Override
        protected void onPostExecute(ArrayList<Event> events) {
            super.onPostExecute(events);

            // onPostExecute runs on the main thread, so the request is queued from there with the
            // loaded list.
            uploadEvent(events);
        }
    }
}
