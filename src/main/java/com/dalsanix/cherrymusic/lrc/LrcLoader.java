/*
 * Finds or downloads a song's lyric file and then its translation file on a background thread, and
 * reports the local paths on the thread that started the load. The View's tag holds the task
 * working for that view: a load for the music id already tagged is not restarted, while a
 * different id marks the old task canceled. Each task takes the lyric file, then the translation,
 * through checkOrDownload and onDownloadFinished, and posts results through a Handler.
 */
package com.dalsanix.cherrymusic.lrc;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongDetail;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LrcLoader {

    public static void loadLrc(Song song, SongDetail songDetail, View lrcView, LoaderListener listener) {
        if (song == null) {
            return;
        }

        // False means the view already has a task for this music id, so no second thread is
        // started.
        if (cancelPotentialWork(song.getMusic_id(), lrcView)) {
            // new Handler() binds to the calling thread's Looper, so loadLrc must be called from a
            // thread that has one, and every callback is posted back to that thread.
            LrcLoadTask task = new LrcLoadTask(song, songDetail, new Handler(), listener);
            // Tagging the view lets the next call find and cancel this task.
            lrcView.setTag(task);

            new Thread(task).start();
        }
    }

    /**
     * Wraps the given path in a SongDetail and goes through loadLrc like any other song.
     */
    public static void loadPhoneMusicLrc(Song song, String lrcPath, View lrcView, LoaderListener listener) {
        if (song == null) {
            return;
        }

        SongDetail songDetail = new SongDetail(song.getMusic_id(), null, lrcPath, null, null, 0, 0, null, null);
        loadLrc(song, songDetail, lrcView, listener);
    }

    private static boolean cancelPotentialWork(String music_id, View lrcView) {
        final LrcLoadTask lrcWorkerTask = getLrcWorkerTask(lrcView);

        if (lrcWorkerTask != null) {
            final String bitmapData = lrcWorkerTask.song.getMusic_id();
            // The tagged task is compared by music id alone and stays as the tag after it
            // finishes, so loading the same song again on this view is skipped.
            if (bitmapData.equals(music_id)) {
                return false;
            } else {
                // Canceling only sets a flag; a running download continues, and only the later
                // steps and callbacks are suppressed.
                lrcWorkerTask.cancel();
            }
        }
        return true;
    }

    private static LrcLoadTask getLrcWorkerTask(View lrcView) {
        if (lrcView != null) {
            final Object tag = lrcView.getTag();
            if (tag instanceof LrcLoadTask) {
                return (LrcLoadTask) tag;
            }
        }

        return null;
    }

    static class LrcLoadTask implements Runnable {

        Song song;
        private SongDetail songDetail;
        private boolean canceled;
        private Handler handler;

        private LoaderListener listener;

        public LrcLoadTask(Song song, SongDetail songDetail, Handler handler, LoaderListener listener) {
            this.song = song;
            this.songDetail = songDetail;
            canceled = false;
            this.handler = handler;
            this.listener = listener;
        }

        @Override
        public void run() {
            String lrcLocalPath = StorageUtil.getLrcPath(song.getMusic_name(), song.getSinger());
            String lrcPath = songDetail == null ? null : songDetail.getLrcPath();
            // Phone music passes true here, so its translation step is skipped and success is
            // posted right after the lyric file.
            checkOrDownload(lrcLocalPath, lrcPath, song.isPhoneMusic());
        }


        /**
         * hasDownloadTrans is true once the chain has reached the translation step; it decides
         * whether onDownloadFinished moves on to the translation or reports success.
         */
        private void checkOrDownload(String localPath, String serverPath, boolean hasDownloadTrans) {

            // A cached local file wins; with no local file and no server path, the step ends
            // without a file and the chain moves on anyway.
            if (checkFileExist(localPath)) {
                onDownloadFinished(hasDownloadTrans);
            } else {
                if (TextUtils.isEmpty(serverPath)) {
                    onDownloadFinished(hasDownloadTrans);
                } else {
                    download(serverPath, localPath, hasDownloadTrans);
                }
            }
        }

        private boolean checkFileExist(String localPath) {
            return !TextUtils.isEmpty(localPath) && new File(localPath).exists();
        }


        private void download(String url, String localPath, boolean hasDownloadTrans) {
            try {
                if (!TextUtils.isEmpty(url)) {
                    url = HttpURLUtil.getFullURL(url);
                    LogHelper.trace("down lrc : " + url);
                    URL fileURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) fileURL
                            .openConnection();
                    File file = new File(localPath);
                    InputStream input = conn.getInputStream();

                    // If the file already exists, nothing is written, yet the step still counts as
                    // done.
                    if (file.createNewFile()) {
                        FileOutputStream output = new FileOutputStream(file);
                        byte[] buffer = new byte[1024 * 1];
                        int length = 0;
                        try {
                            while ((length = input.read(buffer)) != -1) {
                                output.write(buffer, 0, length);
                            }
                            output.flush();
                        } catch (Exception ex) {
                            // A partly written file is deleted so that later checks do not treat
                            // it as cached.
                            file.delete();
                            output.close();
                            throw ex;
                        }
                        output.close();
                        input.close();
                    }
                    LogHelper.trace("down lrc : done");
                }
            } catch (final Exception e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadFail(e.getMessage());
                        }
                    }
                });
            } finally {
                // Runs after success or failure alike, so onLoadFail can be followed by the
                // translation step and by onLoadSuccess.
                onDownloadFinished(hasDownloadTrans);
            }
        }


        private void onDownloadFinished(boolean hasDownloadTrans) {
            // A canceled task stops here and skips both the translation step and any success
            // callback.
            if (canceled) {
                return;
            }

            if (!hasDownloadTrans) {
                //下载翻译
                String lrcTransLocalPath = StorageUtil.getLrcTransPath(song.getMusic_name(), song.getSinger());
                String lrcTransPath = songDetail == null ? null : songDetail.getTransPath();
                checkOrDownload(lrcTransLocalPath, lrcTransPath, true);
            } else {
                // Both paths are rebuilt from song name and singer, matching where the files were
                // saved, and are sent whether or not each file exists.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    String lrcPath = StorageUtil.getLrcPath(song.getMusic_name(), song.getSinger());
                        String transPath = StorageUtil.getLrcTransPath(song.getMusic_name(), song.getSinger());
                        if (listener != null) {
                            listener.onLoadSuccess(lrcPath, transPath);
                        }
                    }
                });
            }
        }

        /**
         * Set on the thread that calls loadLrc and read on the task's own thread.
         */
        public void cancel() {
            canceled = true;
        }


    }

    public interface LoaderListener {
        void onLoadSuccess(String lrcPath, String transPath);

        void onLoadFail(String message);
    }

}
