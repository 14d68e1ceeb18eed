/*
 * Downloads the gif zip files listed in the database and unpacks them into the emotion directory.
 * onCreate loads the list, and a START command runs a worker thread that takes entries from the
 * head of the list. Each entry streams into a temp file, is renamed and is unzipped. The pet gif
 * setting is cleared when a run starts and set again only when the run finishes with no cancel and
 * no failure. In that case a local done broadcast follows. The STOP command and onDestroy set
 * cancel, which both the list loop and the copy loop poll.
 */
package com.dalsanix.cherrymusic.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.utils.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GifDownloadService extends Service {
    private ArrayList<String> gifs;
    private boolean cancel = false;
    /**
     * Set by download on any exception and reset at the start of each run.
     */
    private boolean failed = false;

    public static void start(Context context) {
        context.startService(new Intent(context, GifDownloadService.class).
                setAction("com.dalsanix.cherrymusic.START_DOWNLOAD_GIF"));
    }

    /**
     * The stop request goes through startService, so it reaches onStartCommand as a STOP action.
     */
    public static void stop(Context context) {
        context.startService(new Intent(context, GifDownloadService.class).
                setAction("com.dalsanix.cherrymusic.STOP_DOWNLOAD_GIF"));
    }


    public GifDownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gifs = DB.get().getAllGifZips();
        StorageUtil.createNoMediaFile();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an empty action is ignored rather than dereferenced.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if ("com.dalsanix.cherrymusic.START_DOWNLOAD_GIF".equals(action)) {
                    LogHelper.trace("start down load gif");
                    startDownloadGif();
                } else if ("com.dalsanix.cherrymusic.STOP_DOWNLOAD_GIF".equals(action)) {
                    cancel = true;
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancel = true;
    }

    private void startDownloadGif() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Clearing the setting first means an interrupted or failed run leaves it false.
                SettingUtil.setPetGifDownload(getApplicationContext(), false);
                failed = false;
                while (!cancel && !failed && gifs.size() > 0) {
                    download(gifs.get(0));
                    // A failed entry stays at the head of the list, so a later start in this
                    // instance retries it first.
                    if (!failed && gifs.size() > 0)
                        gifs.remove(0);
                }
                // Only a run with no cancel and no failed download marks the gifs as downloaded
                // and tells local listeners.
                if (!cancel && !failed) {
                    LogHelper.trace("load gif done");
                    SettingUtil.setPetGifDownload(getApplicationContext(), true);
                    LocalBroadcastManager.getInstance(GifDownloadService.this).
                            sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_GIF_DOWNLOAD_DONE"));
                }
                stopSelf();
            }
        }.start();
    }

    private void download(String gif) {
        // A level without a gif zip has nothing to download.
        if (TextUtils.isEmpty(gif)) {
            return;
        }
        try {
            String pathName = StorageUtil.getDownloadPath(gif);
            File gifFile = new File(pathName);
            // A gif file that already exists is skipped, along with its unzip.
            if (!gifFile.exists()) {
                String address = HttpURLUtil.getFullURL(gif);
                LogHelper.trace("down gif : " + address);
                URL url = new URL(address);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                File tmpFile = new File(StorageUtil.getDownloadTmpPath(gif));
                // Removing a leftover temp file lets createNewFile succeed; if it still returns
                // false, nothing is written and the entry counts as done.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                InputStream input = conn.getInputStream();
                if (tmpFile.createNewFile()) {
                    FileOutputStream output = new FileOutputStream(tmpFile);
                    byte[] buffer = new byte[1024];
                    // Cancel is checked before each 1024-byte read, so a stop takes effect within
                    // one chunk.
                    while (!cancel) {
                        int length = input.read(buffer);
                        if (length == -1) {
                            break;
                        }
                        output.write(buffer, 0, length);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    // a cancelled download is incomplete and must not become the gif file
                    if (!cancel) {
                        tmpFile.renameTo(gifFile);
                        unZip(pathName);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here, including network and file errors, ends the run in
            // startDownloadGif without the done broadcast.
            failed = true;
            e.printStackTrace();
        }
    }

    private void unZip(String filePath) {

        String unZipPath = StorageUtil.getEmotionDir();

        ZipUtil.unZip(filePath, unZipPath);

    }
}
