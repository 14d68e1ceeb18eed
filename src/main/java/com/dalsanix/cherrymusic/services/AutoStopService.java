/*
 * Runs a countdown in seconds that stops music playback when it reaches zero. A RESET_TIMER start
 * command sets the seconds, and a Handler message 0 then ticks once per second. Each tick lowers
 * the count and broadcasts the remaining time locally. At zero the tick stops the player and its
 * service and then stops this service. STOP_TIMER only drops the pending tick.
 */
package com.dalsanix.cherrymusic.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.player.MusicController;

public class AutoStopService extends Service {
    private int timer;
    private Handler handler;

    public AutoStopService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer = 0;
        // Created in onCreate, so the handler runs its ticks on the main thread's looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        onUpdateTimer();
                        break;
                }
            }
        };
    }

    /**
     * Example: time 3 broadcasts 2, 1 and 0 at one-second gaps, and the 0 tick stops the music and
     * this service.
     */
    private void onUpdateTimer() {
        timer -= 1;
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dalsanix.cherrymusic.action.TIMER_UPDATE").putExtra("time", timer));
        if (timer > 0) {
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            MusicController controller = ((CherryMusicApp) getApplication()).getMusicController();
            controller.stop();
            controller.stopService();
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Other actions are ignored; START_NOT_STICKY means a killed service is not restarted to
        // resume the countdown.
        if (action.equals("com.dalsanix.cherrymusic.action.RESET_TIMER")) {
            resetTimer(intent);
        } else if (action.equals("com.dalsanix.cherrymusic.action.STOP_TIMER")) {
            stopTimer();
        }
        return START_NOT_STICKY;
    }

    private void resetTimer(Intent intent) {
        // A missing "time" extra gives -1, and any value of 0 or less stops the service without a
        // countdown.
        timer = intent.getIntExtra("time", -1);
        if (timer > 0) {
            // Dropping the queued tick first keeps a single tick chain; without it each reset
            // would add a chain and the count would fall faster than once per second.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            stopSelf();
        }
    }

    private void stopTimer() {
        // The count keeps its value and the service keeps running, so a later reset starts a fresh
        // countdown.
        handler.removeMessages(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears queued ticks so none fires after the service is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
