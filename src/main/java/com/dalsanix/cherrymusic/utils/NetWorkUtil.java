/*
 * Reports which kind of network is connected as a small integer, checking Wi-Fi before mobile
 * data.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

    // 0: wifi, 1: mobile, 2: not connected
    public static int getNetWorkState(Context context) {
        // Stays 2 unless one of the checks below finds a CONNECTED state.
        int netWorkState = 2;
        // 得到连接管理器对象
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State mobile = wifiInfo != null ? wifiInfo.getState() : null;
        // Wi-Fi is tested first, so when both networks are connected the result is 0. A null
        // NetworkInfo for either type counts as not connected.
        if (NetworkInfo.State.CONNECTED == mobile) {
            netWorkState = 0;
        } else {
            NetworkInfo networkInfo = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                NetworkInfo.State mode = networkInfo.getState();
                if (NetworkInfo.State.CONNECTED == mode) {
                   netWorkState = 1;
                }
            }
        }

        return netWorkState;
    }

}
