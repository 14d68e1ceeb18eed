/*
 * Requests the pet's record from the server and stores its name and exp in settings rather than
 * the database. Progress goes out as local broadcasts on one action: "state" 1 at start, -1 with
 * code and message on error, and 2 after both values are stored.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Pet;
import com.dalsanix.cherrymusic.utils.SettingUtil;

public class PetTask extends Task {

    public PetTask(Context context) {
        super(context);
    }

    public void run() {
        loadPet();
    }

    private void loadPet() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_PET").putExtra("state", 1));
        addRequest(RequestManager.pet(new OnHttpResultHandler<Pet>() {
            @Override
            public void onSuccess(Pet result) {

                // Name and exp are written before the state 2 broadcast, so receivers of that
                // broadcast can read the new values from settings.
                SettingUtil.setPetName(mContext.getApplicationContext(), result.getName());
                SettingUtil.setPetExp(mContext.getApplicationContext(), result.getExp());
                onSavePetListDone();
            }

            @Override
            public void onError(int code, String message) {
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_PET").putExtra("state", -1)
                        .putExtra("code", code).putExtra("message", message));
            }

            @Override
            public void onFinish() {
                // destroy sits in onFinish, so code that runs after this callback must not touch
                // mContext.
                destroy();
            }
        }));
    }

    private void onSavePetListDone() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_PET").putExtra("state", 2));
    }
}
