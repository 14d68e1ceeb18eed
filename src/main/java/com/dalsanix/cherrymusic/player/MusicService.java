/*
 * Runs music playback as a background service driven by start intents. onStartCommand passes each
 * action to a process method, and every method moves the shared mState through updateState and
 * drives one MediaPlayer. playNextSong sets the data source and calls prepareAsync; onPrepared
 * then starts playback through configAndStartMediaPlayer, which obeys the current audio focus.
 * State changes, buffer changes, time ticks, seeks and completion all reach the UI as local
 * broadcasts. The notification, remote control client, Wi-Fi lock and audio focus are taken while
 * preparing or playing, and relaxResources and giveUpAudioFocus release them.
 */
package com.dalsanix.cherrymusic.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.NowPlayingActivity;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongDetail;
import com.dalsanix.cherrymusic.utils.ImageUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 服务主体
 */
public class MusicService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MusicFocusable {
    // 媒体播放器
    MediaPlayer mPlayer = null;
    // 音频焦点辅助类
    AudioFocusHelper mAudioFocusHelper = null;
    AudioManager mAudioManager;
    /**
     * Held only while streaming a server song that has no local file; released by relaxResources
     * or when a local song starts.
     */
    WifiManager.WifiLock mWifiLock;
    NotificationManager mNotificationManager;
    ComponentName mMediaButtonReceiverComponent;
    /**
     * Created by playNextSong for the first song with a uri, then kept and reused for later songs.
     */
    RemoteControlClientCompat mRemoteControlClientCompat;

    // 媒体播放器状态 取值可能随着变化。

    enum State {
        Stopped,    // 媒体播放器已停止, 没有设置新的歌曲
        Preparing,  // 媒体播放器正在准备歌曲
        Playing,    // 正在播放歌曲
        Paused      // 由用户或暂时失去焦点而暂停
    }

