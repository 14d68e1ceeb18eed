/*
 * Downloads a two-dimensional Integer array of pet dec data and stores it in the local database
 * together with the phone number kept in settings. It announces progress with local broadcasts
 * whose "state" extra is 1 at start, -1 with code and message on error, and 2 after the save. The
 * save runs in an AsyncTask, whose onPostExecute runs on the main thread, sends the final
 * broadcast and then calls destroy.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.utils.SettingUtil;

public class PetDecTask extends Task {
    public PetDecTask(Context context) {
        super(context);
    }

    public void run() {
        loadPetDec();
    }

    private void loadPetDec() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_PET_DEC").putExtra("state", 1));
        addRequest(RequestManager.petDec(new OnHttpResultHandler<Integer[][]>() {
            @Override
            public void onSuccess(Integer[][] result) {
                new SavePetDecListTask().execute(result);
            }

            @Override
            public void onError(int code, String message) {
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_PET_DEC").putExtra("state", -1)
                        .putExtra("code", code).putExtra("message", message));
            }

            @Override
            public void onFinish() {

            }
        }));
    }

    private void onSavePetDecListDone() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_PET_DEC").putExtra("state", 2));
        // This comes after the broadcast because destroy nulls mContext.
        destroy();
    }

    private class SavePetDecListTask extends AsyncTask<Integer[][], Void, Void> {
        @Override
        protected Void doInBackground(Integer[][]... params) {
            // The phone number is read at save time, on the background thread, and passed with the
            // array to updatePetDec, so mContext must still be set here.
            String my_number = SettingUtil.getPhone(mContext.getApplicationContext());
            DB.get().updatePetDec(my_number,params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            onSavePetDecListDone();
        }
    }
}
