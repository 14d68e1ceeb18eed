/*
 * An IntentService that handles each intent on its worker thread. For the one action it checks, it
 * reads an int id (defaulting to -1), a Song list and a single Song from the intent's extras.
 */
package com.dalsanix.cherrymusic.services;

import android.app.IntentService;
import android.content.Intent;

import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;

public class SendCrossoverService extends IntentService {

    private static final String TAG = SendCrossoverService.class.getSimpleName();

    public SendCrossoverService() {
        super("SendCrossoverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalsanix.cherrymusic.services.action.FOO".equals(action)) {
                final int id = intent.getIntExtra("com.dalsanix.cherrymusic.services.extra.PARAM1", -1);
                final ArrayList<Song> songs = intent.getParcelableArrayListExtra("com.dalsanix.cherrymusic.services.extra.PARAM2");
                final Song song = intent.getParcelableExtra("com.dalsanix.cherrymusic.services.extra.PARAM2");
            }
        }
    }
}
