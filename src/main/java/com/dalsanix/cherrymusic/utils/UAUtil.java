/*
 * Builds the web user agent from the app version, device model, OS release and stored login token,
 * in the form ChrrsMusic/version(Android;model;release);token.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.os.Build;

//全局UA
public class UAUtil {
    public static String getWebUA(Context context) {
        String appver = VersionUtil.getNowVersionName(context);
        String os = "Android";
        String model = Build.MODEL;
        String osver = Build.VERSION.RELEASE;
        String token = SettingUtil.getToken(context.getApplicationContext());
        String UA = String.format("ChrrsMusic/%s(%s;%s;%s);%s", appver, os, model, osver, token);
        //日志中不输出token
        LogHelper.trace("ua=" + String.format("ChrrsMusic/%s(%s;%s;%s)", appver, os, model, osver));
        return UA;
    }
}
