/*
 * Maps a broadcast with a custom action to one of five connection states and reports that state to
 * an OnNetChangeListener only when it differs from the last one seen. The receiver reads mobile,
 * wifi and active network info from ConnectivityManager and starts from NET_CLOSE. It then picks a
 * connected or connecting state from the active network's state. mState persists between
 * broadcasts, so a repeated state is not reported again.
 */
package com.dalsanix.cherrymusic.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetStateListener {
    /**
     * NET_CLOSE also covers any case the receiver does not map, such as an active network that is
     * neither connected nor connecting.
     */
    public static enum State {
        WIFI_CONNECTED, WIFI_CONNECTING, GPRS_CONNECTED, GRPS_CONNECTING, NET_CLOSE;
    }
    /**
     * Starts null, so the first handled broadcast always differs and always triggers the callback.
     */
    private State mState;
    private class NetStateChangeReceiver extends BroadcastReceiver {
        private OnNetChangeListener listener;

        @Override
        public void onReceive(Context context,Intent intent){
            // Broadcasts with any other action are ignored and leave mState unchanged.
            if(intent.getAction().equals("com.dalsanix.cherrymusic.NET_STATE_CHANGE")){
                State cState = State.NET_CLOSE;
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                if(activeInfo != null){
                    NetworkInfo.State state = activeInfo.getState();
                    if(state == NetworkInfo.State.CONNECTED){
                        if(netInfo.isConnected()){
                            cState = State.GPRS_CONNECTED;
                            Log.d("NetStateListener","GPRS is connected");
                        }
                        // Checked after mobile, so when both report connected the result is
                        // WIFI_CONNECTED.
                        if(wifiInfo.isConnected()){
                            Log.d("NetStateListener","WIFI is connected");
                            cState = State.WIFI_CONNECTED;
                        }
                    }else if(state == NetworkInfo.State.CONNECTING){
                        if(netInfo.isConnectedOrConnecting()){
                            Log.d("NetStateListener","GRRS is connecting");
                            cState = State.GRPS_CONNECTING;
                        }
                        // Same order as above: wifi connecting overrides mobile connecting.
                        if(wifiInfo.isConnectedOrConnecting()){
                            Log.d("NetStateListener","WIFI is connecting");
                            cState = State.WIFI_CONNECTING;
                        }
                    }
                }

                if(mState != cState){
                    mState = cState;
                    Log.d("NetStateListener","callback the listener");
                    listener.onChanged(context, mState);
                }
            }
        }
    }
}
