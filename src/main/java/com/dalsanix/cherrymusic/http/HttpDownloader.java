/*
 * Downloads songs to local storage on a single background worker thread, keeping partial files so
 * downloads can resume, broadcasting progress and recording state in the database. Download
 * returns early for a file that already exists. Otherwise it marks the song NOTSTART and requests
 * the song detail; onSongDetailLoaded wraps the song and its download URL in a DownloadTask,
 * appends it to taskQueue and wakes the worker. The worker takes the head task, sends a HEAD
 * request for the size, then a ranged GET that writes into a temp file, and renames that file when
 * it completes. Results return through handler to onFinished or onError, which update
 * downloadState and the database and send a broadcast. init must be called before get, and destroy
 * stops the worker.
 */
package com.dalsanix.cherrymusic.http;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongDetail;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HttpDownloader implements OnHttpDownloadHandler {
    /**
     * Each value is stored per music id in downloadState; an id with no entry is reported by
     * getStatus as -1.
     */
    public enum DownloadState {
        FINISHED,
        DOWNLOADING,
        NOTSTART
    }

    /**
     * Set by init. onSongDetailLoaded uses it as every task's callback, so results go to the
     * instance that init created most recently.
     */
    private static HttpDownloader mInstance;

    public static void init(Context context) {
        mInstance = new HttpDownloader(context);
    }

    public static HttpDownloader get() {
        return mInstance;
    }

    /**
     * isRunning is cleared before the notify, so the worker leaves its outer loop instead of
     * waiting again. Removing pending messages stops any queued result from reaching a callback
     * after teardown.
     */
    public void destroy() {
        isRunning = false;
        cancelAll();
        synchronized (runnable) {
            runnable.notify();
        }
        handler.removeCallbacksAndMessages(null);
        app = null;
    }

    /**
     * Created on the thread that constructs HttpDownloader, which receives the worker's results.
     * what 1 means fetch the song detail again (a retry); what 2 is a final result, where arg1 -1
     * means error and any other value means finished.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadTask task = (DownloadTask) msg.obj;
            switch (msg.what) {
                case 1:
                    getSongDetail(task.Song);
                    break;
                case 2:
                    // obtainMessage leaves arg1 at 0, so success messages do not need to set it.
                    if (msg.arg1 == -1) {
                        task.callback.onError(task.Song.getMusic_id(), "连接不了数据");
                    } else {
                        task.callback.onFinished(task.Song);
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The head task stays in taskQueue while it downloads and is removed only once it is done, so
     * onSongDetailLoaded's contains check also covers the running task.
     */
    private final Runnable runnable = new Runnable() {

        @Override
        public void run() {
            while (isRunning) {
                while (taskQueue.size() > 0) {
                    DownloadTask task;
                    synchronized (taskQueue) {
                        task = taskQueue.get(0);// 取出队头任务
                    }
                    // A cancelled task is dropped before any network request is made.
                    if (task.isCancel) {
                        synchronized (taskQueue) {
                            taskQueue.remove(0);// 删除任务
                        }
                        continue;
                    }

                    ExSong song = task.Song;
                    String musicPath = StorageUtil.getMusicPath(song);
                    File mp3File = new File(musicPath);
                    downloadState.put(song.getMusic_id(), DownloadState.DOWNLOADING);
                    try {
                        URL url = new URL(song.getFilePath());
                        String tmp = StorageUtil.getMusicTmpPath(song);
                        File saveFile = new File(tmp);
                        // The existing temp file length is the resume offset; File.length returns
                        // 0 when the file is absent, so a new download starts at 0.
                        long downedLength = saveFile.length();
                        LogHelper.trace("downloaded file size is " + downedLength);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5 * 1000);
                        conn.setRequestMethod("HEAD");
                        conn.setRequestProperty("user-Agent", "CherryMusic/1.0.1(android)");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.connect();

                        if (conn.getResponseCode() == 200) {
                            // getContentLength returns -1 when the length is unknown, and the
                            // fileSize <= 0 check below catches that.
                            long fileSize = conn.getContentLength();
                            // This is the same -1 test that makes Download add a new record; here
                            // it stores the size, otherwise the state is set back to 0.
                            if (DB.get().getDownloadState(song.getMusic_id()) == -1) {
                                DB.get().updateDownloadFileSize(song.getMusic_id(), fileSize);
                            } else {
                                DB.get().updateDownloadState(song, 0);
                            }
                            LogHelper.trace("file size is " + fileSize);
                            if (fileSize <= 0) {
                                synchronized (taskQueue) {
                                    taskQueue.remove(0);// 删除任务
                                }
                                conn.disconnect();
                                onError(song.getMusic_id(), "file size 0");
                                continue;
                            }
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(5 * 1000);
                            conn.setReadTimeout(20 * 1000);
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("user-Agent", "CherryMusic/1.0.1(android)");
                            // Example: a resume at 400000 of 1000000 bytes asks for
                            // "bytes=400000-1000000".
                            conn.setRequestProperty("Range", "bytes=" + downedLength + "-" + fileSize);
                            InputStream inStream = conn.getInputStream();
                            // A 200 instead of 206 means the server sent the whole file, so the
                            // offset resets to 0 and setLength below truncates the temp file.
                            if (conn.getResponseCode() == 200) {
                                downedLength = 0;
                            }
                            byte[] buffer = new byte[1024];
                            int offset;
                            // Mode "rwd" writes each change to file content straight to storage.
                            RandomAccessFile randomAccessFile = new RandomAccessFile(saveFile, "rwd");
                            randomAccessFile.setLength(downedLength);
                            randomAccessFile.seek(downedLength);
                            // The baseline is the resumed percentage, e.g. 400000 of 1000000 gives
                            // 40, so the first broadcast reports 41.
                            int percent = Math.round((downedLength / (float) fileSize) * 100);
                            // The loop ends at the end of the stream or when the task is flagged
                            // cancelled; a cancelled download leaves its temp file, which later
                            // serves as the resume offset.
                            while ((offset = inStream.read(buffer, 0, 1024)) > 0 && !task.isCancel) {
                                randomAccessFile.write(buffer, 0, offset);
                                downedLength += offset;
                                // mPercent is a single shared field, and getStatus returns it for
                                // any DOWNLOADING id; the worker runs one task at a time.
                                mPercent = Math.round((downedLength / (float) fileSize) * 100);
                                // A broadcast goes out only when the whole-number percentage
                                // changes, so there are at most about a hundred per download.
                                if (mPercent != percent) {
                                    Intent i = new Intent(
                                            "com.dalsanix.cherrymusic.ACTION_DOWNLOAD").putExtra(
                                            "status", 0).putExtra("file_id",
                                            song.getMusic_id()).putExtra("totalBytes",
                                            fileSize).putExtra(
                                            "bytesReceived", downedLength).putExtra("percent",
                                            mPercent);
                                    LocalBroadcastManager.getInstance(app).sendBroadcast(i);
                                    percent = mPercent;
                                }
                            }

                            randomAccessFile.close();
                            inStream.close();
                            synchronized (taskQueue) {
                                taskQueue.remove(0);// 删除任务
                            }

                            if (!task.isCancel) {
                                // The temp file is renamed to the final path only when the task
                                // was not cancelled, and that final path is what Download checks
                                // for.
                                saveFile.renameTo(mp3File);
                                Message msg = handler.obtainMessage();
                                msg.what = 2;
                                msg.obj = task;
                                handler.sendMessage(msg);
                            }

                        } else {
                            synchronized (taskQueue) {
                                taskQueue.remove(0);// 删除任务
                            }
                            Message msg = handler.obtainMessage();
                            // retried is true when the task came from a handler retry. The first
                            // non-200 HEAD response asks for the detail again, and the second
                            // reports an error.
                            if (task.retried) {
                                msg.what = 2;
                                msg.arg1 = -1;
                            } else {
                                msg.what = 1;
                            }
                            msg.obj = task;
                            handler.sendMessage(msg);
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        synchronized (taskQueue) {
                            taskQueue.remove(0);// 删除任务
                        }
                        downloadState.remove(song.getMusic_id());
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.arg1 = -1;
                        msg.obj = task;
                        handler.sendMessage(msg);
                        LogHelper.trace(e.toString());
                    }
                }

                // Here this is the Runnable itself, the same monitor that onSongDetailLoaded and
                // destroy notify.
                synchronized (this) {
                    try {
                        if (isRunning && taskQueue.isEmpty()) {
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private CherryMusicApp app;
    private final HashMap<String, DownloadState> downloadState;
    private final List<DownloadTask> taskQueue;
    private boolean isRunning;
    private int mPercent;

    /**
     * The worker thread starts at once and waits when the queue is empty.
     */
    public HttpDownloader(Context context) {
        app = (CherryMusicApp) context.getApplicationContext();
        downloadState = new HashMap<>();
        taskQueue = new ArrayList<>();
        isRunning = true;
        new Thread(runnable).start();
    }

    /**
     * Returns -1 for an unknown id, 0 for not started, the shared mPercent while downloading, and
     * 100 when finished.
     */
    public int getStatus(String music_id) {
        int ret = 0;
        if (!downloadState.containsKey(music_id)) {
            ret = -1;
        } else {
            if (downloadState.get(music_id) == DownloadState.NOTSTART) {
                ret = 0;
            } else if (downloadState.get(music_id) == DownloadState.DOWNLOADING) {
                ret = mPercent;
            } else if (downloadState.get(music_id) == DownloadState.FINISHED) {
                ret = 100;
            }
        }
        return ret;
    }

    // 取消指定歌曲的下载任务
    public void cancel(String music_id) {
        synchronized (taskQueue) {
            downloadState.remove(music_id);
            for (DownloadTask task : taskQueue) {
                if (task.Song.getMusic_id().equals(music_id)) {
                    task.isCancel = true;
                    Intent i = new Intent("com.dalsanix.cherrymusic.ACTION_DOWNLOAD").putExtra(
                            "status", -1).putExtra("file_id", music_id).putExtra("percent", 0);
                    LocalBroadcastManager.getInstance(app).sendBroadcast(i);
                    break;
                }
            }
        }
    }

    // 取消所有任务
    public void cancelAll() {
        // Flags tasks without sending broadcasts; the worker discards them as it reaches each one.
        synchronized (taskQueue) {
            downloadState.clear();
            for (DownloadTask task : taskQueue) {
                task.isCancel = true;
            }
        }
    }

    /**
     * When the final file already exists, it is recorded in the database with state 1 and reported
     * as finished. Otherwise the song starts only if downloadState has no entry for it, so
     * repeated calls while a download is pending do nothing.
     */
    public void Download(Song music) {
        String musicPath = StorageUtil.getMusicPath(music);
        File mp3File = new File(musicPath);
        if (mp3File.exists()) {
            if (DB.get().getDownloadState(music.getMusic_id()) == -1) {
                DB.get().addDownLoad(music, mp3File.length(), 1);
            } else {
                DB.get().updateDownloadState(music, 1);
            }
            onFinished(music);
        } else {
            if (!downloadState.containsKey(music.getMusic_id())) {
                downloadState.put(music.getMusic_id(), DownloadState.NOTSTART);
                if (DB.get().getDownloadState(music.getMusic_id()) == -1) {
                    DB.get().addDownLoad(music, -1L, 0);
                }
                Intent i = new Intent("com.dalsanix.cherrymusic.ACTION_DOWNLOAD").putExtra(
                        "status", 0).putExtra("file_id", music.getMusic_id()).putExtra("percent", 0);
                LocalBroadcastManager.getInstance(app).sendBroadcast(i);
                getSongDetail(music);
            }
        }
    }

    /**
     * Copies the song's fields into an ExSong and adds the resolved URL. DownloadTask.equals
     * compares music ids, so a song that is already queued or running is not added twice.
     */
    private void onSongDetailLoaded(Song music, SongDetail detail) {
        ExSong song = new ExSong();
        song.setMusic_type(music.getMusic_type());
        song.setMusic_id(music.getMusic_id());
        song.setMusic_name(music.getMusic_name());
        song.setSinger(music.getSinger());
        song.setSinger_id(music.getSinger_id());
        song.setCover(music.getCover());
        song.setFilePath(detail.getFilePath());
        DownloadTask task = new DownloadTask();
        task.Song = song;
        task.isCancel = false;
        task.isRunning = false;
        // An ExSong input can only come from the handler's retry message, so this marks the task's
        // second attempt.
        task.retried = music instanceof ExSong;
        task.callback = mInstance;
        LogHelper.trace("new task, " + detail.getFilePath());
        if (!taskQueue.contains(task)) {
            taskQueue.add(task);
            synchronized (runnable) {
                runnable.notify();
            }
        }
    }

    private void getSongDetail(Song music) {
        loadSongDetailFromServer(music);
    }

    @Override
    public void onError(String id, String msg) {
        downloadState.remove(id);
        Intent i = new Intent("com.dalsanix.cherrymusic.ACTION_DOWNLOAD").putExtra("file_id", id).putExtra(
                "status", -1).putExtra("msg", msg);
        LocalBroadcastManager.getInstance(app).sendBroadcast(i);
    }

    @Override
    public void onFinished(Song song) {
        LogHelper.trace(song.getMusic_id() + " download finished");
        DB.get().updateDownloadState(song, 1);
        downloadState.put(song.getMusic_id(), DownloadState.FINISHED);
        Intent i = new Intent("com.dalsanix.cherrymusic.ACTION_DOWNLOAD").putExtra("file_id",
                song.getMusic_id()).putExtra("status", 1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(i);
    }

    /**
     * Tasks are equal when their songs share a music id; this is the only test taskQueue.contains
     * uses.
     */
    class DownloadTask {
        ExSong Song;
        boolean isCancel;
        boolean isRunning;
        boolean retried;
        OnHttpDownloadHandler callback;

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadTask) {
                DownloadTask t = (DownloadTask) o;
                return t.Song.getMusic_id().equals(
                        this.Song.getMusic_id());
            }
            return false;
        }
    }

    /**
     * On success the detail is saved to the database in the background and a task is queued; a
     * null result or a request error goes to onError with a message.
     */
    private void loadSongDetailFromServer(final Song song) {
        app.addRequest(RequestManager.getSongDetail(song.getMusic_id(), song.getMusic_type(), new OnHttpResultHandler<SongDetail>() {

            @Override
            public void onSuccess(SongDetail result) {
                if (result != null) {
                    new SaveSongDetailTask().execute(result);
                } else {
                    HttpDownloader.this.onError(song.getMusic_id(), "连接不了数据");
                    return;
                }
                // onSongDetailLoaded is reached only with a non-null result, since it reads
                // detail.getFilePath().
                onSongDetailLoaded(song, result);
            }

            @Override
            public void onError(int code, String message) {
                HttpDownloader.this.onError(song.getMusic_id(), message);
            }

            @Override
            public void onFinish() {
            }
        }));
    }

    /**
     * Runs the database insert of the fetched detail off the calling thread.
     */
    private class SaveSongDetailTask extends AsyncTask<SongDetail, Void, Void> {

        @Override
        protected Void doInBackground(SongDetail... songDetails) {
            DB.get().addSongDetail(songDetails[0]);
            return null;
        }
    }

    /**
     * A Song plus the download URL taken from its SongDetail.
     */
    public class ExSong extends Song {
        private String filePath;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

}
