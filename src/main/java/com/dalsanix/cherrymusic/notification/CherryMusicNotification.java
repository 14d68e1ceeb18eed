/*
 * Builds the app's notifications and clears them: a song notification and a radio notification
 * that share one custom layout, an app-update notification, and a call that removes all
 * notifications. On Honeycomb and later, the player buttons send broadcast intents with fixed
 * actions, so whatever receives those actions carries out playback. Tapping the notification body
 * opens a screen chosen by the notification type. The caller posts each returned Notification
 * itself.
 */
package com.dalsanix.cherrymusic.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.NowPlayingActivity;
import com.dalsanix.cherrymusic.activitys.RadioMusicActivity;
import com.dalsanix.cherrymusic.activitys.UpdateDialogActivity;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.Version;

public class CherryMusicNotification
{
    public static Notification setupSongNotification(Context context, Song song)
    {
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.layout_notification_song);
        notificationView.setTextViewText(R.id.text_name, song.getMusic_name());
        notificationView.setTextViewText(R.id.text_singer, song.getSinger());

        // Before Honeycomb the three buttons are hidden, so the only interaction left is tapping
        // the notification body to open the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            notificationView.setViewVisibility(R.id.btn_toggle, View.VISIBLE);
            notificationView.setViewVisibility(R.id.btn_next, View.VISIBLE);
            notificationView.setViewVisibility(R.id.btn_close, View.VISIBLE);

            Intent playOrPauseInt = new Intent("com.dalsanix.cherrymusic.ACTION_NOTIFICATION_TOGGLE");
            // The buttons use request codes 0, 1 and 2, one each for toggle, next and stop.
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent that already exists and only
            // refreshes its extras, so rebuilding the notification for each new song does not pile
            // up new intents.
            PendingIntent playOrPausePi = PendingIntent.getBroadcast(context, 0, playOrPauseInt, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_toggle, playOrPausePi);

            Intent nextInt = new Intent("com.dalsanix.cherrymusic.ACTION_NOTIFICATION_NEXT");
            PendingIntent nextPi = PendingIntent.getBroadcast(context, 1, nextInt, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_next, nextPi);

            Intent stopInt = new Intent("com.dalsanix.cherrymusic.ACTION_NOTIFICATION_STOP");
            PendingIntent stopPi = PendingIntent.getBroadcast(context, 2, stopInt, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_close, stopPi);
        }
        else
        {
            notificationView.setViewVisibility(R.id.btn_toggle, View.GONE);
            notificationView.setViewVisibility(R.id.btn_next, View.GONE);
            notificationView.setViewVisibility(R.id.btn_close, View.GONE);
        }

        Intent intent = new Intent(context, NowPlayingActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Lollipop and later get their own small-icon drawable; earlier versions use the other
        // one.
        int smallIconResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification_l : R.drawable.ic_notification;

        return new NotificationCompat.Builder(context)
                .setContentTitle(song.getMusic_name())
                .setContentText(song.getSinger())
                .setTicker(song.getMusic_name())
                .setSmallIcon(smallIconResId)
                .setContent(notificationView)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    /**
     * Reuses the song layout, with the radio item's title and nick in the name and singer slots.
     * The next button stays hidden on every version, so only toggle and stop are offered.
     */
    public static Notification setupRadioNotification(Context context, RadioItem item)
    {
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.layout_notification_song);
        notificationView.setTextViewText(R.id.text_name, item.getTitle());
        notificationView.setTextViewText(R.id.text_singer, item.getNick());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            notificationView.setViewVisibility(R.id.btn_toggle, View.VISIBLE);
            notificationView.setViewVisibility(R.id.btn_next, View.GONE);
            notificationView.setViewVisibility(R.id.btn_close, View.VISIBLE);

            Intent playOrPauseInt = new Intent("com.dalsanix.cherrymusic.ACTION_NOTIFICATION_TOGGLE");
            PendingIntent playOrPausePi = PendingIntent.getBroadcast(context, 0, playOrPauseInt, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_toggle, playOrPausePi);

            Intent stopInt = new Intent("com.dalsanix.cherrymusic.ACTION_NOTIFICATION_STOP");
            // Stop keeps request code 2 and the same action as the song notification, so both
            // notifications hit the same receiver path.
            PendingIntent stopPi = PendingIntent.getBroadcast(context, 2, stopInt, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.btn_close, stopPi);
        }
        else
        {
            notificationView.setViewVisibility(R.id.btn_toggle, View.GONE);
            notificationView.setViewVisibility(R.id.btn_next, View.GONE);
            notificationView.setViewVisibility(R.id.btn_close, View.GONE);
        }

        // The "radio" extra carries the item to RadioMusicActivity. Because FLAG_UPDATE_CURRENT
        // replaces the extras on the existing PendingIntent, tapping an older radio notification
        // opens the most recently set item.
        Intent intent = new Intent(context, RadioMusicActivity.class).putExtra("radio", item);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int smallIconResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification_l : R.drawable.ic_notification;

        return new NotificationCompat.Builder(context)
                .setContentTitle(item.getTitle())
                .setContentText(item.getNick())
                .setTicker(item.getTitle())
                .setSmallIcon(smallIconResId)
                .setContent(notificationView)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    /**
     * The update notification has no custom view and no buttons. Auto-cancel removes it once the
     * user taps it, which opens UpdateDialogActivity with the version attached.
     */
    public static Notification updateNotification(Context context, Version version)
    {
        Intent intent = new Intent(context, UpdateDialogActivity.class).putExtra("version", version);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String ticker = context.getString(R.string.notification_ticker);
        int smallIconResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification_l : R.drawable.ic_notification;

        return new NotificationCompat.Builder(context)
                .setContentTitle(ticker + version.getVersionCode())
                .setContentText(version.getDesc())
                .setTicker(ticker)
                .setSmallIcon(smallIconResId)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
    }

    public static void cancelAllNotification(Context context)
    {
        // cancelAll removes every notification this app has posted, including the ongoing playback
        // ones that the user cannot swipe away.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }
}
