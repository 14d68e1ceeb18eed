/*
 * Static helpers for a Crossover. One shares it through ShareSDK's one-key share dialog and logs
 * an event, one builds a text listing users' nicks with a count, and one opens a video URL or path
 * in an external viewer. None of them keeps state; each takes the Activity or Context it needs
 * from the caller.
 */
package com.dalsanix.cherrymusic.crossover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.models.CrossoverUser;

import java.util.ArrayList;

public class CrossoverUtil {
    public static void shareCrossover(final Activity activity, final Crossover crossover) {
        ShareSDK.initSDK(activity);
        OnekeyShare oks = new OnekeyShare();
        // The link embeds uid and create_time, and the same pair, joined by "|", is sent as the
        // event payload at the end of this method.
        final String url = String.format("http://m.music-share.example/cross/%s/%d.html#!/index",
                crossover.getUid(), crossover.getCreate_time());
        oks.setTitle(activity.getString(R.string.share_crossover_title,
                crossover.getTitle(), crossover.getNick()));
        oks.setText(activity.getString(R.string.share_crossover_text));
        oks.setUrl(url);
        oks.setImageUrl(HttpURLUtil.getCOFullCoverURL(crossover.getCover()));
        oks.setSilent(true);
        // Only the Sina Weibo share has its text replaced, with one built from the title and this
        // url; every other platform keeps the text set above.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if (platform.getName().equals(SinaWeibo.NAME)) {
                    String text = activity.getString(R.string.share_crossover_weibo,
                            crossover.getTitle(), url);
                    paramsToShare.setText(text);
                }
            }
        });
        oks.show(activity);
        // The event task starts right after the dialog is shown, so it is sent whatever the user
        // then does in the dialog.
        new AddEventTask(9, "6", crossover.getUid() + "|" + crossover.getCreate_time()).execute();
    }

    /**
     * For users with nicks A and B the nick part is "：A；B", with a full-width colon before the
     * first nick and a full-width semicolon between nicks. It is passed with count into the
     * crossover_zan format, and a null or empty list gives an empty nick part.
     */
    public static String getGoodText(Context context, int count, ArrayList<CrossoverUser> users) {
        StringBuilder builder = new StringBuilder();
        if (users != null) {
            int size = users.size();
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    builder.append("：");
                }
                builder.append(users.get(i).getNick());
                if (i < size - 1) {
                    builder.append("；");
                }
            }
        }
        return context.getString(R.string.crossover_zan, builder.toString(), count);
    }

    /**
     * The MIME type is always video/mp4, and startActivity throws ActivityNotFoundException when
     * no installed app handles the intent.
     */
    public static void showVideo(Context context, String urlOrPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "video/mp4";
        Uri uri = Uri.parse(urlOrPath);
        intent.setDataAndType(uri, type);
        context.startActivity(intent);
    }
}
