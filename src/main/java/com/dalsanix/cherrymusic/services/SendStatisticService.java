/*
 * A started service that sends one statistic request for the id in its intent and stops itself
 * when that request finishes. The request carries the class tag, so onDestroy cancels it if the
 * service ends first.
 */
package com.dalsanix.cherrymusic.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.utils.LogHelper;

public class SendStatisticService extends Service {
    private static final String TAG = SendStatisticService.class.getSimpleName();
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
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        final int id = intent.getIntExtra("id", -1);
        // An absent extra yields -1, so only positive ids are sent.
        if (id > 0) {
            sendStatistic(id);
        }


        LogHelper.trace("id=" + id);

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new intents are pending.
        return Service.START_NOT_STICKY;
    }

    private void sendStatistic(int id) {
        app.addRequest(RequestManager.sendStatistic(id, new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onFinish() {
                stopSelf();
            }
        }).setTag(TAG));
    }
}
