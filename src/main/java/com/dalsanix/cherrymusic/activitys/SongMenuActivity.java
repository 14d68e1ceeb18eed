package com.dalsanix.cherrymusic.activitys;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.AnimUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import java.io.File;

/**指定歌曲菜单*/
public class SongMenuActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Local broadcast action sent by onDeleteComplete, carrying the "song" and JUMP_ACTION extras.
     */
    public static final String ACTION_DELETE_PHONE_SONG="com.dalsanix.cherrymusic.services.DELETE_PHONE_SONG";
    private static final String TAG = SongMenuActivity.class.getSimpleName();

    /**
     * Values a caller may pass under JUMP_ACTION; here they are only read into mType and forwarded
     * in the delete broadcast.
     */
    public static final int LOCAL_TYPE=1;
    public static final int PLAYING_TYPE=2;
    public static final String JUMP_ACTION="jump_action";

    /**
     * Runs the delayed enter animation and the delayed super.finish; onDestroy clears all of its
     * pending callbacks.
     */
    private Handler mHandler = new Handler();
    private Song mSong;
    private View mContentLayout;
    private ImageView mFavIv;
    private TextView mFavTv,mDownloadTv;
    private ProgressDialog mProgressDialog;
    private boolean mIsFavSong, mIsDownloadSong;
    /**
     * Stays -1 when the intent has no JUMP_ACTION extra.
     */
    private int mType=-1;

    @Override
    String classNameString() {
        return "SongMenuActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = LayoutInflater.from(this).inflate(R.layout.layout_song_menu, null);
        setContentView(root);

        // Without a song the menu closes at once; mContentLayout is still null then, which is why
        // showExitAnim checks for null.
        mSong = getIntent().getParcelableExtra("song");
        mType=getIntent().getIntExtra(JUMP_ACTION,-1);
        if (mSong == null) {
            finish();
            return;
        }

        mContentLayout = findViewById(R.id.layout_content);
        // Taps on the root outside the content panel close the menu.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.layout_add_play).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        // The 200 ms delay lets layout run first, so getHeight in showEnterAnim returns the
        // measured height rather than 0.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showEnterAnim(mContentLayout);
            }
        }, 200);

        mFavIv = (ImageView) findViewById(R.id.image_fav);
        mFavTv = (TextView) findViewById(R.id.text_fav);
        mDownloadTv = (TextView) findViewById(R.id.text_download);
        // Phone songs have no favourite or singer row, and are treated as already downloaded, so
        // the download row turns into "delete song".
        if (mSong.isPhoneMusic()) {
            findViewById(R.id.layout_fav).setVisibility(View.GONE);
            findViewById(R.id.layout_singer).setVisibility(View.GONE);
            onLoadDownloadComplete(true);
        } else {
            if (mSong.isCopyright()) {
                if (mSong.getCopyright() == 1) {
                    new LoadDownloadTask().execute(mSong);
                } else {
                    findViewById(R.id.layout_download).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.layout_add_play).setVisibility(View.GONE);
                findViewById(R.id.layout_download).setVisibility(View.GONE);
            }
            findViewById(R.id.layout_singer).setOnClickListener(this);
            new LoadFavTask().execute(mSong);
        }
    }

    /**
     * Starts one panel height below, overshoots to -20 px, bounces to 10 and rests at 0 over 500
     * ms.
     */
    private void showEnterAnim(View view) {
        view.setVisibility(View.VISIBLE);
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                view.getHeight(), -20, 10, 0);
        objectAnimator.setDuration(500).start();
    }

    private void showExitAnim(View view) {
        if (view != null) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "translationY",
                    0, view.getHeight());
            objectAnimator.setDuration(300).start();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_add_play:
                onAddClicked();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.layout_singer:
                onSingerClicked();
                break;
        }
    }

    /**
     * While a radio is playing, the add is refused and the menu stays open; otherwise the song is
     * added and the menu closes.
     */
    private void onAddClicked() {
        MusicController controller = getApp().getMusicController();
        if (controller.isPlayingRadio()) {
            Toast.makeText(this, R.string.add_to_playlist_while_playing_radio,
                    Toast.LENGTH_SHORT).show();
        } else {
            controller.addSongToPlayList(mSong);
            Toast.makeText(this, R.string.add_to_playlist_success,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void onSingerClicked() {
        startActivity(new Intent(this, SingerActivity.class)
                .putExtra("singer_id", mSong.getSinger_id()));
        finish();
    }

    /**
     * super.finish runs 300 ms later, matching the exit animation. Until then isFinishing() still
     * returns false, so async callbacks arriving in that window still update the views.
     */
    @Override
    public void finish() {
        showExitAnim(mContentLayout);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SongMenuActivity.super.finish();
            }
        }, 300);
    }

    /**
     * Called from LoadFavTask; the favourite row gets its click listener only here.
     */
    private void onLoadFavComplete(boolean isFav) {
        mIsFavSong = isFav;
        if (isFav) {
            mFavIv.setImageResource(R.drawable.ic_like);
            mFavTv.setText(R.string.cancel_fav);
        } else {
            mFavIv.setImageResource(R.drawable.ic_unlike);
            mFavTv.setText(R.string.collect);
        }

        View layout = findViewById(R.id.layout_fav);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getApp().isLogined()) {
                    Toast.makeText(SongMenuActivity.this, R.string.login_first,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The row stays disabled until onFinish, so a second tap cannot send an
                    // overlapping request.
                    view.setEnabled(false);
                    // Sends 1 to add a favourite and 0 to remove one; for example, mIsFavSong
                    // false sends 1.
                    Request request = RequestManager.iLike(mSong, !mIsFavSong ? 1 : 0,
                            new OnHttpResultHandler<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    // On success the local DB mirrors the server change, chosen by
                                    // the old state. The flag is flipped last so that both checks
                                    // above still read the old value.
                                    if (!isFinishing()) {
                                        if (mIsFavSong) {
                                            DB.get().deleteMyLike(mSong.getMusic_id());
                                        } else {
                                            DB.get().addMyLike(mSong);
                                        }

                                        if (mIsFavSong) {
                                            mFavIv.setImageResource(R.drawable.ic_unlike);
                                        } else {
                                            mFavIv.setImageResource(R.drawable.ic_like);
                                            AnimUtil.showScaleAnim(mFavIv);
                                        }
                                        mIsFavSong = !mIsFavSong;
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String msg) {
                                    if (!isFinishing()) {
                                        onHttpError(errorCode, msg);
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    if (!isFinishing()) {
                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                        }
                                        view.setEnabled(true);
                                    }
                                }
                            });
                    // The dialog is created after the request so its cancel listener can reference
                    // it; cancelling the dialog cancels the request.
                    mProgressDialog = ProgressDialog.show(SongMenuActivity.this, null,
                            getString(R.string.please_wait), true, true,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    request.cancel();
                                }
                            });
                    // Tagged with TAG so cancelRequest(TAG) in onDestroy drops it if it is still
                    // pending.
                    addRequest(request, TAG);
                }
            }
        });
    }
