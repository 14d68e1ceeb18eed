/*
 * Shows a floating lyric and playback-control window above other apps while the app is in the
 * background: it is hidden when created, shown on the leave-app broadcast and hidden again on the
 * back-to-app broadcast. Local broadcasts from the player drive it: state changes swap the play
 * button image, song changes restart lyric loading, and time updates pick the lyric line to show.
 * Lyrics come from LrcLoader, either from a stored file or after an online search, and its
 * listener hands the file paths to LoadLrcFileTask on a separate thread. Results are posted back
 * to the main thread and applied only if no newer load has started. The window can also be dragged
 * vertically, opens a control panel on tap, and offers a lyric colour saved through SettingUtil.
 */
package com.dalsanix.cherrymusic.floatview;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.StartPageActivity3;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.lrc.LoadLrcFileTask;
import com.dalsanix.cherrymusic.lrc.LrcItem;
import com.dalsanix.cherrymusic.lrc.LrcLoader;
import com.dalsanix.cherrymusic.models.Lyric;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongDetail;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * A started service that owns the floating window from onCreate until onDestroy; all view and
 * lyric state below is used on the main thread.
 */
public class FloatService extends Service implements View.OnClickListener {

    private CherryMusicApp mApp;
    private MusicController mMusicController;

    /**
     * Set in onCreate and cleared in onDestroy, so isInstanced reports whether a live instance
     * exists.
     */
    private static FloatService mInstance = null;
    public static boolean isInstanced() {
        return mInstance != null;
    }

    private WindowManager mWindowManager;

    // 歌词
    private ArrayList<Integer> mLrcTimeList = new ArrayList<>();
    /**
     * Lyric lines keyed by the time values held in mLrcTimeList; updateLrcText looks a line up
     * through mLrcTimeList.get(index). A finished load replaces both collections together.
     */
    private SparseArray<LrcItem> mLrcMap = new SparseArray<>();
    /**
     * Index last drawn by onTimeUpdate; the starting value of -2 never equals a real index, so the
     * first match is always drawn.
     */
    private int mLastIndex = -2;
    /**
     * Number of the latest lyric file load; a load's result is used only while it is the latest.
     * Read and written on the main thread.
     */
    private int mLrcLoadGeneration = 0;
    /**
     * First view shows the current lyric line, the second shows the following one.
     */
    private TextView mLrcOneTv;
    private TextView mLrcTwoTv;

    // 控制屏幕小部件
    private RelativeLayout mFloatLayout;
    /**
     * Distance from the touch point to the window's bottom edge, taken on ACTION_DOWN so a drag
     * keeps the same part of the window under the finger.
     */
    private int mLastY;
    /**
     * Raw Y and time of the last ACTION_DOWN, used to decide whether the gesture has become a
     * drag.
     */
    private int mLastDownY;
    private long mLastDownTime;
    /**
     * Returned by the touch listener; once true, the rest of the gesture is consumed and the tap
     * handler does not run.
     */
    private boolean mMoved = false;
    private View mLayoutControl;
    private View mBtnClose;
    private ImageButton mToggleBtn;
    private int statusBarHeight;
    /**
     * Used to turn the finger's raw Y into an offset from the bottom, because the window is
     * anchored to the bottom of the screen.
     */
    private int mScreenHeight;
    private ImageButton mPrevBtn;
    private ImageButton mNextBtn;
    private ImageButton mPlayBtn;
    private ImageButton mSettingBtn;
    private ImageButton mLauchBtn;

    // 控制颜色小部件
    private TextView mLrcRadioTv;
    private View mLayoutColor;
    private ImageButton mBlueImageBtn;
    private ImageButton mDBlueImageBtn;
    private ImageButton mGreenImageBtn;
    private ImageButton mOrangeImageBtn;
    private ImageButton mPinkImageBtn;
    /**
     * Colour codes persisted through SettingUtil; pink is also the fallback for any unknown code
     * or view id.
     */
    private static final int COLOR_PINK = 0;
    private static final int COLOR_BLUE = 1;
    private static final int COLOR_GREEN = 2;
    private static final int COLOR_ORANGE = 3;
    private static final int COLOR_DBLUE = 4;

