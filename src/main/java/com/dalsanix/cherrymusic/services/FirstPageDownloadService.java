/*
 * Downloads the zipped first pages listed in the database and unpacks each one. onCreate loads the
 * page list. A START command runs a worker thread that takes pages from the head of the list until
 * it is empty or the cancel flag is set. Each page streams into a temp file, is renamed to its
 * final path and is then unzipped. An uncancelled run ends with a global done broadcast, and every
 * run ends by stopping the service. The STOP command and onDestroy only set cancel, which the
 * worker and the copy loop poll.
 */
package com.dalsanix.cherrymusic.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.FirstPage;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.utils.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FirstPageDownloadService extends Service {
    private ArrayList<FirstPage> pages;
    /**
     * Only ever set to true, so after a stop or destroy a later start in the same instance exits
     * its loop at once.
     */
    private boolean cancel = false;

    public static void start(Context context) {
        context.startService(new Intent(context, FirstPageDownloadService.class).
                setAction("com.dalsanix.cherrymusic.START_DOWNLOAD_FIRST_PAGE"));
    }

    public FirstPageDownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pages = DB.get().getAllFirstPages();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.dalsanix.cherrymusic.START_DOWNLOAD_FIRST_PAGE".equals(action)) {
            startDownloadPages();
        } else if ("com.dalsanix.cherrymusic.STOP_DOWNLOAD_FIRST_PAGE".equals(action)) {
            cancel = true;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancel = true;
    }

    private void startDownloadPages() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // A page whose download throws is still removed, so one failure does not stop the
                // rest of the pages.
                while (!cancel && pages.size() > 0) {
                    download(pages.get(0));
                    pages.remove(0);
                }
                if (!cancel)
                    sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_FIRST_PAGE_DOWNLOAD_DONE"));
                stopSelf();
            }
        }.start();
    }

    private void download(FirstPage page) {
        try {
            String pathName = StorageUtil.getWebPath(page);
            File pageFile = new File(pathName);
            // A page file that already exists is neither downloaded nor unzipped again.
            if (!pageFile.exists()) {
                String address = HttpURLUtil.getFullURL(page.getUrl());
                LogHelper.trace("down page : " + address);
                URL url = new URL(address);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                File tmpFile = new File(StorageUtil.getWebTmpPath(page));
                // Removing a leftover temp file lets createNewFile succeed; if it still returns
                // false, the page is skipped without a write.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                if(!tmpFile.getParentFile().exists())
                    tmpFile.getParentFile().mkdirs();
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
                    // a cancelled download is incomplete and must not become the page file
                    if (!cancel) {
                        tmpFile.renameTo(pageFile);
                        // Unzips from the final page path, which exists only after the rename.
                        unZip(pathName,page);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unZip(String filePath,FirstPage firstPage) {

        String unZipPath = StorageUtil.getWebUnZipPath(firstPage);

        ZipUtil.unZip(filePath, unZipPath);

    }
}
