/*
 * Fetches recommended songs and hands them to the app's music controller. Progress is reported
 * through ACTION_COMMEND_MUSIC local broadcasts carrying a "state" extra: 1 when the request
 * starts, 2 on success, and -1 with "code" and "message" on error. A non-empty result is added to
 * the controller, and the first song's details are loaded without starting playback. The task
 * calls its own destroy in onFinish.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;

import java.util.ArrayList;

public class CommendMusicTask extends Task {

    public CommendMusicTask(Context context) {
        super(context);
    }

    @Override
    public void run() {
        getCommendMusic();
    }

    private void getCommendMusic() {
        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.ACTION_COMMEND_MUSIC").putExtra("state",
                                1));

        addRequest(RequestManager.recommendMusic(new OnHttpResultHandler<ArrayList<Song>>() {

            @Override
            public void onSuccess(ArrayList<Song> t) {
                // State 2 is sent even for a null or empty result. onRecommendLoaded runs only
                // when at least one song came back.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.ACTION_COMMEND_MUSIC").putExtra("state",
                                2));

                if (t != null && t.size() > 0) {
                    onRecommendLoaded(t);
                }
            }

            @Override
            public void onError(int status, String errMsg) {
                LocalBroadcastManager.getInstance(mContext)
                        .sendBroadcast(
                                new Intent("com.dalsanix.cherrymusic.ACTION_COMMEND_MUSIC").putExtra("state",
                                        -1).putExtra("code",
                                        status).putExtra("message", errMsg));
            }

            // Teardown is tied to onFinish, not to the success or error branch.
            @Override
            public void onFinish() {
                destroy();
            }

        }));
    }

    /**
     * Needs a non-empty list, because list.get(0) is the song whose details are loaded.
     */
    private void onRecommendLoaded(ArrayList<Song> list) {
        MusicController mController = ((CherryMusicApp) mContext.getApplicationContext())
                .getMusicController();
        mController.addCommentMusicList(list);
        mController.loadSongDetailAndDontPlay(list.get(0));
    }
}