    /**
     * Created with the service instance on the main thread, so posted runnables run on the main
     * looper.
     */
    private Handler mHandler = new Handler();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        mInstance = this;

        super.onCreate();
        mApp = (CherryMusicApp) getApplication();
        mMusicController = mApp.getMusicController();

        // Must run before the colour setup and listener wiring below, because it looks up the
        // views they use.
        createFloatView();

        int color = SettingUtil.getLrcColor(mApp);
        initLrcColor(color);
        mBlueImageBtn.setOnClickListener(this);
        mDBlueImageBtn.setOnClickListener(this);
        mOrangeImageBtn.setOnClickListener(this);
        mPinkImageBtn.setOnClickListener(this);
        mGreenImageBtn.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);
        mToggleBtn.setOnClickListener(this);
        // mPlayBtn and mToggleBtn both refer to the btn_play view; onStateChanged changes its
        // image and setViewClickable changes its clickability.
        mLauchBtn = ((ImageButton) mFloatLayout.findViewById(R.id.btn_launch));
        mLauchBtn.setOnClickListener(this);
        mPrevBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_prev);
        mPrevBtn.setOnClickListener(this);
        mNextBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(this);
        mPlayBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_play);
        mPlayBtn.setOnClickListener(this);
        mSettingBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_setting);
        mSettingBtn.setOnClickListener(this);

        registerMusicReceiver();

        // Syncs the button image with the current player state and starts loading lyrics before
        // any broadcast arrives.
        onStateChanged(mMusicController.getState());
        initLrc();

        // Stays hidden until ACTION_LEAVE_APP arrives.
        hide();
    }

    // 判断后台是否存在activity
    private boolean isActivityExist() {
        // True when the app reports at least one activity.
        CherryMusicApp app = ((CherryMusicApp) getApplication());
        return app.getActivityCount() > 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void createFloatView(){
        // Final because the touch listener changes its y and re-applies it on every move.
        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

        mWindowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);

        // TYPE_PHONE lets the window draw above other apps, and FLAG_NOT_FOCUSABLE leaves key
        // input to the windows below it.
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With BOTTOM gravity, y is measured upward from the bottom edge of the screen.
        wmParams.gravity = Gravity.START | Gravity.BOTTOM;
        wmParams.x = 0;
        wmParams.y = 0;

        //设置悬浮窗口长宽数据
        wmParams.width = -1;
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the window spans the full width and is as
        // tall as its content.
        wmParams.height = -2;

        mFloatLayout = (RelativeLayout) LayoutInflater.from(getApplication())
                .inflate(R.layout.layout_float_view, null);
        mLayoutControl = mFloatLayout.findViewById(R.id.layout_control);
        mLayoutColor = mFloatLayout.findViewById(R.id.layout_color);
        // From here the view is attached to the window manager; onDestroy removes it.
        mWindowManager.addView(mFloatLayout, wmParams);

        mBtnClose = mFloatLayout.findViewById(R.id.btn_close);
        mToggleBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_play);

        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // A tap that was not consumed as a drag opens or closes the control panel.
        mFloatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBottom();
            }
        });

        statusBarHeight = DisplayUtils.dip2px(this, 25);
        mScreenHeight = DisplayUtils.getScreenHeight(this);
        //触摸监听器
        mFloatLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // save the lastY
                        mLastY = v.getHeight() - (int) event.getY();
                        mLastDownY = (int) event.getRawY();
                        mLastDownTime = System.currentTimeMillis();
                        mMoved = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // mMoved is left unchanged so that the ACTION_UP return value still
                        // reflects whether the gesture was a drag.
                        mLastY = -1;
                        mLastDownY = -1;
                        mLastDownTime = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Places the window's bottom edge mLastY below the finger; for example,
                        // with screen height 1920, raw Y 1500 and mLastY 40, y becomes 1920 - 1540
                        // = 380.
                        wmParams.y = mScreenHeight - ((int) event.getRawY() + mLastY);
                        mWindowManager.updateViewLayout(v, wmParams);

                        if (!mMoved) {
                            int downY = (int) event.getRawY();
                            long downTime = System.currentTimeMillis();
                            // The gesture counts as a drag only after the finger has moved more
                            // than 20 px from the down point and more than 200 ms have passed; the
                            // window follows the finger on every move either way.
                            mMoved = (Math.abs(downY - mLastDownY) > 20 && downTime - mLastDownTime > 200);
                        }
                        break;
                }
                // False on ACTION_DOWN, so the view still receives the press; after a drag,
                // returning true on ACTION_UP keeps the tap handler from firing.
                return mMoved;
            }
        });

        // 歌词控件
        mLrcOneTv = (TextView) mFloatLayout.findViewById(R.id.text_lrc_line1);
        mLrcTwoTv = (TextView) mFloatLayout.findViewById(R.id.text_lrc_line2);
        mLrcRadioTv = (TextView) mFloatLayout.findViewById(R.id.text_lrc_line3);

        // 颜色设置控件
        mBlueImageBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_color_blue);
        mDBlueImageBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_color_dblue);
        mPinkImageBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_color_pink);
        mGreenImageBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_color_green);
        mOrangeImageBtn = (ImageButton) mFloatLayout.findViewById(R.id.btn_color_orange);
    }

    @Override
    public void onDestroy() {
        // Cleared first so isInstanced reports false while teardown runs.
        mInstance = null;

        super.onDestroy();
        // Stops further broadcasts before the controller reference is dropped.
        unregisterMusicReceiver();

        if (mFloatLayout != null) {
            //移除悬浮窗口
            mWindowManager.removeView(mFloatLayout);
        }
        // The broadcast receiver, onLrcTaskDone and the search callbacks check this field for null
        // and stop, which covers callbacks that arrive after destruction.
        mMusicController = null;
        loaderListener = null;
        mApp = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_prev:
                onPrevClicked();
                break;
            case R.id.btn_play:
                toggleOrPlayMusic();
                break;
            case R.id.btn_next:
                onNextClicked();
                break;
            case R.id.btn_close:
                // Saves the desktop lyric setting as off before stopping, and onDestroy then
                // removes the window.
                SettingUtil.setDesktopLrc(mApp, false);
                stopSelf();
                Toast.makeText(this, R.string.desktop_lrc_close, Toast.LENGTH_LONG).show();
                break;
            case R.id.btn_setting:
                toggleColorLayout();
                break;
            case R.id.btn_launch:
                Intent intent = new Intent(this, StartPageActivity3.class);
                // Needed because the activity is started from a service context, which has no task
                // of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.btn_color_pink:
            case R.id.btn_color_blue:
            case R.id.btn_color_green:
            case R.id.btn_color_orange:
            case R.id.btn_color_dblue:
                // All five colour buttons share one handler, which maps the view id to a colour
                // code.
                updateLrcColor(v);
                break;
        }
    }

    /**
     * Hiding the panel also hides the colour picker and clears the background. Opening it shows
     * only the controls and close button over a half-transparent black background, so the colour
     * picker stays closed until the setting button is pressed.
     */
    private void toggleBottom() {
        if (mLayoutControl.isShown()) {
            mLayoutControl.setVisibility(View.GONE);
            mLayoutColor.setVisibility(View.GONE);
            mBtnClose.setVisibility(View.GONE);
            mFloatLayout.setBackgroundColor(0x00000000);
        } else {
            mLayoutControl.setVisibility(View.VISIBLE);
            mBtnClose.setVisibility(View.VISIBLE);
            mFloatLayout.setBackgroundColor(0x80000000);
        }
    }

    private void toggleColorLayout() {
        // isShown is true only if the view and every ancestor are visible.
        if (mLayoutColor.isShown()) {
            mLayoutColor.setVisibility(View.GONE);
        } else {
            mLayoutColor.setVisibility(View.VISIBLE);
        }
    }

    //注册广播接收器
    private void registerMusicReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // These actions must match the strings the player sends; LocalBroadcastManager delivers
        // them only within this process.
        intentFilter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        intentFilter.addAction("com.dalsanix.cherrymusic.action.TIME_UPDATE");
        intentFilter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        intentFilter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG_DETAIL");
        intentFilter.addAction("com.dalsanix.cherrymusic.ACTION_BACK_TO_APP");
        intentFilter.addAction("com.dalsanix.cherrymusic.ACTION_LEAVE_APP");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
    //广播接收
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(final Context context, final Intent intent) {
            // Skips broadcasts after onDestroy has dropped the controller.
            if (mMusicController == null) {
                return;
            }
            final String action = intent.getAction();
            switch (action) {
                case "com.dalsanix.cherrymusic.action.STATE_UPDATE": {
                    // A missing extra gives -1, which onStateChanged ignores.
                    int state = intent.getIntExtra("state", -1);
                    onStateChanged(state);
                    break;
                }
                case "com.dalsanix.cherrymusic.action.UPDATE_SONG": {
                    // Clears lyrics right away. Only local songs reload here; other songs reload
                    // when UPDATE_SONG_DETAIL arrives.
                    setLrcEmpty();
                    Song song = mMusicController.getCurrentSong();
                    if (song != null && song.isPhoneMusic()) {
                        initLrc();
                    }
                    break;
                }
                case "com.dalsanix.cherrymusic.action.UPDATE_SONG_DETAIL": {
                    initLrc();
                    break;
                }
                case "com.dalsanix.cherrymusic.action.TIME_UPDATE":
                    // The position is in milliseconds; a missing extra gives -1, which
                    // onTimeUpdate clamps to 0.
                    int position = intent.getIntExtra("position", -1);
                    onTimeUpdate(position);
                    break;

                case "com.dalsanix.cherrymusic.ACTION_BACK_TO_APP":
                    hide();
                    break;

                case "com.dalsanix.cherrymusic.ACTION_LEAVE_APP":
                    show();
                    // During radio play, the previous, next, play and setting buttons stop
                    // responding, and a radio label replaces the first lyric line; otherwise both
                    // are restored.
                    if (mMusicController.isPlayingRadio()) {
                        setViewClickable(false);
                        mLrcOneTv.setVisibility(View.GONE);
                        mLrcRadioTv.setVisibility(View.VISIBLE);
                        mLrcRadioTv.setText(R.string.radio_play);
                    } else {
                        setViewClickable(true);
                        mLrcOneTv.setVisibility(View.VISIBLE);
                        mLrcRadioTv.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    private void onStateChanged(int state) {
        // States 1 and 4 show the play image, and states 2 and 3 show the pause image; any other
        // value leaves the image unchanged.
        switch (state){
            case 1:
                mToggleBtn.setImageResource(R.drawable.btn_play);
                break;
            case 2:
                mToggleBtn.setImageResource(R.drawable.btn_pause);
                break;
            case 3:
                mToggleBtn.setImageResource(R.drawable.btn_pause);
                break;
            case 4:
                mToggleBtn.setImageResource(R.drawable.btn_play);
                break;
        }
    }

    private void hide() {
        // hide only acts on a VISIBLE window and show only on a GONE one, so repeated broadcasts
        // change nothing.
        if (mFloatLayout.getVisibility() == View.VISIBLE) {
            mFloatLayout.setVisibility(View.GONE);
        }
    }

    private void show() {
        if (mFloatLayout.getVisibility() == View.GONE) {
            mFloatLayout.setVisibility(View.VISIBLE);
        }
    }

    private boolean isShown() {
        return mFloatLayout.getVisibility() == View.VISIBLE;
    }

    private void onPrevClicked() {
        // Ignored during radio play or when no song is current; otherwise plays the index from
        // getNewIndex.
        if (mMusicController.isPlayingRadio() || mMusicController.getCurrentSong() == null) {
            return;
        }
        int index = getNewIndex(false);
        mMusicController.playIndex(index);
    }

    private void onNextClicked() {
        if (mMusicController.isPlayingRadio() || mMusicController.getCurrentSong() == null) {
            return;
        }
        int index = getNewIndex(true);
        mMusicController.playIndex(index);
    }

    // 切换或开始播放
    private void toggleOrPlayMusic() {
        if (mMusicController != null) {
            int state = mMusicController.getState();
            // In state 1 a copy of the current playlist is passed to playList with the same index,
            // type and type id; in any other state playback is toggled.
            if (state == 1) {
                ArrayList<Song> list = new ArrayList<>();
                list.addAll(mMusicController.getPlayList());
                mMusicController.playList(list, mMusicController.getPlayIndex(),
                        mMusicController.getType(), mMusicController.getTypeId());
            } else {
                mMusicController.toggle_playback();
            }
        }
    }

    /**
     * In random mode (type 2) any index in [0, count) is picked; otherwise the index steps by one
     * and wraps. For example, with count 5, next from 4 gives 5, which wraps to 0, and previous
     * from 0 gives -1, which wraps to 4.
     */
    private int getNewIndex(boolean playNext) {
        int type = mMusicController.getRandomType();
        int count = mMusicController.getPlayList().size();
        int index = mMusicController.getPlayIndex();
        int newIndex;
        // 2: 随机播放
        if (type == 2) {
            Random random = new Random();
            newIndex = random.nextInt(count);
        } else if (playNext) {
            newIndex = index + 1;
        } else {
            newIndex = index - 1;
        }

        if (newIndex >= count) {
            newIndex = 0;
        } else if (newIndex < 0) {
            newIndex = count - 1;
        }
        return newIndex;
    }

    /**
     * Writes the cover path for a song id to the database off the main thread; the Boolean result
     * is not read.
     */
    private class SaveLocalMusicCoverTask extends AsyncTask<String, Void, Boolean> {

        private String music_id;
        private String cover;

        private SaveLocalMusicCoverTask(String music_id, String cover) {
            this.music_id = music_id;
            this.cover = cover;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return DB.get().addLocalMusicCover(music_id, cover);
        }
    }

    private void onLoadLrcFail() {
        // Each status message replaces the first line and clears the second.
        mLrcOneTv.setText(R.string.load_lrc_fail);
        mLrcTwoTv.setText(null);
    }

    private void onLoadLrcEmpty() {
        LogHelper.trace("lrc empty");
        mLrcOneTv.setText(R.string.load_lrc_empty);
        mLrcTwoTv.setText(null);
    }

    private void onLoadingLrc() {
        mLrcOneTv.setText(R.string.loading_lrc);
        mLrcTwoTv.setText(null);
    }

    private void initLrc() {
        Song song = mMusicController.getCurrentSong();

        // With no current song, the lyrics are cleared and nothing is loaded.
        if (song == null) {
            setLrcEmpty();
            return;
        }
        onLoadingLrc();

        // A local song uses the lyric file at the path built from its name and singer if that file
        // exists, and otherwise searches online. Other songs load through the current song detail.
        // Every path reports back through loaderListener.
        if (song.isPhoneMusic()) {
            String lrcFilePath = StorageUtil.getLrcPath(song.getMusic_name(), song.getSinger());

            File lrcFile = new File(lrcFilePath);
            if (lrcFile.exists()) {
                // Passes null lyric text here, while the search path passes the text of the first
                // result it finds.
                LrcLoader.loadPhoneMusicLrc(song, null, mLrcOneTv, loaderListener);
            } else {
                searchPhoneMusicLrc(song);
            }
        } else {
            SongDetail detail = mMusicController.getCurrentSongDetail();
            LrcLoader.loadLrc(song, detail, mLrcOneTv, loaderListener);
        }
    }

    private void setLrcEmpty() {
        // Clears the collections in place and blanks both lines and the first line's tag.
        if (mLrcTimeList != null) {
            mLrcTimeList.clear();
        }
        if (mLrcMap != null) {
            mLrcMap.clear();
        }
        mLrcOneTv.setText(null);
        mLrcTwoTv.setText(null);
        mLrcOneTv.setTag(null);
    }

    private void loadLrcFile(String lrcPath, String transLrcPath) {
        // Each load gets a new number; its callbacks carry it, so a result from an older load can
        // be recognised and dropped. This runs on the main thread, because loaderListener posts
        // the call.
        final int generation = ++mLrcLoadGeneration;
        LoadLrcFileTask task = new LoadLrcFileTask(lrcPath, transLrcPath, new LoadLrcFileTask.TaskListener() {
            @Override
            public void onTaskDone(ArrayList<Integer> times, SparseArray<LrcItem> lrcs) {
                onLrcTaskDone(generation, times, lrcs);
            }

            @Override
            public void onException(String error) {
                onLrcException(generation, error);
            }
        });
        new Thread(task).start();
    }

    private void onLrcTaskDone(final int generation, final ArrayList<Integer> times, final SparseArray<LrcItem> lrcs) {
        // The task runs on its own thread, so the list and view updates are posted to the main
        // thread through the handler. A load that a newer one replaced is dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the result if a newer load has started or the service has been destroyed.
                if (generation != mLrcLoadGeneration || mMusicController == null) {
                    return;
                }
                // A null result empties the current collections; a non-null one replaces them, and
                // the service then holds the task's list and map.
                if (times == null) {
                    mLrcTimeList.clear();
                } else {
                    mLrcTimeList = times;
                }
                if (lrcs == null) {
                    mLrcMap.clear();
                } else {
                    mLrcMap = lrcs;
                }

                // An empty result shows the empty message; otherwise the line for the current
                // position is drawn at once instead of waiting for the next time update.
                if (mLrcTimeList == null || mLrcTimeList.size() <= 0) {
                    onLoadLrcEmpty();
                } else {
                    onTimeUpdate(mMusicController.getPosition());
                }
            }
        });
    }

    private void onLrcException(final int generation, String error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the load number is checked, so a stale failure cannot overwrite a newer
                // result.
                if (generation != mLrcLoadGeneration) {
                    return;
                }
                onLoadLrcFail();
            }
        });
    }

    private void onTimeUpdate(int pos) {
        if (mLrcTimeList == null || mLrcTimeList.isEmpty()) {
            return;
        }
        // Playback time arrives in milliseconds but is compared with the list in whole seconds, so
        // list entries are second values.
        pos = pos / 1000;
        if (pos < 0) {
            pos = 0;
        }
        // Position 0 always draws the first two lines directly, without updating mLastIndex.
        if (pos == 0) {
            updateLrcText(0);
            return;
        }
        int center = -1;
        int left = 0;
        int right = mLrcTimeList.size();

        // This scans forward one entry at a time and stops at the first entry later than pos. The
        // line before that entry is shown, clamped to index 0. If every time is at or before pos
        // with no exact match, the last line is shown. A negative time
        // stops the update.
        while (left < right) {
            // For example, with times [0, 5, 12, 20] and position 13400 ms (13 s), 0, 5 and 12 are
            // at or before 13, so 20 stops the scan and index 2 is shown. At 25 s nothing stops
            // the scan, and the last index, 3, is used.
            int time = mLrcTimeList.get(left);
            if (time < 0) {
                return;
            } else if (time == pos) {
                center = left;
                break;
            } else if (time <= pos) {
                left++;
            } else {
                center = left - 1;
                if (center < 0) {
                    center = 0;
                }
                break;
            }
        }

        if (center < 0) {
            center = mLrcTimeList.size() - 1;
        }

        // Redraws only when the chosen index changes, because time updates arrive far more often
        // than lines change.
        if (center >= 0 && center != mLastIndex) {
            mLastIndex = center;
            updateLrcText(mLastIndex);
        }
    }

    private void updateLrcText(int index) {
        int count = mLrcTimeList.size();
        // Every time in the list must have an entry in mLrcMap; an index past the end blanks that
        // line.
        if (index < count) {
            mLrcOneTv.setText(mLrcMap.get(mLrcTimeList.get(index)).text);
        } else {
            mLrcOneTv.setText(null);
        }

        // The second view previews the next line and is blank for the last line.
        if (index + 1 < count) {
            mLrcTwoTv.setText(mLrcMap.get(mLrcTimeList.get(index + 1)).text);
        } else {
            mLrcTwoTv.setText(null);
        }
    }

    //本地音乐歌词搜索
    private void searchPhoneMusicLrc(final Song currentSong) {
        // Captured so that a late response is used only while the same song is still current and
        // the service is alive.
        final String music_id = currentSong.getMusic_id();
        String title = currentSong.getMusic_name();
        mApp.addRequest(RequestManager.searchLrc(title, currentSong.getSinger(), new OnHttpResultHandler<ArrayList<Lyric>>() {
            @Override
            public void onSuccess(ArrayList<Lyric> result) {
                if (mMusicController != null && music_id.equals(mMusicController.getCurrentSongID())) {
                    if (result != null && result.size() > 0) {
                        // Only the first search result is used; its cover path is also cached for
                        // the song in the background.
                        Lyric lrc = result.get(0);
                        LrcLoader.loadPhoneMusicLrc(currentSong, lrc.getLrc(), mLrcOneTv, loaderListener);

                        //缓存歌曲封面
                        new SaveLocalMusicCoverTask(currentSong.getMusic_id(), lrc.getCover_path()).execute();
                    } else {
                        onLoadLrcEmpty();
                    }
                }
            }
            @Override
            public void onError(int code, String msg) {
                if (mMusicController != null && music_id.equals(mMusicController.getCurrentSongID())) {
                    onLoadLrcFail();
                }
            }
            @Override
            public void onFinish() {
            }
        }).setTag(FloatService.class.getSimpleName()));
    }

    /**
     * Loader callbacks are posted to the main thread, so loadLrcFile and the load counter are only
     * touched there.
     */
    private LrcLoader.LoaderListener loaderListener = new LrcLoader.LoaderListener() {
        @Override
        public void onLoadSuccess(final String path, final String transPath) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadLrcFile(path, transPath);
                }
            });
        }
        @Override
        public void onLoadFail(String error) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLoadLrcFail();
                }
            });
        }
    };

    private void initLrcColor(int color) {
        // The colour is applied to the first line and the radio label, not the second line. One
        // button is marked selected for codes 0 to 4; any other code selects none and falls back
        // to pink text.
        mLrcOneTv.setTextColor(getLrcColor(color));
        mLrcRadioTv.setTextColor(getLrcColor(color));
        mBlueImageBtn.setSelected(color == COLOR_BLUE);
        mDBlueImageBtn.setSelected(color == COLOR_DBLUE);
        mPinkImageBtn.setSelected(color == COLOR_PINK);
        mGreenImageBtn.setSelected(color == COLOR_GREEN);
        mOrangeImageBtn.setSelected(color == COLOR_ORANGE);
    }

    private int getLrcColor(int color) {
        int lrcColor;
        switch (color) {
            case COLOR_BLUE:
                lrcColor = getResources().getColor(R.color.theme_blue);
                break;
            case COLOR_GREEN:
                lrcColor = getResources().getColor(R.color.theme_green);
                break;
            case COLOR_ORANGE:
                lrcColor = getResources().getColor(R.color.theme_orange);
                break;
            case COLOR_DBLUE:
                lrcColor = getResources().getColor(R.color.theme_deep_blue);
                break;
            case COLOR_PINK:
            default:
                lrcColor = getResources().getColor(R.color.theme_pink);
                break;
        }
        return lrcColor;
    }

    private void updateLrcColor(View view) {
        int color;
        // Maps the pressed button to a colour code, saves it, then reapplies it to the views and
        // button states.
        switch (view.getId()) {
            case R.id.btn_color_pink:
            default:
                color = COLOR_PINK;
                break;
            case R.id.btn_color_blue:
                color = COLOR_BLUE;
                break;
            case R.id.btn_color_dblue:
                color = COLOR_DBLUE;
                break;
            case R.id.btn_color_green:
                color = COLOR_GREEN;
                break;
            case R.id.btn_color_orange:
                color = COLOR_ORANGE;
                break;
        }
        SettingUtil.setLrcColor(mApp, color);
        initLrcColor(color);
    }

    private void setViewClickable(boolean clickable) {
        // The launch, close and colour buttons, and the tap on the window itself, are not
        // affected.
        mPrevBtn.setClickable(clickable);
        mNextBtn.setClickable(clickable);
        mPlayBtn.setClickable(clickable);
        mSettingBtn.setClickable(clickable);
    }
}
