/*
 * Counts seconds of playback with Handler messages and turns them into stored pet experience by
 * uploading the count. init(Context) builds the static instance, and the instance's init() must
 * then run to load the offline count, pick online or offline mode and start both message chains. A
 * MESSAGE_TIME tick adds one second per second while counting. A ten-minute MESSAGE_UPLOAD, or
 * reaching the next level's experience while online, sends the count. A successful upload adds the
 * sent amount to stored experience and subtracts it from listenCount.
 */
package com.dalsanix.cherrymusic.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.utils.LevelUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;

public class ListenCounter {
    private final Handler handler;
    private CherryMusicApp app;
    private static ListenCounter instance;
    private static final String TAG = ListenCounter.class.getSimpleName();

    public static void init(Context context) {
        instance = new ListenCounter(context);
    }

    public static ListenCounter get() {
        return instance;
    }

    public ListenCounter(Context context) {
        app = (CherryMusicApp) context.getApplicationContext();
        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // constructor must run on a thread that has a Looper, and both message kinds are handled
        // on it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MESSAGE_TIME:
                        onTimeMessage();
                        break;
                    case MESSAGE_UPLOAD:
                        onUploadMessage();
                        break;
                }
            }
        };
    }

    public void init() {
        boolean networkEnable = app.checkNetWorkEnable();
        // The state is read before any upload so counting resumes according to playback at this
        // moment, even when the upload finishes later.
        final int state = app.getMusicController().getState();

        type = networkEnable ? TYPE_ONLINE : TYPE_OFFLINE;
        listenCount = SettingUtil.getCounterOffline(app);

        // Example: a stored offline count of 300 with the network up is uploaded first. On success
        // experience grows by 300 and both the field and the stored count become 0; on failure 300
        // stays and counting continues from it.
        if (networkEnable && listenCount > 0) {
            upload(new IUploadListener() {
                @Override
                public void onUploadSuccess(int exp) {
                    addToSave(exp);
                    listenCount = 0;
                    SettingUtil.setCounterOffline(app, 0);
                }

                @Override
                public void onUploadFinished() {
                    initExp();
                    onMusicStateChanged(state);
                    handler.sendEmptyMessageDelayed(MESSAGE_UPLOAD, UPLOAD_DELAY);
                }
            });
        } else {
            initExp();
            onMusicStateChanged(state);
            handler.sendEmptyMessageDelayed(MESSAGE_UPLOAD, UPLOAD_DELAY);
        }
    }

    /**
     * Seconds counted but not yet uploaded; -1 marks an instance whose init() has not run.
     */
    private int listenCount = -1;
    private int nowExp = -1;
    private int nextExp = -1;
    private int type = TYPE_ONLINE;
    private boolean bUploading = false;

    private static final int TYPE_ONLINE = 0;
    private static final int TYPE_OFFLINE = 1;

    private static final int MESSAGE_TIME = 0;
    private static final int MESSAGE_UPLOAD = 1;
    private static final long TIME_DELAY = 1000;
    private static final long UPLOAD_DELAY = 10 * 60 * 1000;

    /**
     * The offline cap: eight hours of one-second ticks.
     */
    private static final int MAX_TIME = 8 * 60 * 60;

    private interface IUploadListener {
        void onUploadSuccess(int exp);
        void onUploadFinished();
    }

    private void initExp() {
        nowExp = SettingUtil.getPetExp(app);
        int level = LevelUtil.getLevel(nowExp);
        nextExp = LevelUtil.getExp(level + 1);
    }

    private void onTimeMessage() {
        if (type == TYPE_ONLINE) {
            // While an upload is running, no tick is counted, but the next one is still scheduled,
            // so counting goes on after the periodic upload; the level-up upload below restarts
            // the chain from its onUploadFinished.
            if (!bUploading) {
                listenCount++;
                // Example: nowExp 950, nextExp 1000 and listenCount 49 before this tick; the tick
                // makes it 50 and the sum reaches 1000, so the periodic upload is cancelled and 50
                // is sent now. No tick is scheduled here; startCount in onUploadFinished restarts
                // ticking whether or not the upload succeeded.
                if (listenCount + nowExp >= nextExp && app != null && app.checkNetWorkEnable()) {
                    handler.removeMessages(MESSAGE_UPLOAD);
                    upload(new IUploadListener() {
                        @Override
                        public void onUploadSuccess(int exp) {
                            addToSave(exp);
                            initExp();
                            listenCount -= exp;
                        }

                        @Override
                        public void onUploadFinished() {
                            startCount();
                            handler.sendEmptyMessageDelayed(MESSAGE_UPLOAD, UPLOAD_DELAY);
                        }
                    });
                } else {
                    handler.sendEmptyMessageDelayed(MESSAGE_TIME, TIME_DELAY);
                }
            } else {
                handler.sendEmptyMessageDelayed(MESSAGE_TIME, TIME_DELAY);
            }
        } else if (type == TYPE_OFFLINE) {
            // Once the cap is reached no further tick is scheduled, so offline counting stays
            // stopped until startCount is called.
            if (listenCount < MAX_TIME) {
                listenCount++;
                handler.sendEmptyMessageDelayed(MESSAGE_TIME, TIME_DELAY);
            }
        }
    }

    private void onUploadMessage() {
        if (listenCount > 0) {
            upload(new IUploadListener() {
                @Override
                public void onUploadSuccess(int exp) {
                    addToSave(exp);
                    // Subtracting the sent amount rather than zeroing keeps seconds counted while
                    // the request was in flight, such as offline ticks.
                    listenCount -= exp;
                }

                @Override
                public void onUploadFinished() {
                    // Rescheduling sits in the finish hook, not the success hook, so the
                    // ten-minute chain does not hang on the request succeeding.
                    handler.sendEmptyMessageDelayed(MESSAGE_UPLOAD, UPLOAD_DELAY);
                }
            });
        } else {
            handler.sendEmptyMessageDelayed(MESSAGE_UPLOAD, UPLOAD_DELAY);
        }
    }

    public void pauseCount() {
        handler.removeMessages(MESSAGE_TIME);
    }

    public void startCount() {
        // Removing pending ticks first keeps a single chain; two chains would add two seconds per
        // second.
        handler.removeMessages(MESSAGE_TIME);
        handler.sendEmptyMessageDelayed(MESSAGE_TIME, TIME_DELAY);
    }

    /**
     * The count is written once init() has run, zero included, so seconds already uploaded are
     * not kept on disk; the pre-init value -1 leaves the stored offline count unchanged.
     */
    public void saveAndExit() {
        if (listenCount >= 0) {
            SettingUtil.setCounterOffline(app, listenCount);
        }

        // Passing null clears every pending tick and upload message, and cancelRequest(TAG) drops
        // in-flight uploads, which all carry this tag.
        handler.removeCallbacksAndMessages(null);
        app.cancelRequest(TAG);
    }

    private void upload(final IUploadListener listener) {
        bUploading = true;
        // The count is snapshotted so the success callback reports exactly the number sent, even
        // if listenCount changes before the response.
        final int uploadCount = listenCount;
        app.addRequest(RequestManager.counterListen(uploadCount, new OnHttpResultHandler<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (listener != null) {
                    listener.onUploadSuccess(uploadCount);
                }

                LocalBroadcastManager.getInstance(app).sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.action.EXP_UPDATE"));
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onFinish() {
                LogHelper.trace("upload count = " + uploadCount);

                bUploading = false;

                if (listener != null) {
                    listener.onUploadFinished();
                }
            }
        }).setTag(TAG));
    }

    public void onMusicStateChanged(int state) {
        // States 1, 2 and 4 stop ticking and 3 starts it; any other value leaves the current tick
        // chain as it is.
        switch (state) {
            case 1:
            case 2:
            case 4:
                pauseCount();
                break;
            case 3:
                startCount();
                break;
        }
    }

    public int getListenCount() {
        return listenCount;
    }

    private void addToSave(int count) {
        // Counts of zero or less leave stored experience unchanged; otherwise it grows by the
        // count, for example 1000 plus 50 gives 1050.
        if (count > 0) {
            int exp = SettingUtil.getPetExp(app);
            SettingUtil.setPetExp(app, exp + count);
        }
    }

    public void onNetworkEnable() {
        type = TYPE_ONLINE;
        SettingUtil.setCounterOffline(app, listenCount);
    }

    public void onNetworkDisable() {
        type = TYPE_OFFLINE;
        SettingUtil.setCounterOffline(app, listenCount);
        // Removing pending uploads stops the ten-minute chain while offline; ticks keep running
        // under the offline branch and its cap.
        handler.removeMessages(MESSAGE_UPLOAD);
    }

    public int getType() {
        return type;
    }
}
