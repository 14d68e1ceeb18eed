/*
 * Splash screen that decides which screen to open next and when. onCreate reads an optional "mid"
 * song id from a view-link, then either fetches a UUID or, when one is already stored, checks for
 * an event upload and logs a startup event. If the app has already been through the splash in this
 * process, it shows a static logo and posts the start message after 1000 ms. Otherwise it plays a
 * GIF whose completion marks the app as initialised and posts the same message after 1500 ms. The
 * handler opens the intro or home screen and finishes; onDestroy drops pending messages and
 * requests.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.http.Server;
import com.dalsanix.cherrymusic.services.InitService;
import com.dalsanix.cherrymusic.services.UploadEventService;
import com.dalsanix.cherrymusic.task.CommendMusicTask;
import com.dalsanix.cherrymusic.task.GetMusicInfoTask;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class StartPageActivity2 extends BaseActivity {

    private static final String TAG = StartPageActivity2.class.getSimpleName();
    private static final int INITED_DELAY = 1000;
    private static final int DELAY = 1500;
    private static final int ANIM_DELAY = 300;

    private static final int MESSAGE_SHOW_ANIM = 1;
    private static final int MESSAGE_START_ACTIVITY = 0;

    private static final boolean isBaiduTest = false;

    private String music_id;
    /**
     * Handles only MESSAGE_START_ACTIVITY. It runs on the main thread because the field is created
     * while the activity is constructed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_START_ACTIVITY:
                    Intent intent;
                    boolean isFirstStart = SettingUtil.isFirstStart(StartPageActivity2.this);
                    if (isFirstStart) {
                        // The flag is cleared before the intro opens, so the next launch takes the
                        // home branch.
                        SettingUtil.setFirstStart(StartPageActivity2.this, false);

                        intent = new Intent(StartPageActivity2.this, IntroActivity.class);
                    } else {

                        intent = new Intent(StartPageActivity2.this, HomeActivity.class);
                    }
                    // A song id from a link asks the next screen to show the player.
                    if (!TextUtils.isEmpty(music_id)) {
                        intent.putExtra("show_playing", true);
                    }
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page2);
        setRegisterTokenAction(false);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                // getQueryParameter returns null when "mid" is absent; every later check uses
                // TextUtils.isEmpty, which accepts null.
                music_id = uri.getQueryParameter("mid");
                GetMusicInfoTask task = new GetMusicInfoTask(this, music_id);
                task.run();
            }
        }


        String uuid = SettingUtil.getUUID(getApplicationContext());
        // With no stored UUID, only the request runs. The upload check and startup event wait
        // until a launch that finds the UUID already saved.
        if (TextUtils.isEmpty(uuid)) {
            getUUID();
        } else {
            checkUploadEvent();
            new AddEventTask(1, Build.MODEL, "Android" + Build.VERSION.RELEASE).execute();
        }


        GifImageView gifImageView = (GifImageView) findViewById(R.id.gif_view);

        // True once gotoHome has run in this process, so a relaunch skips the GIF and uses the
        // shorter 1000 ms delay.
        boolean mInited = getApp().ismInited();
        if (mInited) {
            gifImageView.setImageResource(R.drawable.bg_start_logo);
            handler.sendEmptyMessageDelayed(MESSAGE_START_ACTIVITY, INITED_DELAY);
        } else {
            if (TextUtils.isEmpty(music_id)) {
                // A recommendation is loaded only when no song came in through a link.
                CommendMusicTask task = new CommendMusicTask(this);
                task.run();
            }
            if (getApp().isLogined()) {
                startService(new Intent(this, InitService.class));
            }

            try {
                final GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.gif_start_logo);
                gifDrawable.addAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationCompleted(int loopNumber) {
                        gifDrawable.stop();
                        gotoHome();
                    }
                });
                gifImageView.setImageDrawable(gifDrawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    String classNameString() {
        return "StartPageActivity2";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending start message, so a destroyed activity never opens the next screen;
        // cancelRequest drops the UUID request added under TAG.
        handler.removeCallbacksAndMessages(null);
        cancelRequest(TAG);
    }

    /**
     * On success the UUID is saved both to settings and to Server. Errors are ignored, so the
     * stored value stays empty and the next launch asks again.
     */
    private void getUUID() {
        addRequest(RequestManager.uuid(
                new OnHttpResultHandler<String>() {
                    @Override
                    public void onSuccess(String o) {
                        SettingUtil.setUUID(getApplicationContext(), o);
                        Server.get().setUuid(o);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                    }

                    @Override
                    public void onFinish() {
                    }
                }
        ), TAG);
    }


    //动画 执行完成后跳转
    private void gotoHome() {
        // Marks the splash as done for this process before navigation is scheduled. With the flag
        // false the delay is DELAY, 1500 ms.
        getApp().setmInited(true);
        handler.sendEmptyMessageDelayed(MESSAGE_START_ACTIVITY, isBaiduTest ? 0 : DELAY);
    }


    /**
     * Returns true the first time it runs on a given day in the default time zone, using the
     * "yyyy-MM-dd" form. It saves that day, so later calls on the same day return false.
     */
    private boolean checkSendStatisticStart() {
        String time = SettingUtil.getStatisticStartTime(getApp());

        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        String date = sDateFormat.format(new Date());

        boolean result = TextUtils.isEmpty(time) || !date.equals(time);

        if (result) {
            SettingUtil.setStatisticStartTime(getApp(), date);
        }
        return result;
    }

    /**
     * Skipped when offline. The stored value is in seconds since the epoch, and a negative value
     * counts as unset and is replaced with the current time.
     */
    private void checkUploadEvent() {
        if (!getApp().checkNetWorkEnable()) {
            return;
        }
        int now = SettingUtil.getEventUpdateTime(getApplicationContext());
        int time = (int) (System.currentTimeMillis() / 1000);


        if (now < 0) {
            SettingUtil.setEventUpdateTime(getApplicationContext(), time);
        } else if ((time - now) > 3 * 3600) {
            Intent intent = new Intent(this, UploadEventService.class);
            startService(intent);
        }
    }

}
