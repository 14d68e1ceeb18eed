/*
 * Sets up and tears down app-wide services, and keeps the shared state that screens and services
 * read. On creation it builds one Volley request queue over OkHttp, routes Glide image loads
 * through that queue, starts the database, HTTP server, downloader, listen counter and soulmate
 * manager, and registers two local broadcast receivers. The music receiver feeds player state,
 * completion, buffer and position broadcasts into the MusicController. The user receiver stores
 * each background task's result in the TaskState objects that callers read through getters. A
 * network listener keeps mState current for request gating and for hooks that run when the network
 * becomes usable or unusable, and once InitService reports done a handler message polls
 * notifications every thirty minutes.
 */
package com.dalsanix.cherrymusic;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.avos.avoscloud.AVOSCloud;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.volley.VolleyUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.floatview.FloatService;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.http.Server;
import com.dalsanix.cherrymusic.images.MyRequestQueue;
import com.dalsanix.cherrymusic.models.DalsanixNotification;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.net.INetWorkListener;
import com.dalsanix.cherrymusic.net.NetWorkStateListener;
import com.dalsanix.cherrymusic.notification.CherryMusicNotification;
import com.dalsanix.cherrymusic.okhttp.OkHttpStack;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.services.AutoStopService;
import com.dalsanix.cherrymusic.services.GifDownloadService;
import com.dalsanix.cherrymusic.services.InitService;
import com.dalsanix.cherrymusic.services.ListenCounter;
import com.dalsanix.cherrymusic.soulmate.SoulmateManager;
import com.dalsanix.cherrymusic.task.TaskState;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.okhttp.OkHttpClient;
import com.testin.agent.TestinAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements INetWorkListener so that the NetWorkStateListener created in onCreate calls
 * onNetWorkChanged on this object whenever connectivity changes.
 */
public class CherryMusicApp extends MultiDexApplication implements INetWorkListener {
    private static final String TAG = CherryMusicApp.class.getSimpleName();
    private MyRequestQueue mRequestQueue;
    /**
     * Last state read from NetWorkStateListener: 0 always allows requests, 1 allows them only when
     * the wifi-only setting is off, and any other value refuses them.
     */
    private int mState;
    private NetWorkStateListener mNetWorkStateListener;
    private MusicController mMusicController;
    /**
     * Held only for callers through ismInited and setmInited; nothing in this class reads it.
     */
    private boolean mInited = false;
    /**
     * Loaded from SettingUtil at startup and saved back by setToken; a null or empty token counts
     * as logged out, which turns off listen counting and the restart work in onDisableToEnable.
     */
    private String mToken;
    /**
     * userBroadcastReceiver writes into whatever object these fields hold when a broadcast
     * arrives, and onLogout swaps every one for a fresh instance, so a caller still holding an old
     * reference stops seeing updates.
     */
    private TaskState mMyLikeState = new TaskState();
    private TaskState mMyFavState = new TaskState();
    private TaskState mMyFavArtistState = new TaskState();
    private TaskState mPetDecLevelState= new TaskState();
    private TaskState mPetDecState = new TaskState();
    private TaskState mPetState = new TaskState();
    private SoulmateManager mSmManager;
    private Notification mNotification;
    private Handler mHandler;
    private DalsanixNotification mDalsanixNotification;
    /**
     * A plain list, so the same name can be added twice and removeActivity removes only the first
     * match.
     */
    private ArrayList<String> mExistActivities;
    /**
     * Going from 0 to 1 broadcasts ACTION_BACK_TO_APP and going from 1 to 0 broadcasts
     * ACTION_LEAVE_APP.
     */
    private int mActivityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        mExistActivities = new ArrayList<>();

