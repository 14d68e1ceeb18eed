/*
 * Lets the user record a short video, add a title and publish both to a server. Tapping the image
 * plays a video already present or opens the Qupai recorder, initialising the Alibaba SDK first if
 * needed; the recorder's result is copied to local storage and its thumbnail is shown. Publishing
 * runs as a chain: save a local cache row, upload the thumbnail on a worker thread, then upload
 * the video, then send the publish request, with each step started on the main thread through the
 * handler by the previous step's success. A single progress dialog field is reused across the
 * stages, and the cache id links every stage to the same database row.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.crossover.Contant;
import com.dalsanix.cherrymusic.crossover.CrossoverUtil;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.FileUploadUtil;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.http.request.HttpDefaultRequest;
import com.dalsanix.cherrymusic.models.CrossoverVideo;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.NetWorkUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.duanqu.qupai.sdk.android.QupaiService;
import com.duanqu.qupai.sdk.callback.SaveFileCallback;

import java.io.File;

public class CrossoverVideoEditActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Static, so it lasts for the whole process: once any instance has initialised the SDK, later
     * instances open the recorder directly without calling initQuPai again.
     */
    private static boolean quPaiInited = false;
    /**
     * Also process-wide, so the twenty background tracks are registered with the Qupai service at
     * most once per process, not once per recording.
     */
    private static boolean musicImported = false;

    private EditText mEditText;
    private ImageView mImageView;

    /**
     * Local file of the recorded video; a non-empty value means a video is ready to play and to
     * publish.
     */
    private String mVideoPath = null;
    /**
     * Server URL returned by the video upload, and written to the cache row by updateData.
     */
    private String mVideoUrl;
    private String mThumbPath;
    /**
     * Server URL returned by the thumbnail upload; it must be set before uploadVideo and
     * publicVideo run.
     */
    private String mThumbUrl;
    private String mTitle;

    /**
     * Created on the main thread, so posted runnables run there; the upload threads use it to move
     * UI work and the next stage back onto the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Reused by SDK init and by every upload and publish stage; each stage dismisses the previous
     * dialog before showing its own.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Id of the local cache row for this draft; -1 means no row has been saved yet. It can arrive
     * from the intent when a saved draft is reopened.
     */
    private int mCacheId = -1;

    private MusicController mMusicController = null;

    /**
     * Tag used with addRequest and cancelRequest, so onDestroy cancels only this screen's
     * requests.
     */
    @Override
    String classNameString() {
        return CrossoverVideoEditActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crossover_video_edit);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_publish).setOnClickListener(this);

        mImageView = (ImageView) findViewById(R.id.image);
        mImageView.setOnClickListener(this);

        // Makes the preview square-ish at screen width minus 32 dp; for example, with a 1080 px
        // screen and dip2px giving 96 px, the image becomes 984 px tall.
        int screenW = DisplayUtils.getScreenWidth(this);
        int padding = DisplayUtils.dip2px(this, 32);

        ViewGroup.LayoutParams params = mImageView.getLayoutParams();
        params.height = screenW - padding;
        mImageView.setLayoutParams(params);

        mEditText = (EditText) findViewById(R.id.edit_text);

        // Extras are only present when reopening a cached draft; a fresh screen gets -1 and nulls.
        mCacheId = getIntent().getIntExtra("cache_id", -1);
        mVideoPath = getIntent().getStringExtra("videoPath");
        mThumbPath = getIntent().getStringExtra("thumbPath");
        mTitle = getIntent().getStringExtra("title");

        // Only a thumbnail path triggers loading, because the preview shows the thumbnail, not the
        // video.
        if (!TextUtils.isEmpty(mThumbPath)) {
            onVideoLoaded();
        }

        if (!TextUtils.isEmpty(mTitle)) {
            mEditText.setText(mTitle);
        }


        mMusicController = getApp().getMusicController();
    }

    /**
     * Stores the current text of the edit field as the title, so typed but unpublished text
     * survives recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cache_id", mCacheId);
        outState.putString("videoPath", mVideoPath);
        outState.putString("thumbPath", mThumbPath);
        outState.putString("title", mEditText.getText().toString());
    }

    /**
     * Reads back the keys written by onSaveInstanceState, then redraws the thumbnail and restores
     * the title exactly as onCreate does for intent extras.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCacheId = savedInstanceState.getInt("cache_id", -1);
        mVideoPath = savedInstanceState.getString("videoPath");
        mThumbPath = savedInstanceState.getString("thumbPath");
        mTitle = savedInstanceState.getString("title");

        if (!TextUtils.isEmpty(mThumbPath)) {
            onVideoLoaded();
        }

        if (!TextUtils.isEmpty(mTitle)) {
            mEditText.setText(mTitle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending posted runnables so that uploadVideo or publicVideo cannot start after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        cancelRequest(classNameString());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                onBackClicked();
                break;
            case R.id.image:
                //如果正在播放音乐点击直接停止
                if (mMusicController.isPlayingRadio()) {
                    mMusicController.stopRadio();
                } else {
                    mMusicController.stop();
                }

                // A recorded video takes priority: tapping plays it instead of recording again.
                // Without one, the recorder opens, or the SDK is initialised first.
                if (!TextUtils.isEmpty(mVideoPath)) {
                    startShowVideoActivity();
                } else if (quPaiInited) {
                    startRecordActivity();
                } else {
                    initQuPai();
                }
                break;
            case R.id.btn_publish:
                // Order matters: saveData must give a cache id before uploadThumb, because each
                // upload success calls updateData with that id.
                if (checkPublish()) {
                    saveData();
                    uploadThumb();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        onBackClicked();
    }

    /**
     * Leaves at once only when both the title and the video are empty; any content leads to a
     * confirm dialog, where OK finishes and Cancel keeps the screen.
     */
    private void onBackClicked() {
        String text = mEditText.getText().toString();
        if (TextUtils.isEmpty(text) && TextUtils.isEmpty(mVideoPath)) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(getString(R.string.cancel_publish))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Checks in order: network, then video, then title. Only the first failing check shows its
     * toast. A network state of 2 stops publishing with the network_disable message.
     */
    private boolean checkPublish() {
        boolean valid = false;
        if (NetWorkUtil.getNetWorkState(getApplicationContext()) == 2) {
            Toast.makeText(this, R.string.network_disable, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mVideoPath)) {
            Toast.makeText(this, R.string.video_empty, Toast.LENGTH_SHORT).show();
        } else {
            String text = mEditText.getText().toString();
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(this, R.string.title_empty, Toast.LENGTH_SHORT).show();
            } else {
                valid = true;
            }
        }
        return valid;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 matches the request code passed to showRecordPage, so only results from the Qupai
        // recorder are handled here.
        if (resultCode == RESULT_OK && requestCode == 100) {
            Log.d("onActivityResult", "requestCode" + requestCode + "data" + data);

            QupaiService qupaiService = AlibabaSDK.getService(QupaiService.class);

            // A new file is chosen for each recording; the thumbnail sits next to it, so a video
            // at path P gets thumbnail P.jpg.
            mVideoPath = StorageUtil.getNewVideoPath();
            mThumbPath = mVideoPath + ".jpg";


            // The copy reports through a callback, and the preview is refreshed only on success;
            // on failure the paths are already set, so the image still leads to playing a video.
            qupaiService.copyVideoFile(data, mVideoPath, mThumbPath, new SaveFileCallback() {

                @Override
                public void onSuccess() {
                    onVideoLoaded();
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Toast.makeText(CrossoverVideoEditActivity.this, "onFailure" + errorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Glide shows the placeholder while loading and also when the file can't be decoded, so a
     * missing thumbnail still leaves a tappable image.
     */
    private void onVideoLoaded() {
        if (!TextUtils.isEmpty(mThumbPath)) {
            Glide.with(this).load(Uri.fromFile(new File(mThumbPath))).
                    placeholder(R.drawable.crossover_edit_holder).
                    error(R.drawable.crossover_edit_holder).
                    into(mImageView);
        }
    }

    /**
     * Adds the file scheme so the local path becomes a URI for the player.
     */
    private void startShowVideoActivity() {
        CrossoverUtil.showVideo(this, "file://" + mVideoPath);
    }

    /**
     * The dialog can't be cancelled, so the user waits until the async init reports success or
     * failure; both paths dismiss it.
     */
    private void initQuPai() {
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.init_qupai), true, false);

        AlibabaSDK.asyncInit(this, new InitResultCallback() {

            @Override
            public void onSuccess() {

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Set before opening the recorder so later taps skip init, including taps from new
                // instances of this screen.
                quPaiInited = true;
                startRecordActivity();
            }

            @Override
            public void onFailure(int code, String msg) {
                Toast.makeText(CrossoverVideoEditActivity.this, "初始化失败 " + msg, Toast.LENGTH_SHORT).show();

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Requires a successful SDK init; a null service only produces a toast and does nothing more.
     */
    private void startRecordActivity() {
        QupaiService qupaiService = AlibabaSDK.getService(QupaiService.class);

        if (qupaiService == null) {
            Toast.makeText(CrossoverVideoEditActivity.this, "插件没有初始化，无法获取 QupaiService", Toast.LENGTH_LONG).show();
        } else {
            if (!musicImported) {
                musicImported = true;

                // Indexes 0 to 19 give each bundled asset track its slot in the recorder's music
                // list.
                qupaiService.addMusic(0, "Athena", "assets://Qupai/music/Athena");
                qupaiService.addMusic(1, "Box Clever", "assets://Qupai/music/Box Clever");
                qupaiService.addMusic(2, "Byebye love", "assets://Qupai/music/Byebye love");
                qupaiService.addMusic(3, "chuangfeng", "assets://Qupai/music/chuangfeng");
                qupaiService.addMusic(4, "Early days", "assets://Qupai/music/Early days");
                qupaiService.addMusic(5, "Faraway", "assets://Qupai/music/Faraway");
                qupaiService.addMusic(6, "Fly love", "assets://Qupai/music/Fly love");
                qupaiService.addMusic(7, "Got it alone", "assets://Qupai/music/Got it alone");
                qupaiService.addMusic(8, "High high", "assets://Qupai/music/High high");
                qupaiService.addMusic(9, "Inside of Me", "assets://Qupai/music/Inside of Me");
                qupaiService.addMusic(10, "Mine", "assets://Qupai/music/Mine");
                qupaiService.addMusic(11, "Missing You", "assets://Qupai/music/Missing You");
                qupaiService.addMusic(12, "Morning", "assets://Qupai/music/Morning");
                qupaiService.addMusic(13, "motianlun", "assets://Qupai/music/motianlun");
                qupaiService.addMusic(14, "Queen", "assets://Qupai/music/Queen");
                qupaiService.addMusic(15, "Rabbit", "assets://Qupai/music/Rabbit");
                qupaiService.addMusic(16, "Say Yes", "assets://Qupai/music/Say Yes");
                qupaiService.addMusic(17, "String", "assets://Qupai/music/String");
                qupaiService.addMusic(18, "Teenage dream", "assets://Qupai/music/Teenage dream");
                qupaiService.addMusic(19, "Theory", "assets://Qupai/music/Theory");
            }
            // Recording limits, bitrate and watermark come from shared constants and are applied
            // before each recorder opening.
            qupaiService.initRecord(Contant.DEFAULT_DURATION_LIMIT,
                    Contant.DEFAULT_BITRATE, null,
                    true, Contant.WATER_MARK_PATH, 1);

            // The guide flag is read, then cleared if set, so the recorder guide is shown only the
            // first time it opens after the setting is on.
            Boolean isGuideShow = SettingUtil.getCrossoverIsGuideShow(getApp());
            if (isGuideShow) {
                SettingUtil.setCrossoverIsGuideShow(getApp(), false);
            }

            // The recorder's result comes back through onActivityResult with request code 100;
            // this callback only reports a failure to open it.
            qupaiService.showRecordPage(CrossoverVideoEditActivity.this, 100,
                    isGuideShow,
                    new FailureCallback() {
                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            Toast.makeText(CrossoverVideoEditActivity.this,
                                    "onFailure:" + errorMsg + "CODE" + errorCode,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * First stage of publishing. The upload runs on a new thread and reports through listener
     * callbacks; the dialog's cancel interrupts that thread.
     */
    private void uploadThumb() {
        final Thread thumbThread = new Thread() {
            public void run() {
                super.run();

                final String url =
                        HttpDefaultRequest.formatUrlString(HttpURLUtil.getUploadCrossFileURL());

                FileUploadUtil.uploadFile(url, new File(mThumbPath),
                        new FileUploadUtil.UploadListener() {
                            @Override
                            public void onProgress(long completeSize, long totalSize) {
                                LogHelper.trace("complete " + completeSize + ",total " + totalSize);
                            }

                            @Override
                            public void onSuccess(final String message) {
                                LogHelper.trace("success " + message);
                                // isInterrupted is the upload thread's flag, set by cancelling the
                                // dialog; either it or a finishing activity stops the chain here.
                                if (!isInterrupted() && !isFinishing()) {
                                    // The URL is stored and written to the cache row before the
                                    // video stage starts, so publicVideo has the thumbnail URL it
                                    // needs.
                                    mThumbUrl = message;
                                    updateData();
                                    // Posted to the main thread because uploadVideo shows a dialog
                                    // and starts a thread; onDestroy removes the runnable if it is
                                    // still pending.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            uploadVideo();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFail(final String message) {
                                LogHelper.trace("fail " + message);
                                // On failure the chain stops: the server message is shown and the
                                // dialog closed, leaving the saved draft so the user can publish
                                // again.
                                if (!isInterrupted() && !isFinishing()) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(CrossoverVideoEditActivity.this, message, Toast.LENGTH_SHORT).show();
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                mProgressDialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFinish() {
                            }
                        });
            }
        };

        // Clears any dialog still open from an earlier stage before this stage's cancelable one is
        // shown.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.uploading_thumb),
                true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        thumbThread.interrupt();
                    }
                });

        thumbThread.start();
    }

    /**
     * Second stage. It mirrors uploadThumb but uploads the video file, and on success moves on to
     * publicVideo.
     */
    private void uploadVideo() {
        final Thread videoThread = new Thread() {
            public void run() {
                super.run();

                final String url =
                        HttpDefaultRequest.formatUrlString(HttpURLUtil.getUploadCrossFileURL());

                FileUploadUtil.uploadFile(url, new File(mVideoPath),
                        new FileUploadUtil.UploadListener() {
                            @Override
                            public void onProgress(long completeSize, long totalSize) {
                                LogHelper.trace("complete " + completeSize + ",total " + totalSize);
                            }

                            @Override
                            public void onSuccess(final String message) {
                                LogHelper.trace("success " + message);
                                // Same stop check as the thumbnail stage: a cancelled dialog or a
                                // finishing activity drops the result.
                                if (!isInterrupted() && !isFinishing()) {
                                    // Written to the row as the video URL, and used as the video
                                    // address in the publish request.
                                    mVideoUrl = message;
                                    updateData();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            publicVideo();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFail(final String message) {
                                LogHelper.trace("fail " + message);
                                if (!isInterrupted() && !isFinishing()) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(CrossoverVideoEditActivity.this, message, Toast.LENGTH_SHORT).show();
                                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                mProgressDialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFinish() {
                            }
                        });
            }
        };

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.uploading_video),
                true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        videoThread.interrupt();
                    }
                });

        videoThread.start();
    }

    /**
     * Final stage: sends the thumbnail URL, the current title and the video URL in a request
     * tagged with this screen's class name.
     */
    private void publicVideo() {
        String title = mEditText.getText().toString();
        final Request<Void> req = RequestManager.publishCrossoverVideo(
                mThumbUrl, title, mVideoUrl, new OnHttpResultHandler<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        // Only a live activity shows success, sets RESULT_OK and deletes the cache
                        // row; finish is called either way.
                        if (!isFinishing()) {
                            Toast.makeText(CrossoverVideoEditActivity.this,
                                    R.string.publish_crossover_success,
                                    Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            // The draft's cache row is removed once the server accepts the
                            // publish, using the id from saveData or from the intent.
                            DB.get().deleteCrossoverVideoCache(mCacheId);
                        }
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        if (!isFinishing()) {
                            onHttpError(errorCode, msg);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Runs after success or error, so the publish dialog is closed in both
                        // cases.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.public_crossover),
                true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the network request itself; no thread is
                        // involved at this stage.
                        req.cancel();
                    }
                });
        // Queued with the class-name tag so onDestroy can cancel it.
        addRequest(req, classNameString());
    }

    /**
     * Inserts a cache row only for a new draft; a draft with an id keeps its row, so repeated
     * publish attempts don't create duplicates.
     */
    private void saveData() {
        if (mCacheId == -1) {
            CrossoverVideo cache = new CrossoverVideo();
            cache.setVideoPath(mVideoPath);
            cache.setThumbPath(mThumbPath);
            cache.setTitle(mEditText.getText().toString());
            mCacheId = DB.get().saveCrossoverVideoCache(cache);
        }
    }

    /**
     * Overwrites the row for mCacheId with the uploaded URLs; between the two uploads the video
     * URL is still null.
     */
    private void updateData() {
        CrossoverVideo cache = new CrossoverVideo();
        cache.setVideoPath(mVideoUrl);
        cache.setThumbPath(mThumbUrl);
        cache.setTitle(mEditText.getText().toString());
        DB.get().updateCrossoverVideoCache(mCacheId, cache);
    }
}
