/*
 * Loads the signed-in user's data at startup and stops once every part has reported back. With a
 * token, onCreate starts eight tasks and then registers a local receiver for their eight result
 * actions. Each result sets one flag, and checkForExit runs after every result. When all eight
 * flags are true, it marks the app initialised, notifies the app, broadcasts ACTION_INIT_DONE
 * locally, initialises ListenCounter and stops the service. Without a token the service stops at
 * once. The pet dec level task runs only when its stored update time is more than a day old;
 * otherwise its flag is set directly.
 */
package com.dalsanix.cherrymusic.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.task.MyFavArtistTask;
import com.dalsanix.cherrymusic.task.MyFavCrossoverTask;
import com.dalsanix.cherrymusic.task.MyFavTask;
import com.dalsanix.cherrymusic.task.MyLikeTask;
import com.dalsanix.cherrymusic.task.MyZanCrossoverTask;
import com.dalsanix.cherrymusic.task.PetDecLevelTask;
import com.dalsanix.cherrymusic.task.PetDecTask;
import com.dalsanix.cherrymusic.task.PetTask;
import com.dalsanix.cherrymusic.utils.LogHelper;

public class InitService extends Service {

    /**
     * Each flag belongs to one task, and all eight must be true before checkForExit finishes the
     * init.
     */
    private boolean mMyLikeDone = false;
    private boolean mMyFavDone = false;
    private boolean mMyFavArtistDone = false;
    private boolean mPetDecLevelDone = false;
    private boolean mPetDecDone = false;
    private boolean mPetDone = false;
    private boolean mMyFavCODone = false;
    private boolean mMyZanCODone = false;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        registerMusicReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMusicReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is used only through startService.
        return null;
    }

    private void init() {
        CherryMusicApp app = (CherryMusicApp) getApplication();
        if (TextUtils.isEmpty(app.getToken())) {
            stopSelf();
        } else {
            new MyLikeTask(this).run();
            new MyFavTask(this).run();
            new MyFavArtistTask(this).run();
            new PetDecTask(this).run();
            new PetTask(this).run();
            // Runs on an AsyncTask because it reads the database before deciding whether to start
            // PetDecLevelTask.
            new CheckPetDecLevelTask().execute();
            new MyFavCrossoverTask(this).run();
            new MyZanCrossoverTask(this).run();
        }
    }

    private void checkForExit() {
        // Every result calls this, so the finish steps run on the call in which the last of the
        // eight flags becomes true.
        if (mMyLikeDone && mMyFavDone && mMyFavArtistDone
                && mPetDecLevelDone && mPetDecDone && mPetDone && mMyFavCODone && mMyZanCODone) {
            LogHelper.trace("all done,stop init service");
            ((CherryMusicApp) getApplicationContext()).setmInited(true);
            ((CherryMusicApp) getApplicationContext()).onInitServiceDone();
            LocalBroadcastManager.getInstance(getApplicationContext()).
                    sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_INIT_DONE"));
            ListenCounter.get().init();
            stopSelf();
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing state defaults to -9, and every state except 1 sets the flag true.
            // Example: state 0 or a missing extra marks the task done, while state 1 sets the flag
            // back to false.
            int state = intent.getIntExtra("state", -9);
            boolean doing = state != 1;
            int index = -1;
            switch (action) {
                case "com.dalsanix.cherrymusic.ACTION_MY_LIKE":
                    index = 0;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_MY_FAV":
                    index = 1;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST":
                    index = 2;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_PET":
                    index = 3;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_PET_DEC":
                    index = 4;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_PET_DEC_LEVEL":
                    index = 5;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_MY_FAV_CROSSOVER":
                    index = 6;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_MY_ZAN_CROSSOVER":
                    index = 7;
                    break;
            }
            switch (index) {
                case 0:
                    mMyLikeDone = doing;
                    break;
                case 1:
                    mMyFavDone = doing;
                    break;
                case 2:
                    mMyFavArtistDone = doing;
                    break;
                case 3:
                    mPetDone = doing;
                    break;
                case 4:
                    mPetDecDone = doing;
                    break;
                case 5:
                    mPetDecLevelDone = doing;
                    break;
                case 6:
                    mMyFavCODone = doing;
                    break;
                case 7:
                    mMyZanCODone = doing;
                    break;
            }
            checkForExit();
        }
    };

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_PET_DEC_LEVEL");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_PET_DEC");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_PET");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_LIKE");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV_CROSSOVER");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_ZAN_CROSSOVER");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Decides off the main thread whether the pet dec level data is stale, then starts the task or
     * marks it done on the main thread, where the receiver also sets the flags.
     */
    private class CheckPetDecLevelTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            long updateTime = DB.get().getPetDecLevelUpdateTime();
            long time = System.currentTimeMillis() / 1000;
            LogHelper.trace("time = " + updateTime + "," + time);
            // Both times are in seconds and the limit is 86400. Example: update time 1000 and now
            // 90000 differ by 89000, so the task runs.
            return (time - updateTime > 3600 * 24);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                new PetDecLevelTask(InitService.this).run();
            } else {
                // Fresh data counts as loaded, so no broadcast for this action is awaited.
                mPetDecLevelDone = true;
                checkForExit();
            }
        }
    }
}
