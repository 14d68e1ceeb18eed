/*
 * Walks a directory tree on a pool thread, collecting .mp3 and .aac files into a song list and a
 * per-directory count, then saves both to the database and stops the service. onStartCommand loads
 * a directory list from the database whose paths the walk skips. It starts the walk at the "file"
 * extra's path or at external storage; the duration-filter action also drops songs shorter than a
 * minute. checkFile shares the lists and tmp_* fields with startScan, which resets them, flushes
 * the last directory and hands off to ScanDoneTast for the database writes, the done broadcast and
 * stopSelf.
 */
package com.dalsanix.cherrymusic.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.LocalSong;
import com.dalsanix.cherrymusic.models.MusicScanDir;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MusicScanService extends Service {

    public static final String[] mProjection = new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private ThreadPool pool;
    /**
     * Reassigned for every directory visited; the for-each loop in checkFile keeps its own
     * reference to the array, so recursive calls overwriting this field do not disturb the loop.
     */
    private File[] files;
    private ArrayList<MusicScanDir> musicScanDirs = new ArrayList<MusicScanDir>();
    private ArrayList<LocalSong> musicScanSongs = new ArrayList<LocalSong>();
    private ArrayList<MusicScanDir> selectedDirs = new ArrayList<MusicScanDir>();
    /**
     * The tmp_* fields describe the directory whose audio files are currently being counted,
     * emitted as a MusicScanDir once a file with another parent appears.
     */
    private int tmp_music_count = 0;
    private String tmp_dir_name = "";
    private String tmp_dir_path = "";
    private boolean isDurationFiltered = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Core and maximum size both equal the processor count and the queue is unbounded, so
        // extra scans wait in the queue; the one-second keep-alive applies only to threads above
        // the core size, and there are none.
        pool = new ThreadPool(NUMBER_OF_CORES, NUMBER_OF_CORES, 1,
                KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy()) {
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case "com.dalsanix.cherrymusic.services.ACTION_SCAN":

                    selectedDirs = DB.get().getAllFilteredDirs();
                    Log.d("seleeec", selectedDirs.size() + "");

                    if (intent.hasExtra("file")) {

                        startScan(new File(intent.getStringExtra("file")));

                    } else {

                        startScan(Environment.getExternalStorageDirectory());

                    }

                    break;

                case "com.dalsanix.cherrymusic.services.ACTION_SCAN_WITH_DURAION_FILTER":
                    isDurationFiltered = true;
                    selectedDirs = DB.get().getAllFilteredDirs();
                    Log.d("seleeec", selectedDirs.size() + "");
                    if (intent.hasExtra("file")) {

                        startScan(new File(intent.getStringExtra("file")));

                    } else {

                        startScan(Environment.getExternalStorageDirectory());

                    }
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (pool != null) {
            pool = null;
        }
        super.onDestroy();
    }

    private void sendScanDoneBroadcase() {

        Intent doneIntent = new Intent("com.dalsanix.cherrymusic.services.SCAN_DONE_BROADCAST");
        LocalBroadcastManager.getInstance(this).sendBroadcast(doneIntent);
    }

    private void checkFile(File file) {

        if (file.isDirectory()) {
            boolean isScan = true;

            for (MusicScanDir dir : selectedDirs) {
                // Paths are compared exactly, and a matched directory is never listed, so it and
                // everything below it are left out.
                if (file.getAbsolutePath().equals(dir.getDir_path())) {
                    isScan = false;
                    break;

                }
            }

            if (isScan) {

                files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        checkFile(f);
                    }
                }
            }

        } else if (file.isFile()) {

            String extName;
            MusicScanDir musicScanDir;

            int dot_index = file.getName().lastIndexOf(".");
            // The extension match ignores case, so ".MP3" is picked up as well.
            if (dot_index > -1 && dot_index < file.getName().length()) {
                extName = file.getName().substring(dot_index, file.getName().length());

                if (extName.equalsIgnoreCase(".mp3") || extName.equalsIgnoreCase(".aac")) {
                    // Example: a/1.mp3 and a/2.mp3 leave a pending with count 2; at b/3.mp3 the
                    // entry (a, 2) is added and b becomes pending with count 1, to be emitted by
                    // startScan after the walk.
                    if (tmp_dir_path.equals(file.getParent())) {

                        tmp_music_count++;

                    } else {

                        if (!TextUtils.isEmpty(tmp_dir_path)) {

                            musicScanDir = new MusicScanDir(tmp_dir_name, tmp_dir_path, tmp_music_count, 0);
                            musicScanDirs.add(musicScanDir);

                        }

                        tmp_dir_name = file.getParentFile().getName();
                        tmp_dir_path = file.getParent();
                        tmp_music_count = 1;
                    }

                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(file.getAbsolutePath());
                        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        if (TextUtils.isEmpty(title)) {
                            String fileName = file.getName();
                            // Without a title tag, the file name minus its extension is used.
                            title = fileName.substring(0, fileName.lastIndexOf("."));
                        }
                        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        if (TextUtils.isEmpty(artist)) {
                            artist = "unknown";
                        }
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        retriever.release();

                        boolean isAddToList = true;
                        if (isDurationFiltered) {

                            // Integer division gives whole minutes: 59999 ms gives 0 and the song
                            // is dropped, while 60000 ms gives 1 and it is kept.
                            if (Long.parseLong(duration) / 1000 / 60 >= 1) {

                                isAddToList = true;

                            } else {
                                isAddToList = false;

                            }
                        }

                        if (isAddToList) {

                            // A string that survives a round trip through ISO-8859-1 holds only
                            // characters of that charset; its bytes are then reread as GBK, and
                            // other strings are left as they are.
                            if (title.equals(new String(title.getBytes("ISO-8859-1"), "ISO-8859-1"))) {
                                title = new String(title.getBytes("ISO-8859-1"), "GBK");
                            }
                            if (artist.equals(new String(artist.getBytes("ISO-8859-1"), "ISO-8859-1"))) {
                                artist = new String(artist.getBytes("ISO-8859-1"), "GBK");
                            }

                            musicScanSongs.add(new LocalSong(title, artist,
                                    file.getAbsolutePath(),
                                    Long.parseLong(duration) / 1000));

                            Intent intent = new Intent("com.dalsanix.cherrymusic.services.SCAN_BROADCAST");
                            intent.putExtra("count", musicScanSongs.size());
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                        }

                    } catch (Exception e) {
                        // A failure on one file, such as unreadable metadata or a missing duration
                        // that Long.parseLong rejects, skips only that song; its directory was
                        // already counted above.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void startScan(final File file) {

        pool.execute(new Runnable() {
            @Override
            public void run() {

                // Each scan starts from empty lists and counters, as a new service instance does.
                musicScanDirs = new ArrayList<MusicScanDir>();
                musicScanSongs = new ArrayList<LocalSong>();
                tmp_music_count = 0;
                tmp_dir_name = "";
                tmp_dir_path = "";
                checkFile(file);
                // The walk leaves the last directory pending, so it is added here; an empty
                // tmp_dir_path means no audio file was found.
                if (!TextUtils.isEmpty(tmp_dir_path)) {

                    MusicScanDir musicScanDir = new MusicScanDir(tmp_dir_name, tmp_dir_path, tmp_music_count, 0);
                    musicScanDirs.add(musicScanDir);

                }

                // Saving runs in an AsyncTask so that scanStop, called from onPostExecute, runs
                // only after the database writes finish.
                new ScanDoneTast().execute();
            }
        });
    }

    /**
     * Declared abstract, so onCreate builds it as an empty anonymous subclass; afterExecute only
     * delegates to the superclass.
     */
    private abstract class ThreadPool extends ThreadPoolExecutor {

        public ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                          TimeUnit unit, BlockingQueue<Runnable> workQueue,
                          RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
        }

    }

    private class ScanDoneTast extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // The stored directory list is replaced by the directories found plus the skipped ones
            // loaded at start, so skipped paths stay listed for the next scan; stored songs are
            // likewise replaced, not merged.
            DB.get().deleteAllFilterDir();

            ArrayList<MusicScanDir> list = new ArrayList<>();
            list.addAll(musicScanDirs);
            list.addAll(selectedDirs);

            DB.get().saveMusicScanFilterDir(list);
            DB.get().deleteAllLocalSong();
            DB.get().saveLocalSong(musicScanSongs);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            scanStop();
        }
    }

    public void scanStop() {

        sendScanDoneBroadcase();

        stopSelf();

    }
}
