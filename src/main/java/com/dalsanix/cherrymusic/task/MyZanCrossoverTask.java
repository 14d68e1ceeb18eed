/*
 * Downloads the user's MyZanCrossover entries and saves them to the database in a background
 * AsyncTask. ACTION_MY_ZAN_CROSSOVER local broadcasts report state 1 at start, -1 with code and
 * message on error, and 2 once the save completes. onSaveMyFavListDone sends that final broadcast
 * and calls destroy, so teardown waits for storage rather than for the network callback.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.MyZanCrossover;

import java.util.ArrayList;

public class MyZanCrossoverTask extends Task {
    public MyZanCrossoverTask(Context context) {
        super(context);
    }

    @Override
    public void run() {
        loadMyZanCrossover();
    }

    /**
     * Performs the write off the main thread. onPostExecute runs on the main thread and finishes
     * the task.
     */
    private class SaveMyZanListTask extends AsyncTask<ArrayList<MyZanCrossover>, Void, Void> {

        @Override
        protected Void doInBackground(ArrayList<MyZanCrossover>... params) {
            // params[0] is the one list passed to execute.
            DB.get().updateMyZanCrossovers(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onSaveMyFavListDone();
        }
    }

    private void loadMyZanCrossover() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.ACTION_MY_ZAN_CROSSOVER").putExtra("state",
                                1));

        addRequest(RequestManager.myZanCross(new OnHttpResultHandler<ArrayList<MyZanCrossover>>() {

            @Override
            public void onSuccess(ArrayList<MyZanCrossover> t) {
                // The list is handed straight to the background save. The done broadcast waits for
                // the write.
                new SaveMyZanListTask().execute(t);
            }

            @Override
            public void onError(int status, String errMsg) {
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(
                                new Intent("com.dalsanix.cherrymusic.ACTION_MY_ZAN_CROSSOVER").putExtra("state",
                                        -1).putExtra("code",
                                        status).putExtra("message", errMsg));
            }

            // Left empty because cleanup happens after the save.
            @Override
            public void onFinish() {
            }

        }));
    }

    /**
     * Despite its name, this method reports on the zan crossover action, not a favorites one.
     */
    private void onSaveMyFavListDone() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.ACTION_MY_ZAN_CROSSOVER").putExtra("state",
                                2));
        destroy();
    }
}
