/*
 * Fetches pet dec level records from the server, saves them to the local database off the main
 * thread, and reports progress as local broadcasts on one action. The "state" extra is 1 when the
 * request starts, -1 with code and message on failure, and 2 once saving is done. run is the entry
 * point. The HTTP success callback hands the list to an AsyncTask, and that task's onPostExecute
 * runs back on the main thread to send the final broadcast, start GifDownloadService and call
 * destroy.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.PetDecLevel;
import com.dalsanix.cherrymusic.services.GifDownloadService;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import java.util.ArrayList;

public class PetDecLevelTask extends Task {
    public PetDecLevelTask(Context context) {
        super(context);
    }

    public void run() {
        loadPetDecLevel();
    }

    private void loadPetDecLevel() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_PET_DEC_LEVEL").putExtra("state", 1));
        addRequest(RequestManager.petDecLevel(new OnHttpResultHandler<ArrayList<PetDecLevel>>() {
            @Override
            public void onSuccess(ArrayList<PetDecLevel> result) {
                // The database write is moved to a background thread; this callback only launches
                // it.
                new SavePetDecLevelListTask().execute(result);
            }

            @Override
            public void onError(int code, String message) {
                sendErrorBroadcast(code, message);
            }

            @Override
            public void onFinish() {

            }
        }));
    }

    private void sendErrorBroadcast(int code, String message) {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_PET_DEC_LEVEL").putExtra("state", -1)
                .putExtra("code", code).putExtra("message", message));
    }

    private synchronized void onSavePetDecLevelListDone() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_PET_DEC_LEVEL").putExtra("state", 2));
        GifDownloadService.start(mContext.getApplicationContext());
        // destroy nulls mContext, so it must come after the broadcast and the service start that
        // both use it.
        destroy();
    }

    private class SavePetDecLevelListTask extends AsyncTask<ArrayList<PetDecLevel>, Void, Void> {
        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<PetDecLevel>... params) {
            // Only a true result from the update sets the pet-new flag in settings; the state 2
            // broadcast is sent either way.
            if (DB.get().updatePetDecLevel(params[0])) {
                SettingUtil.setPetNew(mContext.getApplicationContext(), true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            onSavePetDecLevelListDone();
        }
    }
}
