/*
 * Turns times into short display text. One method builds a year-and-week label from a time in
 * milliseconds. The other builds a relative "time ago" label from a timestamp in seconds.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;

import com.dalsanix.cherrymusic.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//全局需要的各种时间剪切/计算方法,快速的把时间截成所需文本
public class TimeUtil {

    //获取第几年第几周更新的简述文本
    public static String getUpdateTime(String format, long time) {

        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        // Weeks start on Monday, so a Sunday belongs to the week of the Monday before it; the
        // format string receives the year first, then the week.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);

        return String.format(format, year, weekOfYear);
    }

    //时间戳转文本
    public static String getTimeText(Context context, int time) {
        int now = (int) (System.currentTimeMillis() / 1000);
        int interval = now - time;
        String timeText;
        // Checked first: an interval of more than five whole days shows month-day. For example,
        // 518400 seconds gives 6 > 5, while 500000 gives 5 and falls through to the day count.
        if (interval / 86400 > 5) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("MM-dd", Locale.US);
            // Multiplying by 1000L keeps the millisecond value from overflowing an int.
            Date date = new Date(time * 1000L);
            timeText = dayFormat.format(date);
        } else if (interval < 60) {
            // A future timestamp gives a negative interval and also ends up here.
            timeText = context.getString(R.string.just_now);
        } else {
            if (interval < 3600) {
                timeText = interval / 60 + context.getString(R.string.minutes);
            } else if (interval < 86400) {
                // Example: an interval of 7200 gives "2" plus the hour text, which time_passed
                // then wraps.
                timeText = interval / 3600 + context.getString(R.string.hour);
            } else {
                timeText = interval / 86400 + context.getString(R.string.day);
            }
            timeText = context.getString(R.string.time_passed, timeText);
        }

        return timeText;
    }
}
