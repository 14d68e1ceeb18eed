/*
 * Maps the stored theme number to a style: 1 gives the blue theme, and 0, an unset value or any
 * other number gives the pink one.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;

import com.dalsanix.cherrymusic.R;

//获取APP主题的类
public class ThemeUtil {
    public static int getMyTheme(Context context) {
        int theme;
        switch (SettingUtil.getTheme(context.getApplicationContext())) {
            case 1:
                theme = R.style.Theme_BLUE;
                break;
            default:
                theme = R.style.Theme_PINK;
                break;
        }
        return theme;
    }
}