    // 暂停播放的原因
    enum PauseReason {
        UserRequest,  // 出于用户请求的暂停。
        FocusLoss     // 因为失去音频焦点的关系暂停
    }
    // 音频焦点状态
    enum AudioFocus {
        NoFocusNoDuck,    // 我们已经失去了音频焦点，不能继续播放。
        NoFocusCanDuck,   // 我们已经失去了焦点, 但仍允许以低音量继续播放
        Focused           // 我们已经拿到焦点并可以做我们要做的
    }
    State mState = State.Stopped;  // Indicates the current state
    PauseReason mPauseReason = PauseReason.UserRequest;
    /**
     * Starts without focus. It becomes Focused through tryToGetAudioFocus or onGainedAudioFocus,
     * or permanently below SDK 8, where no helper exists.
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * The song being played. processPlayRequest replays it from Stopped, and a null value makes
     * playNextSong stop the service.
     */
    Song currentSong;
    Uri mWhatToPlayAfterRetrieve = null;
    boolean mStartPlayingAfterRetrieve = false;
    /**
     * True for a server song without a local file; it decides the Wi-Fi lock and the starting
     * buffer percent.
     */
    boolean mIsStreaming = false;
    /**
     * The same id is passed to startForeground, so refreshNotification redraws the foreground
     * notification rather than adding a second one.
     */
    final int NOTIFICATION_ID = R.drawable.ic_notification;
    private MusicController musicController;
    /**
     * The resource ids stay -1 until processUpdateThemeRequest fills them in onCreate.
     */
    private int defaultCoverRID = -1;
    private int btnPauseRID = -1;
    private int btnPlayRID = -1;
    /**
     * Fetched from the application in setUpAsForeground and updateNotification; every notification
     * update is skipped while it is null.
     */
    Notification mNotification = null;
    /**
     * Set when playback is held back or interrupted by focus loss, so that onGainedAudioFocus
     * resumes it.
     */
    private boolean mPlayWhenGetFocus = false;
    private boolean musicIntentRegister = false;
    private Executor bitmapExector;
    /**
     * Last buffer percent broadcast; updateBuffer sends only when the value changes.
     */
    private int bufferPercent = -1;
    /**
     * Last position sent by the tick, so a tick broadcasts only when playback has moved.
     */
    private int lastPosition = -1;
    /**
     * Message 0 is a one-second tick that reschedules itself. startCounter starts it on entering
     * Playing and stopCounter cancels it; each tick broadcasts the position and enforces the
     * listen_time limit.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    int playerposition = mPlayer.getCurrentPosition();
                    SongDetail songDetail = musicController.getCurrentSongDetail();
                    int songPreTime = 0;
                    int duration = mPlayer.getDuration();
                    if (songDetail != null) {
                        songPreTime = songDetail.getListen_time();
                    }
                    if (currentSong.getCopyright() == 3 && songPreTime > 0) {
                        duration = songPreTime * 1000;
                        if (playerposition / 1000 >= songPreTime) {
                            mPlayer.stop();
                            musicController.onCompletion(duration);
                            return;
                        }
                    }
                    // Nothing is sent while the position is unchanged, for example while the
                    // stream buffers.
                    if (playerposition != lastPosition) {
                        lastPosition = playerposition;
                        updateTime(playerposition, duration);
                    }
                    handler.sendEmptyMessageDelayed(0, 1000);
                    break;
            }
        }
    };

    //拖到歌曲进度
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sends the new position at once instead of waiting for the next tick. Because
        // lastPosition is set to the duration, the next tick broadcasts unless the position equals
        // the duration.
        Intent intent = new Intent("com.dalsanix.cherrymusic.action.SEEK_COMPLETION");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        int playerposition = mPlayer.getCurrentPosition();
        lastPosition = mPlayer.getDuration();
        updateTime(playerposition, lastPosition);
    }

    /**
     * Leaves mPlayer idle and ready for setDataSource. The first call creates the player and wires
     * every listener to this service; later calls reset the existing player.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            //播放时保持CPU唤醒
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            //媒体文件中加载setOnPreparedListener事件监听器
            mPlayer.setOnPreparedListener(this);
            // nofity media playback completion 当一个音频到达完结，以便它能够开始下一首用户选择
            mPlayer.setOnCompletionListener(this);
            // 如果在播放音频媒体状态时发生错误，这使您能处理它们.
            mPlayer.setOnErrorListener(this);
            // monitor buffer percent
            mPlayer.setOnBufferingUpdateListener(this);
            //当seek操作完成时
            mPlayer.setOnSeekCompleteListener(this);
        } else if (mPlayer.isPlaying()) {
            // A playing player is stopped before it is reset.
            mPlayer.stop();
            mPlayer.reset();
        } else {
            mPlayer.reset();
        }
    }

    //当服务创建时调用
    @Override
    public void onCreate() {
        // Resolves the notification button icons before anything can update the notification.
        processUpdateThemeRequest();
        musicController = ((CherryMusicApp) getApplication()).getMusicController();
        bitmapExector = Executors.newSingleThreadExecutor();
        // 在Android中，如果您想在后台播放音乐，您需要给你自己的Wifi锁
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // Audio focus needs API level 8. On older systems the service counts as always focused, so
        // configAndStartMediaPlayer never pauses for focus there.
        if (Build.VERSION.SDK_INT >= 8) {
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            mAudioFocus = AudioFocus.Focused;  // no focus feature, so we always "have" audio focus
        }

        // Used for media button registration and for the remote control client's pending intent in
        // playNextSong.
        mMediaButtonReceiverComponent = new ComponentName(MusicService.this, MusicIntentReceiver.class);

    }


    //当一个Context(如：一个Activity或当前运行的Service)调用startService()方法来启动一个服务时，
    // 这个方法就被调用了。如果你进行了实现，当你使用完服务的时候，必须自己调用stopService()或
    // stopSelf()方法去停止服务。如果你只想运行这个服务，并且不想绑定它，你就应该去实现这个回调。
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //判断意图是否为空
        if (intent != null) {
            //获取动作描述
            String action = intent.getAction();
            // Each known action string maps to one process method; any other action does nothing.
            Log.i("CherryMusicPlayer", "onStartCommand:" + action);
            //判断启动服务类型，根据类型，启动相应方法
            if (action.equals("com.dalsanix.cherrymusic.action.TOGGLE_PLAYBACK")) processTogglePlaybackRequest();
            else if (action.equals("com.dalsanix.cherrymusic.action.PLAY")) processPlayRequest();
            else if (action.equals("com.dalsanix.cherrymusic.action.PAUSE")) processPauseRequest();
            else if (action.equals("com.dalsanix.cherrymusic.action.SKIP")) processSkipRequest();
            else if (action.equals("com.dalsanix.cherrymusic.action.STOP")) processStopRequest();
            else if (action.equals("com.dalsanix.cherrymusic.action.REWIND")) processRewindRequest();
            else if (action.equals("com.dalsanix.cherrymusic.action.SEEK_TO")) processSeekToRequest(intent);
            else if (action.equals("com.dalsanix.cherrymusic.action.SONG")) processSongRequest(intent);
            else if (action.equals("com.dalsanix.cherrymusic.action.RESET")) processResetRequest(intent);
        }
        // After a kill, the system does not restart the service unless new start intents are
        // pending, so playback only restarts through a new command.
        return Service.START_NOT_STICKY;
    }

    //更新界面主题
    void processUpdateThemeRequest() {
        defaultCoverRID = R.drawable.ic_cd;
        // Lollipop and later get the black notification icons; older versions get the plain ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnPauseRID = R.drawable.ic_noti_pause_black;
            btnPlayRID = R.drawable.ic_noti_play_black;
        } else {
            btnPauseRID = R.drawable.ic_noti_pause;
            btnPlayRID = R.drawable.ic_noti_play;
        }
        // Redraws the toggle button if a notification already exists. In onCreate it is still
        // null, so nothing happens.
        initNotificationTheme();
    }

    //初始化主题的通知
    private void initNotificationTheme() {
        if (mNotification != null) {
            // Shows the pause icon while Playing and the play icon otherwise.
            updateNotificationButton(mState == State.Playing);
        }
    }

    //启动播放歌曲服务
    void processSongRequest(Intent intent) {
        // Focus is requested first, so onPrepared can start playback at once instead of pausing.
        tryToGetAudioFocus();
        //判断意图是否为空
        if (intent != null) {
            Song song = intent.getParcelableExtra("song");
            // A missing song extra yields null, which makes playNextSong stop the service.
            playNextSong(song);
        }
    }

    //重置当前播放服务
    void processResetRequest(Intent intent) {
        //如果媒体播放器不为空， 重置服务
        if (mPlayer != null) {
            // The tick is stopped before the reset because it reads the player's position; mState
            // itself is left unchanged.
            stopCounter();
            mPlayer.reset();
        }
    }

    //播放和暂停切换
    void processTogglePlaybackRequest() {
        //判断播放器状态，为暂停时开始播放歌曲，否则，暂停播放
        if (mState == State.Paused || mState == State.Stopped) {
            // Preparing and Playing go to processPauseRequest, which only pauses from Playing;
            // from Preparing it merely marks the remote control paused.
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    //开始播放歌曲
    void processPlayRequest() {
        tryToGetAudioFocus();
        //如果播放器状态为停止状态，初始化播放器开始播放歌曲
        if (mState == State.Stopped) {
            // Replays currentSong through the full prepare path.
            playNextSong(currentSong);
        }
        //如果播放器状态为暂停状态，则开始播放歌曲
        else if (mState == State.Paused) {
            // Resumes the prepared player. The state and icon change first, foreground is entered
            // again because pausing left it, and then the player starts if focus allows.
            updateState(State.Playing);
            setUpAsForeground();
            configAndStartMediaPlayer();
        }
        // The remote control is told playing even when the state was Preparing or Playing and
        // nothing changed.
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }

    }

    //暂停播放歌曲
    void processPauseRequest() {
        if (mState == State.Playing) {
            updateState(State.Paused);
            mPlayer.pause();
            // Leaves the foreground but keeps the notification and the player; only the Wi-Fi lock
            // is released.
            relaxResources(false);
        }
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }

    //重置播放进度
    void processRewindRequest() {
        // Seeking needs a prepared player, which exists only in these two states.
        if (mState == State.Playing || mState == State.Paused) mPlayer.seekTo(0);
    }

    //选择播放进度
    void processSeekToRequest(Intent intent) {
        if (mState == State.Playing || mState == State.Paused) {
            //播放进度大于0，就拖到选中位置
            int seekto = intent.getIntExtra("seekto", -1);
            // An absolute seekto in milliseconds takes priority. Otherwise percent is a fraction
            // of the duration: 0.25 of a 240000 ms song seeks to 60000 ms. Missing or negative
            // values are ignored.
            if (seekto >= 0) {
                mPlayer.seekTo(seekto);
            } else {
                float percent = intent.getFloatExtra("percent", -1);
                if (percent >= 0) {
                    int seek = (int) ((double) mPlayer.getDuration() * (double) percent);
                    mPlayer.seekTo(seek);
                }
            }
        }
    }

    //跳过播放
    void processSkipRequest() {
        if (mState == State.Playing || mState == State.Paused) {
            // Passes null to playNextSong, which finds no uri and stops the service with force.
            tryToGetAudioFocus();
            //播放下一首歌曲
            playNextSong(null);
        }
    }

    void processStopRequest() {
        // Without force, nothing happens unless the state is Playing or Paused.
        processStopRequest(false);
    }

    /**
     * force stops from any state, as playNextSong needs after it has set Stopped. The order is:
     * state first so the tick ends, then the player and locks are freed, focus is returned, the
     * remote control is updated, and the service stops itself.
     */
    void processStopRequest(boolean force) {
        //判断播放器状态，暂停时，停止服务
        if (mState == State.Playing || mState == State.Paused || force) {
            updateState(State.Stopped);

            // 释放资源，包括媒体播放器
            relaxResources(true);
            giveUpAudioFocus();
            if (mRemoteControlClientCompat != null) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            }
            //停止服务
            stopSelf();
        }
    }

    //停止播放，释放资源
    void relaxResources(boolean releaseMediaPlayer) {
        //停止前台服务，必要时移除通知栏
        stopForeground(releaseMediaPlayer);

        //如果媒体播放器已经存在, 停止它
        if (releaseMediaPlayer && mPlayer != null) {
            // stopForeground removes the notification only on a full release. The player is reset
            // before release and nulled, so createMediaPlayerIfNeeded builds a new one next time.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        // The Wi-Fi lock is released on both paths.
        if (mWifiLock.isHeld()) mWifiLock.release();
    }

    /**
     * Focus is forgotten only when the helper confirms it was abandoned; otherwise mAudioFocus
     * stays Focused.
     */
    void giveUpAudioFocus() {
        //判断当前是否有音频焦点
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    //配置和开始播放
    void configAndStartMediaPlayer() {
        // Called from onPrepared, from resume and from focus changes; it does nothing before a
        // player exists.
        if (mPlayer == null) return;

        //如果我们失去了音频焦点且不能降低音量播放, 就暂停
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // Without focus, a playing player is paused. mPlayWhenGetFocus is not set here;
            // onPrepared and onLostAudioFocus set it.
            if (mPlayer.isPlaying()) {
                updateState(State.Paused);
                mPlayer.pause();
            }
            return;
        } else if (mAudioFocus == AudioFocus.NoFocusCanDuck) mPlayer.setVolume(.1f, .1f);  // we'll be relatively quiet
        else mPlayer.setVolume(1.0f, 1.0f); // we can be loud

        //如果当前没有在播放, 则开始播放
        if (!mPlayer.isPlaying()) {
            // Volume is set before start, so ducked playback begins at 0.1. start runs only when
            // not already playing, so a repeated call only adjusts the volume.
            updateState(State.Playing);
            mPlayer.start();
        }

    }

    //请求获取音频焦点
    void tryToGetAudioFocus() {
        // Skipped when already focused; mAudioFocus changes only when the helper reports the
        // request granted.
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    //播放下一首歌
    void playNextSong(Song song) {
        // 开始播放一首新歌；没有可播放的地址时停止服务
        currentSong = song;
        // The old song's state, foreground and Wi-Fi lock are dropped first, while the player
        // object is kept for reuse.
        updateState(State.Stopped);
        relaxResources(false); // release everything except MediaPlayer

        try {
            // A null song or a null uri takes the stop branch below.
            final String uri = currentSong == null ? null : currentSong.getUriString();
            LogHelper.trace("play uri " + uri);
            if (uri != null) {

                //准备音频文件，，并且开始播放
                createMediaPlayerIfNeeded();

                //设置音频流类型
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // 设置媒体播放器的数据源
                mPlayer.setDataSource(uri);
                // 服务器上的歌曲且本地文件不存在时为网络流媒体
                mIsStreaming = currentSong.isServerMusic() && !currentSong.isFileExist();
                // Streaming without a network broadcasts a buffer value of -1 and returns in
                // Stopped without preparing.
                if (mIsStreaming && !((CherryMusicApp) getApplication()).checkNetWorkEnable()) {
                    updateBuffer(-1);
                    return;
                } else {
                    // A stream starts at 0 percent; a local file is reported fully buffered (100)
                    // at once.
                    if (mIsStreaming) {
                        bufferPercent = -1;
                        updateBuffer(0);
                    } else {
                        bufferPercent = 0;
                        updateBuffer(100);
                    }
                }
                // 进入准备状态
                updateState(State.Preparing);
                // Foreground starts before prepareAsync, so the service keeps running while a
                // stream buffers.
                setUpAsForeground();

                //注册远程控制
                MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);

                if (mRemoteControlClientCompat == null) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    intent.setComponent(mMediaButtonReceiverComponent);
                    mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, intent, 0));

                    RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
                }

                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
                // Update the remote controls
                String songName, artist, cover;
                // While the controller holds a radio item, its name, nick and image replace the
                // song's metadata.
                RadioItem radioItem = musicController.getRadioItem();
                if (radioItem != null) {
                    artist = radioItem.getNick();
                    songName = radioItem.getTitle();
                    cover = radioItem.getImg();
                } else {
                    artist = song.getSinger();
                    songName = song.getMusic_name();
                    cover = song.getCover();
                }
                mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songName)
                        .apply();

                // A cover is fetched in the background. Without one, the notification shows the
                // default image and the remote artwork is cleared.
                if (!TextUtils.isEmpty(cover)) {
                    loadBitmap(cover);
                } else {
                    updateNotificationCover(null);
                    // 100: artwork key
                    mRemoteControlClientCompat.editMetadata(false).putBitmap(100, null).apply();
                }

                // 启动异步准备
                // -- MediaPlayer.onPrepared()实现完成实际的播放。
                try {
                    // Playback continues in onPrepared. An IllegalStateException is only logged,
                    // leaving the state at Preparing.
                    mPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                //如果我们流媒体媒体，我们希望保持wifi锁定
                if (mIsStreaming) {
                    if (!mWifiLock.isHeld()){
                        mWifiLock.acquire();
                    }
                } else if ( mWifiLock.isHeld()){
                    mWifiLock.release();
                }
            } else { // no song available

                mIsStreaming = false; // 避免wifi锁
                // force is required because mState was already set to Stopped above.
                processStopRequest(true);
            }
        } catch (IOException ex) {
            //捕捉IO异常
            Log.e("MusicService", "IOException playing next song: " + ex.getMessage());
            // An IOException from setDataSource is logged, and the state stays Stopped.
            ex.printStackTrace();
        }
    }

    /**
     * Only broadcasts COMPLETION with the duration; choosing what plays next is left to the
     * receivers.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        //播放结束
        handleCompletion(player.getDuration());

    }

    @Override
    public void onPrepared(MediaPlayer player) {
        //播放准备
        //更新通知栏和状态栏
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            updateState(State.Paused);
            mPlayWhenGetFocus = true;
        } else {
            updateState(State.Playing);
        }
        // Takes the application's notification and sets its button before playback starts.
        updateNotification();
        //开始播放
        configAndStartMediaPlayer();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        //缓冲进度更新
        updateBuffer(percent);
    }

    //更新通知栏
    void updateNotification() {
        // Reloads the shared notification from the application and applies the current play or
        // pause icon.
        mNotification = ((CherryMusicApp) getApplication()).getNotification();
        if (mNotification != null) initNotificationTheme();
    }

    void refreshNotification() {
        // Reposts under NOTIFICATION_ID, so any change to contentView becomes visible.
        if (mNotification != null) mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    void updateNotificationCover(Bitmap cover) {
        //更新通知栏
        if (mNotification != null) {
            if (cover == null) {
                int defaultRId;
                //判断是否在播放电台
                if (musicController.isPlayingRadio()) defaultRId = R.drawable.ic_launcher;
                else defaultRId = defaultCoverRID;
                mNotification.contentView.setImageViewResource(R.id.image_cover, defaultRId);
            } else {
                // The cover is shown rounded through ImageUtil.
                Bitmap cropedCover = ImageUtil.getRoundedBitmap(cover);
                mNotification.contentView.setImageViewBitmap(R.id.image_cover, cropedCover);
            }
            // A tap opens NowPlayingActivity, except for a radio, whose notification keeps the
            // RadioMusicActivity intent it was built with. FLAG_UPDATE_CURRENT replaces the
            // existing pending intent's extras.
            if (!((CherryMusicApp) getApplication()).getMusicController().isPlayingRadio()) {
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(MusicService.this, NowPlayingActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mNotification.contentIntent = pendingIntent;
            }
            refreshNotification();
        }
    }

    /**
     * A newEdit of false keeps the artist and title already set; true would start from empty
     * metadata.
     */
    void updateCompatCover(Bitmap cover, boolean newEdit) {
        mRemoteControlClientCompat.editMetadata(newEdit).putBitmap(100, cover).apply();
    }

    //设置通知栏为后台运行服务
    void setUpAsForeground() {
        //设置通知
        mNotification = ((CherryMusicApp) getApplication()).getNotification();
        if (mNotification != null) {
            // The id equals NOTIFICATION_ID, so later notify calls update this foreground
            // notification.
            startForeground(R.drawable.ic_notification, mNotification);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("CherryMusicPlayer", "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

        // Same teardown as a stop, except the service stays alive and no remote state is sent.
        updateState(State.Stopped);
        relaxResources(true);
        giveUpAudioFocus();
        // 发送错误事件
        new AddEventTask(6, String.valueOf(1), currentSong.getUriString()).execute();
        // 返回true表示错误已处理, 不再回调OnCompletionListener。
        return true;
    }

    //获得音频焦点
    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;
        // 如果之前因暂时失去焦点而停止播放,
        //我们现在可以重新开始播放。
        if (mPlayWhenGetFocus) {
            // The flag is cleared before resuming, so a later focus gain does not restart playback
            // again.
            mPlayWhenGetFocus = false;
            configAndStartMediaPlayer();
        }
    }

    //丧失音频焦点
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // With canDuck, playback continues at 0.1 volume; otherwise configAndStartMediaPlayer
        // pauses it.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // 如果正在播放, 根据焦点状态降低音量或暂停,
        // 并在重新获得焦点时恢复播放
        if (mPlayer != null && mPlayer.isPlaying()) {
            // The flag is set even for ducking, so full volume returns when focus comes back.
            configAndStartMediaPlayer();
            mPlayWhenGetFocus = true;
        }
    }

    @Override
    public void onDestroy() {
        updateState(State.Stopped);
        relaxResources(true);
        giveUpAudioFocus();
        // Drops pending ticks so none run against the released player.
        handler.removeCallbacksAndMessages(null);
        musicController = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; clients reach it only through start intents.
        return null;
    }

    private void updateBuffer(int percent) {
        // While a stream's buffer percent is -1, a report of 100 is dropped; in all other cases
        // only changes are broadcast.
        if (bufferPercent == -1 && percent == 100 && mIsStreaming) return;
        if (bufferPercent != percent) {
            bufferPercent = percent;
            Intent intent = new Intent("com.dalsanix.cherrymusic.action.BUFFER_UPDATE");
            intent.putExtra("percent", bufferPercent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Each transition is broadcast as state 1 Stopped, 2 Preparing, 3 Playing or 4 Paused. It also
     * starts or stops the tick and swaps the notification icon.
     */
    private void updateState(State state) {
        mState = state;
        int playbackState = -1;
        switch (mState) {
            case Stopped:
                playbackState = 1;
                stopCounter();
                break;
            case Preparing:
                playbackState = 2;
                updateNotificationButton(true);
                break;
            case Playing:
                playbackState = 3;
                startCounter();
                updateNotificationButton(true);
                break;
            case Paused:
                playbackState = 4;
                stopCounter();
                updateNotificationButton(false);
                break;
        }
        Intent intent = new Intent("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        intent.putExtra("state", playbackState);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void updateNotificationButton(boolean toPlay) {
        if (mNotification != null) {
            // toPlay true shows the pause button, since the player is playing or about to play.
            int playbtnRID = toPlay ? btnPauseRID : btnPlayRID;
            mNotification.contentView.setImageViewResource(R.id.btn_toggle, playbtnRID);
            refreshNotification();
        }
    }

    private void updateTime(int position, int duration) {
        Intent intent = new Intent("com.dalsanix.cherrymusic.action.TIME_UPDATE");
        intent.putExtra("position", position);
        intent.putExtra("duration", duration);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void startCounter() {
        // Removing pending ticks first keeps a single tick chain even when Playing is entered
        // twice.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    private void stopCounter() {
        handler.removeMessages(0);
    }

    private void handleCompletion(int duration) {
        // Receivers use the duration to tell a finished song apart.
        Intent intent = new Intent("com.dalsanix.cherrymusic.action.COMPLETION");
        intent.putExtra("duration", duration);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap cover = null;
            try {
                // Glide's blocking get runs on the background thread and loads at 500x500.
                // Interruption or load failure returns null, so no cover is updated.
                cover = Glide.with(MusicService.this).load(HttpURLUtil.getFullURL(params[0])).asBitmap().
                        diskCacheStrategy(DiskCacheStrategy.ALL).into(500, 500).get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            return cover;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A bitmap that is already recycled is skipped; a valid one goes to both the remote
            // control and the notification.
            if (bitmap != null && !bitmap.isRecycled()) {
                updateCompatCover(bitmap, false);
                updateNotificationCover(bitmap);
            }
        }
    }

    private void loadBitmap(String url) {
        // Each call starts its own task on AsyncTask's executor.
        new LoadBitmapTask().execute(url);
    }
}
