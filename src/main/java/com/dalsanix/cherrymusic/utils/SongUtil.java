/*
 * Toggles whether a song is liked. After a login check it sends a like or unlike request through
 * app.addRequest. Only when that request succeeds does it update the local like list and show a
 * confirmation. A failed request shows the status code and error text instead.
 */
package com.dalsanix.cherrymusic.utils;

import android.app.Activity;
import android.widget.Toast;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;

//关于歌曲的特殊操作
public class SongUtil {
    //添加或移除红心歌曲
    public static void onLike(final Activity activity, final Song song, final boolean like) {
        final CherryMusicApp app = (CherryMusicApp) activity.getApplication();
        // The login check comes before the null check, so a logged-out user sees the login message
        // even when song is null.
        if (!app.isLogined()) {
            Toast.makeText(activity, R.string.login_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (song == null)
            return;
        app.addRequest(RequestManager.iLike(song, like ? 1 : 0, new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void v) {
                // Local likes change only after the request succeeds, so a failed request leaves
                // them as they were.
                updateDB(song, like);
                // The local update still runs when the activity is finishing; only the Toast is
                // skipped.
                if (!activity.isFinishing()) {
                    int stringRes = like ? R.string.add_like_success : R.string.remove_like_success;
                    Toast.makeText(activity, stringRes, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(int statusCode, String error) {
                if (!activity.isFinishing())
                    Toast.makeText(activity, activity.getString(R.string.http_fail, statusCode, error), Toast.LENGTH_SHORT).show();
            }
        }));
    }

    //修改本地数据库喜欢数据
    private static void updateDB(Song song, boolean like) {
        if (like)
            DB.get().addMyLike(song);
        else
            DB.get().deleteMyLike(song.getMusic_id());
    }
}