//------------------------------     下载监听     ------------------------------
    private void onLoadDownloadComplete(boolean isDownload) {
        ImageView iv = (ImageView) findViewById(R.id.image_download);
        mIsDownloadSong = isDownload;
        // Phone songs offer deleting the song itself; downloaded online songs offer deleting the
        // download.
        if (isDownload) {
            iv.setImageResource(R.drawable.ic_delete);
            if (mSong.isPhoneMusic()) {
                mDownloadTv.setText(R.string.menu_delete_song);
            } else {
                mDownloadTv.setText(R.string.menu_delete_download);
            }
        } else {
            iv.setImageResource(R.drawable.ic_download);
            mDownloadTv.setText(R.string.download);
        }

        findViewById(R.id.layout_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks the action by current state: a phone song goes to DeletePhoneTask, a
                // downloaded song to deleteDownload, otherwise a download is queued. The flag
                // flips right away, before any task finishes.
                if (mIsDownloadSong) {
                    if (mSong.isPhoneMusic()) {
                        new DeletePhoneTask().execute(
                                mSong.getMusic_id(), mSong.getUriString());
                    } else {
                        deleteDownload(mSong);
                    }
                } else {
                    download(mSong);
                }
                mIsDownloadSong = !mIsDownloadSong;
            }
        });
    }

    /**
     * Queues the download with HttpDownloader and closes the menu without waiting for it.
     */
    private void download(Song song) {
        HttpDownloader.get().Download(song);
        Toast.makeText(this, R.string.add_to_download, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Cancels any running download for this id before its record and files are removed.
     */
    private void deleteDownload(Song song) {
        HttpDownloader.get().cancel(song.getMusic_id());
        new DeleteDownloadTask().execute(song);
    }

    /**
     * Receives the boolean result of DeletePhoneTask or DeleteDownloadTask; when it is true, the
     * local broadcast with the song and mType is sent. The toast and the close happen in both
     * cases.
     */
    private void onDeleteComplete(boolean isPhoneSong) {   
        if (isPhoneSong) {
            Intent intent = new Intent(ACTION_DELETE_PHONE_SONG);
            intent.putExtra("song", mSong);
            intent.putExtra(JUMP_ACTION,mType);  
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }
        mDownloadTv.setText(R.string.download);
        Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * A path with no file counts as deleted and returns true; false comes only from a failed
     * File.delete.
     */
    private boolean deleteSDCardFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * Drops tagged requests and pending runnables so none of them touch this activity after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelRequest(TAG);
        mHandler.removeCallbacksAndMessages(null);
    }
//------------------------------     删除任务     ------------------------------
    private class DeletePhoneTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            // strings[0] is the music id and strings[1] the path given at the call site. The DB
            // row is removed whatever the file result, which alone becomes the task result.
            DB.get().deletePhoneSong(strings[0]);
            return deleteSDCardFile(strings[1]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            onDeleteComplete(aBoolean);
        }
    }

    /**
     * Removes the download record, then deletes the final file and the temporary file. &&
     * short-circuits, so if the first delete fails the temp file is not tried and the result is
     * false.
     */
    private class DeleteDownloadTask extends AsyncTask<Song, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Song... songs) {
            DB.get().deleteDownLoad(songs[0].getMusic_id());
            return deleteSDCardFile(StorageUtil.getMusicPath(songs[0]))
                    && deleteSDCardFile(StorageUtil.getMusicTmpPath(songs[0]));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!isFinishing()) {
                if (aBoolean) {

                }
                onDeleteComplete(aBoolean);
            }
        }
    }
//------------------------------     下载任务     ------------------------------
    private class LoadDownloadTask extends AsyncTask<Song,Void,Boolean>{

        @Override
        protected Boolean doInBackground(Song... songs) {
            // True when the song's music id is in the download table.
            return DB.get().isInDownloadTable(songs[0].getMusic_id());
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Skips the view update once the task is cancelled or super.finish has run.
            if (!isCancelled() && !isFinishing()) {
                onLoadDownloadComplete(aBoolean);
            }
        }
    }
//------------------------------     是否喜欢     ------------------------------
    private class LoadFavTask extends AsyncTask<Song, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Song... songs) {
            // True when the song's music id is stored as a liked song.
            return DB.get().isMyLikedSong(songs[0].getMusic_id());
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!isCancelled() && !isFinishing()) {
                onLoadFavComplete(aBoolean);
            }
        }
    }
}
