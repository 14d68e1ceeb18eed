/*
 * Fetches one song's details by id and plays it through the app's music controller when the
 * response is not null. Errors are ignored, and the task tears itself down in onFinish.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;

public class GetMusicInfoTask extends Task {
    /**
     * Id sent to getMusicInfo. It is fixed at construction, so each instance fetches one song.
     */
    private String music_id;

    public GetMusicInfoTask(Context context, String music_id) {
        super(context);
        this.music_id = music_id;
    }

    @Override
    public void run() {
        getMusicInfo();
    }

    private void getMusicInfo() {
        addRequest(RequestManager.getMusicInfo(music_id,
                new OnHttpResultHandler<Song>() {

                    @Override
                    public void onSuccess(Song t) {
                        // A null response is skipped, so nothing is played.
                        if (t != null) {
                            onMusicInfoLoaded(t);
                        }
                    }

                    @Override
                    public void onError(int status, String errMsg) {
                    }

                    @Override
                    public void onFinish() {
                        destroy();
                    }

                }));
    }

    /**
     * playSong receives the freshly loaded Song object, not one looked up by id.
     */
    private void onMusicInfoLoaded(Song t) {
        MusicController mController = ((CherryMusicApp) mContext.getApplicationContext())
                .getMusicController();
        mController.playSong(t);
    }
}
