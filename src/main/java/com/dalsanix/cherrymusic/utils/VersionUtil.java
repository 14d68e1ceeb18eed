package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.content.pm.PackageManager;

//版本信息
public class VersionUtil {

    /**
     * The installed versionName from the package manager, or "" when it can't be read.
     */
    public static String getNowVersionName(Context context) {
        try {
            // Flags 0 ask for no extra package data; versionName is part of the basic info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this branch returns "" only in unusual
            // setups.
            e.printStackTrace();
            return "";
        }
    }
}
