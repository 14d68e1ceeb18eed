/*
 * Downloads the user's favorite crossovers and stores them through DB on a background AsyncTask.
 * Progress is reported with ACTION_MY_FAV_CROSSOVER local broadcasts: state 1 when the request
 * starts, -1 with code and message on error, and 2 after the database write completes. destroy is
 * called only from onSaveMyFavListDone, which runs on the main thread once the save has finished.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Crossover;

import java.util.ArrayList;

public class MyFavCrossoverTask extends Task {
    public MyFavCrossoverTask(Context context) {
        super(context);
    }

    @Override
    public void run() {
        loadMyFavCrossover();
    }

    /**
     * Performs the database write off the main thread. Its onPostExecute hands control back to the
     * outer task.
     */
    private class SaveMyFavListTask extends AsyncTask<ArrayList<Crossover>, Void, Void> {

        @Override
        protected Void doInBackground(ArrayList<Crossover>... params) {
            // params[0] is the single list given to execute.
            DB.get().updateMyFavCrossoverList(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onSaveMyFavListDone();
        }
    }

    private void loadMyFavCrossover() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.ACTION_MY_FAV_CROSSOVER").putExtra("state",
                                1));

        addRequest(RequestManager.myFavCross(new OnHttpResultHandler<ArrayList<Crossover>>() {

            @Override
            public void onSuccess(ArrayList<Crossover> t) {
                // The result goes unchanged to the background save, so state 2 follows storage
                // rather than the download.
                new SaveMyFavListTask().execute(t);
            }

            @Override
            public void onError(int status, String errMsg) {
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(
                                new Intent("com.dalsanix.cherrymusic.ACTION_MY_FAV_CROSSOVER").putExtra("state",
                                        -1).putExtra("code",
                                        status).putExtra("message", errMsg));
            }

            // Nothing is done here; teardown happens after the save.
            @Override
            public void onFinish() {
            }

        }));
    }

    /**
     * Signals completion and releases the task. This must run only after the write, or listeners
     * could read stale data.
     */
    private void onSaveMyFavListDone() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.ACTION_MY_FAV_CROSSOVER").putExtra("state",
                                2));
        destroy();
    }
}
