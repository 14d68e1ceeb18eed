/*
 * Downloads the user's favorite artists and saves them to the database on a background thread.
 * Progress is reported with ACTION_MY_FAV_ARTIST local broadcasts: state 1 at start, -1 with code
 * and message on error, and 2 once the save finishes. The save also sends
 * ACTION_TABLE_FAV_ARTIST_UPDATED from the worker thread so readers of that table can reload.
 * destroy is called from onSaveMyFavListDone, after the save.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.FavArtist;

import java.util.ArrayList;

public class MyFavArtistTask extends Task {
    public MyFavArtistTask(Context context) {
        super(context);
    }

    @Override
    public void run() {
        loadMyFav();
    }

    private void loadMyFav() {
        LocalBroadcastManager.getInstance(mContext)
        .sendBroadcast(
                new Intent("com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST").putExtra("state",
                        1));
        addRequest(RequestManager.getIFavArtist(new OnHttpResultHandler<ArrayList<FavArtist>>() {

            @Override
            public void onSuccess(ArrayList<FavArtist> t) {
                // The list goes straight to the background save. The state-2 broadcast waits until
                // storage has finished.
                new SaveMyFavArtistTask().execute(t);
            }

            @Override
            public void onError(int status, String errMsg) {
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(
                                new Intent("com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST").putExtra("state",
                                        -1).putExtra("code",
                                        status).putExtra("message", errMsg));
            }

            // Left empty because teardown follows the save rather than the request.
            @Override
            public void onFinish() {}

        }));
    }

    private void onSaveMyFavListDone() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
        		new Intent("com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST").putExtra("state",
                        2));
        destroy();
    }
    
    /**
     * doInBackground runs off the main thread, so the database write does not block the UI.
     * onPostExecute runs on the main thread and finishes the task.
     */
    private class SaveMyFavArtistTask extends AsyncTask<ArrayList<FavArtist>, Void, Void> {
        @Override
        protected Void doInBackground(ArrayList<FavArtist>... params) {
            // params[0] is the single list passed to execute.
            DB.get().updateMyFavArtistList(params[0]);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                    new Intent("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_ARTIST_UPDATED"));
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onSaveMyFavListDone();
        }
    }
}
