/*
 * Converts exp to levels and back along a cubic curve, and formats a count of seconds as day, hour
 * and minute text.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;

import com.dalsanix.cherrymusic.R;

public class LevelUtil {
    public static int getLevel(int exp) {
        // exp / 60 is integer division. For exp 600 this gives cbrt(13) - 1, about 1.35, which
        // truncates to level 1.
        return (int) (Math.cbrt(exp / 60 + 3) - 1);
    }

    public static int getExp(int level) {
        // Inverse of getLevel: level 1 gives (8 - 3) * 60 = 300, and level 0 would be negative, so
        // it is clamped to 0.
        return Math.max(0, (int) (Math.pow(level + 1, 3) - 3) * 60);
    }

    public static String getShowText(Context context, int exp) {
        String dayStr = "", hourStr = "", minutesStr = "";
        int day = exp / (24 * 60 * 60);
        if (day > 0)
            dayStr = day + context.getString(R.string.day);
        int hour = (exp / (60 * 60)) % 24;
        if (hour > 0)
            hourStr = hour + context.getString(R.string.hour);
        int minutes = (exp / 60) % 60;
        if (minutes > 0)
            minutesStr = minutes + context.getString(R.string.minutes);
        else if (day <= 0 && hour <= 0)
            minutesStr =  context.getString(R.string.less_then_one_minutes);
        return dayStr + hourStr + minutesStr;
    }
}