        mToken = SettingUtil.getToken(this);
        // Created on the main thread, so message 1 runs loadNotification on the main looper and
        // then posts itself again 30 * 60 * 1000 = 1,800,000 ms later. This forms a half-hourly
        // poll that only onLogout and destroyAllData stop, by removing the message.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        loadNotification();
                        sendEmptyMessageDelayed(1, 30 * 60 * 1000);
                        break;
                }
            }
        };

        // The queue must exist before the Glide registration, so image loads and addRequest share
        // the same OkHttp-backed queue.
        mRequestQueue = MyRequestQueue.newRequestQueue(this, new OkHttpStack(new OkHttpClient()));
        Glide.get(this).register(GlideUrl.class, InputStream.class, new VolleyUrlLoader.Factory(mRequestQueue));

        AVOSCloud.initialize(this, "YOUR_AVOS_APP_ID", "YOUR_AVOS_APP_KEY");

        LeakCanary.install(this);

        mMusicController = new MusicController(this);
        DB.init(this);
        Server.init(this);
        HttpDownloader.init(this);
        ListenCounter.init(this);
        mSmManager = new SoulmateManager(this);
        // The Testin agent is started only outside LogHelper's debug mode.
        if(!LogHelper.ismIsDebugMode()) {
            TestinAgent.init(this);
        }

        // The listener is registered before the first getState call, so mState starts from the
        // current network and later changes arrive through onNetWorkChanged.
        mNetWorkStateListener = new NetWorkStateListener(this);
        mNetWorkStateListener.addListener(this);
        mState = mNetWorkStateListener.getState();

        // Application.onCreate runs in every process of the app, and shouldInit limits push
        // registration to the process named after the package.
        if(shouldInit()) {
            //注册push服务
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }

        IntentFilter musicFilter = new IntentFilter();
        musicFilter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        musicFilter.addAction("com.dalsanix.cherrymusic.action.COMPLETION");
        musicFilter.addAction("com.dalsanix.cherrymusic.action.BUFFER_UPDATE");
        musicFilter.addAction("com.dalsanix.cherrymusic.action.TIME_UPDATE");
        musicFilter.addAction("com.dalsanix.cherrymusic.action.ACTION_HAS_NOT_COPYRIGHT");
        // The receivers are fields set when the object is built, so they already exist here;
        // destroyAllData unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(musicBroadcastReceiver, musicFilter);

        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST");
        userFilter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV");
        userFilter.addAction("com.dalsanix.cherrymusic.ACTION_MY_LIKE");
        userFilter.addAction("com.dalsanix.cherrymusic.ACTION_PET");
        userFilter.addAction("com.dalsanix.cherrymusic.ACTION_PET_DEC");
        userFilter.addAction("com.dalsanix.cherrymusic.ACTION_PET_DEC_LEVEL");
        LocalBroadcastManager.getInstance(this).registerReceiver(userBroadcastReceiver, userFilter);
    }

    public TaskState getmMyLikeState() {
        return mMyLikeState;
    }

    public TaskState getmMyFavState() {
        return mMyFavState;
    }

    public TaskState getmMyFavArtistState() {
        return mMyFavArtistState;
    }

    public TaskState getmPetDecLevelState() {
        return mPetDecLevelState;
    }

    public TaskState getmPetDecState() {
        return mPetDecState;
    }

    public void addRequest(Request request) {
        mRequestQueue.add(request);
    }

    /**
     * Returns whether a request may go out now. When it may not and a request was passed, it
     * delivers a VolleyError to that request whose body holds a localized message. In state 1 with
     * wifi-only on, it delivers current_no_wifi and returns false. In state 2 it delivers
     * network_disable and returns false. Any other unlisted state returns false and delivers
     * nothing.
     */
    public boolean checkNetWork(Request request) {
        boolean result = false;

        switch (mState) {
            case 0:
                result = true;
                break;

            case 1:
                boolean wifiOnly = SettingUtil.getWifiOnly(this);
                if(wifiOnly && request != null) {
                    request.deliverError(new VolleyError(new NetworkResponse(getString(R.string.current_no_wifi).getBytes())));
                }
                result = !wifiOnly;
                break;

            case 2:
                if(request != null) {
                    request.deliverError(new VolleyError(new NetworkResponse(getString(R.string.network_disable).getBytes())));
                }
                break;
        }

        return result;
    }

    /**
     * loadNotification tags its requests with TAG, so cancelRequest(TAG) cancels a pending
     * notification poll.
     */
    public void cancelRequest(String tag) {
        mRequestQueue.cancelAll(tag);
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Only a stored download state of exactly 1 counts as loaded.
     */
    public boolean isMusicLoaded(String id) {
        return DB.get().getDownloadState(id) == 1;
    }

    public boolean isMyFav(String best_id) {
        return DB.get().isMyFav(best_id);
    }

    /**
     * The platform calls onTerminate only in emulated processes, so on devices teardown goes
     * through exit.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        destroyAllData();
    }

    /**
     * Teardown runs after a 500 ms delay on the main handler and then the process kills itself.
     * The removeCallbacksAndMessages call inside destroyAllData does not cancel this runnable,
     * because the runnable is already running.
     */
    public void exit() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                destroyAllData();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 500);
    }

    /**
     * The first step removes all handler work, so the notification poll stops before the services
     * it uses shut down. FloatService is stopped only when its static instance check reports that
     * it exists.
     */
    private void destroyAllData() {
        //删除消息循环
        mHandler.removeCallbacksAndMessages(null);
        mMusicController.stopService();
        Intent intent = new Intent(this, AutoStopService.class);
        stopService(intent);

        if (FloatService.isInstanced()) {
            intent = new Intent(this, FloatService.class);
            stopService(intent);
        }

        //取消播放器的广播
        if (musicBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(musicBroadcastReceiver);
        }
        //取消用户的广播
        if (userBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(userBroadcastReceiver);
        }
        //关闭HTTP服务
        Server.get().shutDown();
        //停止HttpDownloader
        HttpDownloader.get().destroy();
        //退出听歌计时器
        ListenCounter.get().saveAndExit();
        //退出网络状态监听
        mNetWorkStateListener.destroy();

        mSmManager.destroy();

        GifDownloadService.stop(this);

        CherryMusicNotification.cancelAllNotification(this);

        // Clearing the name list leaves mActivityCount as it was.
        mExistActivities.clear();
    }

    public MusicController getMusicController() {
        return mMusicController;
    }

    public SoulmateManager getSmManager() {
        return mSmManager;
    }

    /**
     * Extras default to -1 when missing, and an action the switch does not list is ignored.
     */
    private final BroadcastReceiver musicBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.dalsanix.cherrymusic.action.STATE_UPDATE":
                    int state = intent.getIntExtra("state", -1);
                    mMusicController.setState(state);

                    // Listening time is counted only for a song that is not phone music and only
                    // while a token is present.
                    if (mMusicController.getCurrentSong() != null && !mMusicController.getCurrentSong().isPhoneMusic() && !TextUtils.isEmpty(getToken())) {
                        ListenCounter.get().onMusicStateChanged(state);
                    }

                    break;

                case "com.dalsanix.cherrymusic.action.COMPLETION":
                    int completionDuration = intent.getIntExtra("duration", -1);
                    mMusicController.onCompletion(completionDuration);

                    break;

                // A song without rights ends through onCompletion with -1, the same value the
                // COMPLETION case passes when its duration extra is missing.
                case "com.dalsanix.cherrymusic.action.ACTION_HAS_NOT_COPYRIGHT":
                    Toast.makeText(CherryMusicApp.this, R.string.has_not_copyright, Toast.LENGTH_SHORT).show();
                    mMusicController.onCompletion(-1);

                    break;

                case "com.dalsanix.cherrymusic.action.BUFFER_UPDATE":
                    int percent = intent.getIntExtra("percent", -1);
                    updateBufferPercent(percent);

                    break;

                case "com.dalsanix.cherrymusic.action.TIME_UPDATE":
                    int position = intent.getIntExtra("position", -1);
                    int duration = intent.getIntExtra("duration", -1);
                    updatePosition(position, duration);

                    break;
            }
        }
    };

    private void updateBufferPercent(int percent) {
        mMusicController.setBufferPercent(percent);
    }

    private void updatePosition(int position, int duration) {
        // The duration is stored before the position, so the controller already has the new
        // duration when the position is set.
        mMusicController.setDuration(duration);
        mMusicController.setPosition(position);
    }

    public boolean ismInited() {
        return mInited;
    }

    public void setmInited(boolean mInited) {
        this.mInited = mInited;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Saves the token as well, so setToken(null) from onLogout also clears the stored token.
     */
    public void setToken(String mToken) {
        this.mToken = mToken;

        SettingUtil.setToken(this, mToken);
    }

    public boolean isLogined() {
        return !TextUtils.isEmpty(mToken);
    }

    /**
     * Stops the notification poll, clears the token and stored credentials, deletes the per-user
     * tables, and broadcasts updates for the favourite tables so that listeners reload. The stored
     * phone number is cleared only when it equals the uid, for example when the account id was the
     * phone number itself.
     */
    public void onLogout() {
        mHandler.removeMessages(1);
        if (mDalsanixNotification != null)
            mDalsanixNotification = null;

        setToken(null);

        // uid has to be read before setUid(null) below, because the push alias removal at the end
        // of this method uses it.
        String uid = SettingUtil.getUid(this);
        String number = SettingUtil.getPhone(this);
        if (!TextUtils.isEmpty(uid) && uid.equals(number)) {
            SettingUtil.setPhone(this, null);
        }

        SettingUtil.setUid(this, null);
        SettingUtil.setPassword(this, null);
        SettingUtil.setFriendUpdateTime(this, -1);
        SettingUtil.setFriendNumbers(this, null);
        SettingUtil.setSMUpdateTime(this, -1);

        DB.get().deleteAllMyLike();
        DB.get().deleteAllMyFav();
        Intent intent = new Intent("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_SELECTION_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        DB.get().deleteAllMyFavArtist();
        intent = new Intent("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_ARTIST_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        DB.get().deleteAllFeeds();
        DB.get().deleteAllFriend();
        DB.get().deleteAllMyFavCrossover();
        DB.get().deleteAllMyZanCrossovers();

        ListenCounter.get().saveAndExit();

        // Fresh TaskState objects drop the last user's task results. References handed out earlier
        // keep the old values.
        mMyLikeState = new TaskState();
        mMyFavState = new TaskState();
        mMyFavArtistState = new TaskState();
        mPetDecLevelState = new TaskState();
        mPetDecState = new TaskState();
        mPetState = new TaskState();

        mSmManager.setSoulmateFeed(null);

        //注销小米推送别名
        MiPushClient.unsetAlias(this, uid, null);
    }

    /**
     * Usability is checked before and after mState is refreshed, and a hook runs only when the
     * result changes. With wifi-only on, going from 0 to 1 turns true into false and calls
     * onEnableToDisable, and going from 1 to 0 calls onDisableToEnable. With wifi-only off, going
     * from 0 to 1 does nothing.
     */
    @Override
    public void onNetWorkChanged() {
        boolean lastEnable = checkNetWorkEnable();
        mState = mNetWorkStateListener.getState();
        boolean nowEnable = checkNetWorkEnable();

        if (lastEnable && !nowEnable)
            onEnableToDisable();
        else if (!lastEnable && nowEnable)
            onDisableToEnable();

        LogHelper.trace("onNetWorkChanged:" + mState);
    }

    public int getState() {
        return mState;
    }

    /**
     * Uses the same rule as checkNetWork but never touches a request, and every state other than 0
     * and 1 gives false.
     */
    public boolean checkNetWorkEnable() {
        boolean result = false;

        switch (mState) {
            case 0:
                result = true;
                break;
            case 1:
                boolean wifiOnly = SettingUtil.getWifiOnly(this);
                result = !wifiOnly;
                break;
        }

        return result;
    }

    private void onEnableToDisable() {
        //挂起听歌计时器
        ListenCounter.get().onNetworkDisable();
        //取消所有下载
        HttpDownloader.get().cancelAll();
    }

    /**
     * Nothing restarts for a logged-out user, because both the listen counter and InitService need
     * a token.
     */
    private void onDisableToEnable() {
        if(!TextUtils.isEmpty(getToken())) {
            //重启听歌计时器
            ListenCounter.get().onNetworkEnable();
            //启动初始化服务
            Intent intent = new Intent(this, InitService.class);
            startService(intent);
        }
    }

    /**
     * state defaults to -9 when it is missing. code (default -9) and message are read only when
     * state is -1; otherwise code is stored as -1 and message as an empty string.
     */
    private final BroadcastReceiver userBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TaskState taskState;
            String action = intent.getAction();
            int state = intent.getIntExtra("state", -9);

            int code = -1;
            String message = "";
            if(state == -1) {
                code = intent.getIntExtra("code", -9);
                message = intent.getStringExtra("message");
            }

            switch (action) {
                case "com.dalsanix.cherrymusic.ACTION_MY_LIKE":
                    taskState = mMyLikeState;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_MY_FAV":
                    taskState = mMyFavState;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST":
                    taskState = mMyFavArtistState;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_PET_DEC_LEVEL":
                    taskState = mPetDecLevelState;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_PET_DEC":
                    taskState = mPetDecState;
                    break;
                case "com.dalsanix.cherrymusic.ACTION_PET":
                    taskState = mPetState;
                    break;
                default:
                    taskState = null;
            }

            // An action that is not listed leaves every TaskState unchanged.
            if(taskState != null) {
                taskState.setState(state);
                taskState.setCode(code);
                taskState.setMessage(message);
            }
        }
    };

    /**
     * Returns null until setupRadioNotification or setupSongNotification has run, and after that
     * the one built most recently.
     */
    public Notification getNotification() {
        return mNotification;
    }

    public void setupRadioNotification(RadioItem item) {
        mNotification = CherryMusicNotification.setupRadioNotification(this, item);
    }

    public void setupSongNotification(Song song) {
        mNotification = CherryMusicNotification.setupSongNotification(this, song);
    }

    /**
     * Starts the notification poll with an immediate message 1; the handler then reschedules each
     * further poll itself.
     */
    public void onInitServiceDone() {
        mHandler.sendEmptyMessage(1);
    }

    private void loadNotification() {
        // Errors and completion are ignored, because the handler schedules the next poll whatever
        // this request's outcome.
        addRequest(RequestManager.notification(new OnHttpResultHandler<DalsanixNotification>() {
            @Override
            public void onSuccess(DalsanixNotification result) {
                onLoadNotificationSuccess(result);
            }

            @Override
            public void onError(int errCode, String message) {

            }

            @Override
            public void onFinish() {

            }
        }).setTag(TAG));
    }

    /**
     * A null result is stored too, which clears the previous one. The broadcast goes out only when
     * a count is positive: soulmate 0 with task 2 sends it, and both at 0 does not.
     */
    private void onLoadNotificationSuccess(DalsanixNotification result) {
        mDalsanixNotification = result;

        if(result != null) {
            int soulmate = result.getSoulmate();
            int task = result.getTask();

            if(soulmate > 0 || task > 0) {
                Intent intent = new Intent("com.dalsanix.cherrymusic.ACTION_NEW_NOTIFICATION");
                intent.putExtra("soulmate", soulmate);
                intent.putExtra("task", task);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    public DalsanixNotification getDalsanixNotification() {
        return mDalsanixNotification;
    }

    public void setDalsanixNotification(DalsanixNotification dalsanixNotification) {
        mDalsanixNotification = dalsanixNotification;
    }

    /**
     * Called with an activity name so that isActivityExist can later report whether that screen is
     * registered.
     */
    public void addActivity(String name) {
        mExistActivities.add(name);
    }

    public void removeActivity(String name) {
        mExistActivities.remove(name);
    }

    public boolean isActivityExist(String name) {
        return mExistActivities.contains(name);
    }

    /**
     * The broadcast fires only on the transition to 1, so further increments stay silent.
     */
    public void addActivityCount() {
        ++mActivityCount;

        if(mActivityCount == 1) {
            //回到应用
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_BACK_TO_APP"));
        }
    }

    /**
     * The leave broadcast fires only when the count reaches exactly 0.
     */
    public void removeActivityCount() {
        --mActivityCount;

        if(mActivityCount == 0) {
            //离开应用
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_LEAVE_APP"));
        }
    }

    public int getActivityCount() {
        return mActivityCount;
    }

    /**
     * Returns true only when some running process has this process's pid and a name equal to the
     * package name. Processes whose names differ from the package name fail the check, and if no
     * entry matches the result is false.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for(ActivityManager.RunningAppProcessInfo info : processInfos) {
            if(info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
