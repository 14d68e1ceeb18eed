/*
 * Maps notification button broadcasts to calls on the application's shared MusicController:
 * toggle, next or stop, chosen by the action string. An empty or unrecognised action does nothing.
 */
package com.dalsanix.cherrymusic.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.CherryMusicApp;

public class NotificationButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            // The controller is looked up from the application object on every broadcast.
            MusicController musicController = ((CherryMusicApp) context.getApplicationContext()).getMusicController();
            if (action.equals("com.dalsanix.cherrymusic.ACTION_NOTIFICATION_TOGGLE")) musicController.toggle_playback();
            else if (action.equals("com.dalsanix.cherrymusic.ACTION_NOTIFICATION_NEXT")) musicController.playNext();
            else if (action.equals("com.dalsanix.cherrymusic.ACTION_NOTIFICATION_STOP")) musicController.stopService();

        }
    }
}
