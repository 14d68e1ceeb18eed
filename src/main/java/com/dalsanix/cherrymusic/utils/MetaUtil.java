/*
 * Reads the integer CHANNEL value from the app's manifest meta-data and returns it as a string.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaUtil {
    public static String getMetaChannel(Context context) {
        return getMetaValue(context, "CHANNEL");
    }

    private static String getMetaValue(Context context, String metaKey) {
        int msg = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            msg = appInfo.metaData.getInt(metaKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "" + msg;
    }

}
