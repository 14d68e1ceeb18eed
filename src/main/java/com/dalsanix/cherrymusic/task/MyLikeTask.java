/*
 * Downloads the songs the user has liked and stores them through DB on a background AsyncTask.
 * Progress goes out as ACTION_MY_LIKE local broadcasts: state 1 when loading begins, -1 with code
 * and message when the request fails, and 2 after the list is saved. destroy is called only from
 * onSaveMyLikeListDone, once the write has finished.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;

public class MyLikeTask extends Task {

    public MyLikeTask(Context context) {
        super(context);
    }

    @Override
    public void run() {
        loadMyLike();
    }

    /**
     * Keeps the database write off the main thread. onPostExecute returns to the main thread to
     * report completion.
     */
    private class SaveMyLikeListTask extends AsyncTask<ArrayList<Song>, Void, Void> {

        @Override
        protected Void doInBackground(ArrayList<Song>... params) {
            // params[0] is the single list handed to execute.
            DB.get().updateMyLikeList(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onSaveMyLikeListDone();
        }
    }

    private void loadMyLike() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.ACTION_MY_LIKE").putExtra("state",
                                1));

        addRequest(RequestManager.getILikeList(new OnHttpResultHandler<ArrayList<Song>>() {

            @Override
            public void onSuccess(ArrayList<Song> t) {
                // The response is passed unchanged to the background save, so state 2 follows
                // storage rather than the download.
                new SaveMyLikeListTask().execute(t);
            }

            @Override
            public void onError(int status, String errMsg) {
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(
                                new Intent("com.dalsanix.cherrymusic.ACTION_MY_LIKE").putExtra("state",
                                        -1).putExtra("code",
                                        status).putExtra("message", errMsg));
            }

            // Empty because the task is torn down after the save instead.
            @Override
            public void onFinish() {
            }

        }));
    }

    /**
     * Listeners see state 2 only after the like list is stored, so they can read it right away.
     */
    private void onSaveMyLikeListDone() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.ACTION_MY_LIKE").putExtra("state",
                                2));
        destroy();
    }
}
