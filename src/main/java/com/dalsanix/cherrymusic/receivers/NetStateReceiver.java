/*
 * Turns every broadcast delivered to it into a local NET_STATE_CHANGE broadcast with no extras, so
 * listeners registered through LocalBroadcastManager get told.
 */
package com.dalsanix.cherrymusic.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class NetStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mIntent = new Intent();
        mIntent.setAction("com.dalsanix.cherrymusic.NET_STATE_CHANGE");
        Log.d("NetStateReceiver", "发送一个无序广播");
        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
    }
}
