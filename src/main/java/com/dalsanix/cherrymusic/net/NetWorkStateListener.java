/*
 * Tracks the device's connection kind in the int state and calls each added INetWorkListener when
 * that value changes. The constructor records the current value and registers a receiver for
 * ConnectivityManager.CONNECTIVITY_ACTION. Each broadcast recomputes the value with
 * getNetWorkState and drops it if it is unchanged. Otherwise the receiver stores it and notifies
 * the listeners in the order they were added. destroy must be called to unregister the receiver
 * from the same context.
 */
package com.dalsanix.cherrymusic.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class NetWorkStateListener {
    private final Context context;
    private final ArrayList<INetWorkListener> listeners;

    // 当前网络状态；0-wifi 1-移动网络 2-无网络

    private int state;

    public NetWorkStateListener(Context context) {
        this.context = context;
        this.listeners = new ArrayList<>();

        state = getNetWorkState();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // receiver is a field initializer, so it is already set here even though it is declared
        // below the constructor.
        context.registerReceiver(receiver, filter);

    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int newState = getNetWorkState();

            if (newState == state) {
                return;
            }

            state = newState;

            onNetWorkChanged();
        }
    };

    /**
     * There is no duplicate check, so a listener added twice is called twice per change.
     */
    public void addListener(INetWorkListener listener) {
        listeners.add(listener);
    }

    public void destroy() {
        context.unregisterReceiver(receiver);
    }

    public int getState() {
        return state;
    }

    /**
     * Wifi takes priority over mobile: with both connected the result is 0, while wifi only
     * connecting with mobile connected gives 1.
     */
    private int getNetWorkState() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A device without wifi reports no wifi NetworkInfo; that counts as wifi not connected.
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State state = wifiInfo != null ? wifiInfo.getState() : null;

        if (NetworkInfo.State.CONNECTED == state) {
            return 0;
        }

        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (networkInfo != null) {
            state = networkInfo.getState();
            if (NetworkInfo.State.CONNECTED == state)
                return 1;
        }

        return 2;

    }

    private void onNetWorkChanged() {
        for (INetWorkListener listener : listeners) {
            listener.onNetWorkChanged();
        }
    }
}
