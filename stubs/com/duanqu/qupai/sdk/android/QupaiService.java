// Stand-in for com.duanqu.qupai.sdk.android.QupaiService (Qupai video SDK, reached through
// AlibabaSDK.getService).
package com.duanqu.qupai.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.duanqu.qupai.sdk.callback.SaveFileCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Qupai's short-video recorder. There is no camera or encoder here: the record page "records" at
 * once, writing a small stand-in video file and a thumbnail picture to the activity's cache, and
 * returns them to the activity's onActivityResult as a recording would. copyVideoFile then copies
 * both to where the app wants them.
 */
public class QupaiService {
    private static final String EXTRA_VIDEO_PATH = "qupai_video_path";
    private static final String EXTRA_THUMBNAIL_PATH = "qupai_thumbnail_path";

    private final SparseArray<String[]> mMusic = new SparseArray<>();
    private float mDurationLimit;
    private int mBitRate;
    private String mWaterMarkPath;

    /**
     * Adds a background music track (a name and an "assets://" path) the record page offers.
     */
    public void addMusic(int id, String name, String path) {
        mMusic.put(id, new String[] {name, path});
    }

    /**
     * Sets up the next recording: its longest duration (seconds), bit rate (bits per second),
     * output options (null for the defaults), whether to smooth faces, and a watermark picture
     * with its corner.
     */
    public void initRecord(float durationLimit, int bitRate, String options, boolean beautySkin,
            String waterMarkPath, int waterMarkPosition) {
        // Options, beautySkin and waterMarkPosition are ignored; the other settings only end up as
        // text in the written file.
        mDurationLimit = durationLimit;
        mBitRate = bitRate;
        mWaterMarkPath = waterMarkPath;
    }

    /**
     * Opens the record page; its result comes to activity.onActivityResult with requestCode and
     * RESULT_OK. The first-use guide is never shown here. A recording that can't be written is
     * reported to failureCallback instead.
     */
    public void showRecordPage(final Activity activity, final int requestCode, boolean showGuide,
            FailureCallback failureCallback) {
        File dir = new File(activity.getCacheDir(), "qupai");
        String name = "record-" + System.currentTimeMillis();
        File video = new File(dir, name + ".mp4");
        File thumbnail = new File(dir, name + ".png");
        try {
            dir.mkdirs();
            // The video file is a line of text, not a playable MP4, so nothing can decode it.
            writeVideo(video);
            writeThumbnail(thumbnail);
        } catch (IOException e) {
            failureCallback.onFailure(-1, e.getMessage());
            return;
        }

        final Intent data = new Intent();
        data.putExtra(EXTRA_VIDEO_PATH, video.getPath());
        data.putExtra(EXTRA_THUMBNAIL_PATH, thumbnail.getPath());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // onActivityResult is protected; the record page's result is delivered to it as
                // the system would deliver it.
                try {
                    Method method = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    method.setAccessible(true);
                    method.invoke(activity, requestCode, Activity.RESULT_OK, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * Copies the recording that the record page returned in data to videoPath, and its thumbnail
     * to thumbnailPath.
     */
    public void copyVideoFile(Intent data, String videoPath, String thumbnailPath,
            SaveFileCallback callback) {
        try {
            copy(new File(data.getStringExtra(EXTRA_VIDEO_PATH)), new File(videoPath));
            copy(new File(data.getStringExtra(EXTRA_THUMBNAIL_PATH)), new File(thumbnailPath));
        } catch (IOException e) {
            callback.onFailure(-1, e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    private void writeVideo(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(("Qupai stand-in recording, " + mDurationLimit + " s at " + mBitRate
                    + " bit/s, " + mMusic.size() + " music tracks, watermark " + mWaterMarkPath
                    + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private void writeThumbnail(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
    }

    private void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
