/*
 * Shows the song held by the app's shared MusicController and keeps the screen in step with it.
 * While resumed it listens to the player's local broadcasts and routes each one to a handler for
 * state, time, buffer, seek completion, song or song detail; onResume calls the same handlers
 * directly so a screen that was paused catches up. User actions go back to the controller: the
 * play controls, the ring's seek, the random-type button, and pulls and taps on the cover. Pages
 * opened over the player go on the fragment back stack, and the player is hidden while any page is
 * there.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.lrc.LrcLoader;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongDetail;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.PopupWindowUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.views.DoubleHoloCircleProgressBar;
import com.dalsanix.cherrymusic.views.LrcView;
import com.dalsanix.cherrymusic.views.PlayActionView;
import com.dalsanix.cherrymusic.views.RotateCoverView;

import java.io.File;

/**
 * Playing screen of the current song: rotating cover inside a buffer/progress ring that seeks,
 * lyrics in place of the cover, play/pause/previous/next, the random type, and the lyric share
 * (LrcFragment) and extras (PlayingExtraFragment) pages on top.
 */
public class NowPlayingActivity extends BaseActivity implements View.OnClickListener,
        PlayActionView.OnPlayActionListener, RotateCoverView.PullListener,
        DoubleHoloCircleProgressBar.onWheelChangeListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Posts the delayed tip; onDestroy drops whatever is still pending.
     */
    private final Handler handler = new Handler();
    private MusicController musicController;
    /**
     * The song the views now show. It is compared by music_id, so repeated song broadcasts do not
     * reload the cover or the lyrics.
     */
    private Song currentSong;

    private View layoutPlayer;
    private TextView textSongName;
    private TextView textSinger;
    private TextView textTime;
    private Button btnRandom;
    private View layoutCover;
    private RotateCoverView coverView;
    private DoubleHoloCircleProgressBar progressBar;
    private PlayActionView playActionView;
    private LrcView lrcView;

    /**
     * Set while the user drags the ring; time updates are ignored until the seek completes.
     */
    private boolean isSeeking = false;

    /**
     * One target for every cover load, so a new load cancels the previous one.
     */
    private final SimpleTarget<Bitmap> coverTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // Called when the bitmap is ready; it replaces the cover drawable.
            coverView.setDrawable(new BitmapDrawable(getResources(), resource));
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // A failed load falls back to the built-in cover, as a song without a cover does.
            coverView.setDrawable(getResources().getDrawable(R.drawable.ic_music_cover));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        // The controller belongs to the app, so this screen reads and drives the same player as
        // the other screens.
        musicController = getApp().getMusicController();

        layoutPlayer = findViewById(R.id.layout_player);
        textSongName = (TextView) findViewById(R.id.text_song_name);
        textSinger = (TextView) findViewById(R.id.text_singer);
        textTime = (TextView) findViewById(R.id.text_time);
        btnRandom = (Button) findViewById(R.id.btn_random);
        layoutCover = findViewById(R.id.layout_cover);
        coverView = (RotateCoverView) findViewById(R.id.cover_view);
        progressBar = (DoubleHoloCircleProgressBar) findViewById(R.id.progress_bar);
        playActionView = (PlayActionView) findViewById(R.id.play_action_view);
        lrcView = (LrcView) findViewById(R.id.lrc_view);

        findViewById(R.id.layout_playing_top_bar).setOnClickListener(this);
        findViewById(R.id.btn_share_lrc).setOnClickListener(this);
        findViewById(R.id.btn_extra).setOnClickListener(this);
        btnRandom.setOnClickListener(this);
        coverView.setPullListener(this);
        progressBar.setOnWheelChangeListener(this);
        playActionView.setOnPlayActionListener(this);
        // A tap on the lyrics brings the cover back; a tap on the cover (onClick()) shows the
        // lyrics.
        lrcView.setClickListener(new LrcView.LrcClickListener() {
            @Override
            public void onClick() {
                showCover(true);
            }
        });
        // The lyric header reports to this activity's onClick, where it arrives as top_tv.
        lrcView.setTopClickListener(this);
        // Removed again in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The label is set here and again after each change of the random type.
        updateRandomType();
        // The tip waits until the window can show a popup.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTip();
            }
        }, 1000);
    }

    @Override
    String classNameString() {
        return "NowPlayingActivity";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits the broadcasts to the time the
        // screen is shown; the calls below read the controller directly for anything missed
        // meanwhile.
        registerMusicReceiver();
        // Must run before onSongDetailUpdate, which returns at once while currentSong is null.
        onSongUpdate();
        // A detail that came while paused is picked up here; the loader skips a song it already
        // loads.
        onSongDetailUpdate();
        onStateChanged(musicController.getState());
        onTimeUpdate(musicController.getPosition(), musicController.getDuration());
        onBufferUpdate(musicController.getBufferPercent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMusicReceiver();
        // Rotation stops while hidden; onResume's onStateChanged resumes it when the player is
        // playing or preparing.
        coverView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending tip so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // Cancels a cover load still in flight so its callbacks do not set a drawable on a
        // destroyed screen.
        Glide.clear(coverTarget);
        lrcView.destroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    /**
     * Closes with a slide-down animation, and opens HomeActivity when it no longer exists, for
     * example after a start from the notification.
     */
    public void back() {
        finish();
        // The exit animation is set right after finish, so it applies to this close.
        overridePendingTransition(0, R.anim.slide_out_down);
        // HomeActivity is looked up by its simple class name.
        if (!getApp().isActivityExist(HomeActivity.class.getSimpleName())) {
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    @Override
    public void onBackPressed() {
        if (!onBackPressed(getSupportFragmentManager())) {
            back();
        }
    }

    /**
     * The player stays hidden while a page is shown over it.
     */
    @Override
    public void onBackStackChanged() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // INVISIBLE rather than GONE keeps the player's space in the layout.
        layoutPlayer.setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_playing_top_bar:
                back();
                break;
            case R.id.btn_random:
                musicController.changeRandomType();
                updateRandomType();
                break;
            case R.id.btn_share_lrc:
                // Without a song there is nothing to share, and the button does nothing.
                if (currentSong != null) {
                    showFragment(LrcFragment.newInstance(currentSong));
                }
                break;
            case R.id.btn_extra:
                showFragment(PlayingExtraFragment.newInstance());
                break;
            case R.id.top_tv:
                // The lyric header: the source the lyrics are credited to.
                onLrcSourceClicked();
                break;
        }
    }

    private void showTip() {
        if (SettingUtil.isShowTipLrc(getApp())) {
            SettingUtil.setShowTipLrc(getApp(), false);
            PopupWindowUtil.showAtCenterWindow(this, R.string.tip_lrc, layoutCover);
        }
    }

    private void updateRandomType() {
        String[] modes = getResources().getStringArray(R.array.play_modes);
        // The random type is used as an index into play_modes, so every type the controller
        // returns needs an entry there.
        btnRandom.setText(modes[musicController.getRandomType()]);
    }

    private void showCover(boolean show) {
        // Cover and lyrics are never shown together; one shows as the other hides.
        layoutCover.setVisibility(show ? View.VISIBLE : View.GONE);
        lrcView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    //region song

    private void onSongUpdate() {
        Song song = musicController.getCurrentSong();
        // The same song keeps its cover and lyrics; a new one loads them again.
        if (song != null && currentSong != null && song.getMusic_id().equals(currentSong.getMusic_id())) {
            return;
        }
        currentSong = song;
        // Cleared so that a drag begun on the old song cannot block time updates for the new one.
        isSeeking = false;
        // -1 blanks the time text and empties the ring; the buffer value -1 is clamped to 0.
        onTimeUpdate(-1, -1);
        onBufferUpdate(-1);
        // Old lyrics are dropped before any load, so they never show under a new song.
        lrcView.clearAdapter();
        if (song == null) {
            textSongName.setText(null);
            textSinger.setText(null);
            coverView.setDrawable(getResources().getDrawable(R.drawable.ic_music_cover));
            return;
        }
        textSongName.setText(song.getMusic_name());
        textSinger.setText(song.getSinger());
        if (!TextUtils.isEmpty(song.getCover())) {
            // The cover path is made a full URL, cached on disk, and delivered to the shared
            // target.
            Glide.with(this).load(HttpURLUtil.getFullURL(song.getCover())).asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(coverTarget);
        } else {
            // Clearing the target stops an earlier cover that is still loading from replacing the
            // default one.
            Glide.clear(coverTarget);
            coverView.setDrawable(getResources().getDrawable(R.drawable.ic_music_cover));
        }
        // Phone songs use a lyric file already in storage; other songs wait for their detail.
        if (song.isPhoneMusic()) {
            File file = new File(StorageUtil.getLrcPath(song.getMusic_name(), song.getSinger()));
            // Without the file no lyrics are loaded and the lyric view stays empty.
            if (file.exists()) {
                LrcLoader.loadPhoneMusicLrc(song, null, lrcView, loaderListener);
            }
        }
    }

    private void onSongDetailUpdate() {
        SongDetail detail = musicController.getCurrentSongDetail();
        // Phone songs were handled in onSongUpdate; without a detail there is nothing to load yet.
        if (currentSong == null || currentSong.isPhoneMusic() || detail == null) {
            return;
        }
        // The credit text is set before the load, so the header is ready when the lyrics arrive.
        lrcView.setCrFromText(detail.getCrFrom());
        LrcLoader.loadLrc(currentSong, detail, lrcView, loaderListener);
    }

    private void onLrcSourceClicked() {
        SongDetail detail = musicController.getCurrentSongDetail();
        if (detail != null && !TextUtils.isEmpty(detail.getCrJump())) {
            try {
                // The crJump text is opened as a URI; when no app can open it, the exception is
                // caught and nothing happens.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(detail.getCrJump())));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A successful load hands the lyric file and the translation file to the view; a failure
     * leaves the view empty.
     */
    private final LrcLoader.LoaderListener loaderListener = new LrcLoader.LoaderListener() {
        @Override
        public void onLoadSuccess(String lrcPath, String transPath) {
            lrcView.loadFile(lrcPath, transPath);
        }

        @Override
        public void onLoadFail(String message) {
        }
    };

    /**
     * State codes: 1 stopped, 2 preparing, 3 playing, 4 paused.
     */
    private void onStateChanged(int state) {
        if (state == 2 || state == 3) {
            playActionView.setStatus(PlayActionView.ON_PLAY_STATUS);
            // Repeated states 2 or 3 do not call resume again while the rotation is running.
            if (coverView.isStarted()) {
                return;
            }
            coverView.resume();
        } else {
            playActionView.setStatus(PlayActionView.ON_PAUSE_STATUS);
            // Any other code, such as -1 from a broadcast without the extra, takes the pause
            // branch, and only 1 stops the rotation.
            if (state == 1) {
                coverView.stop();
            } else {
                coverView.pause();
            }
        }
    }

    /**
     * Times are in milliseconds; -1 means not known yet.
     */
    private void onTimeUpdate(int position, int duration) {
        // While the finger is on the ring, player times would pull the ring away from it.
        if (isSeeking) {
            return;
        }
        if (position >= 0 && duration > 0) {
            // Position 75000 and duration 200000 give progress 0.375, the text "01:15 / 03:20" and
            // lyric time 75.
            progressBar.setProgressPercent((float) position / duration);
            textTime.setText(getTimeText(position) + " / " + getTimeText(duration));
            // lyric times are whole seconds (LoadLrcFileTask)
            lrcView.updateCurrentTime(position / 1000);
        } else {
            progressBar.setProgressPercent(0);
            textTime.setText(null);
        }
        // The ring can be dragged only once a duration is known, so seeking needs duration > 0.
        progressBar.setEnable(duration > 0);
    }

    private void onBufferUpdate(int percent) {
        // Percent 50 gives 0.5; -1 is clamped to 0, so an unknown buffer shows as empty.
        progressBar.setLoadPercent(Math.max(percent, 0) / 100f);
    }

    private String getTimeText(int millis) {
        int seconds = millis / 1000;
        // Minutes are not capped at 59: 200000 ms gives "03:20", 3725000 ms gives "62:05".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    //endregion

    //region player controls

    @Override
    public void onPlayAction() {
        HomeActivity.playOrResume(musicController);
    }

    @Override
    public void onPauseAction() {
        musicController.pause();
    }

    @Override
    public void onPrevAction() {
        musicController.playPrev();
    }

    @Override
    public void onNextAction() {
        musicController.playNext();
    }

    @Override
    public void onTouchDownAction() {
    }

    @Override
    public void onTouchUpAction() {
    }

    @Override
    public void onProgressChanged(float progress) {
        int duration = musicController.getDuration();
        // Only the label follows the finger; the player is not sought until the touch ends.
        if (duration > 0) {
            // With duration 200000 and progress 0.25 the position is 50000, shown as "00:50 /
            // 03:20".
            int position = (int) (duration * progress);
            textTime.setText(getTimeText(position) + " / " + getTimeText(duration));
        }
    }

    @Override
    public void onStartTrackingTouch(float angle, float progress) {
        // From here until SEEK_COMPLETION, or a new song, the player's time updates are ignored.
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(float angle, float progress) {
        // The seek is sent only on release; isSeeking stays set until the player broadcasts
        // SEEK_COMPLETION.
        musicController.seekToPercent(progress);
    }

    /**
     * Pulling the cover down closes the screen, pulling it up shows the extras, and a tap shows
     * the lyrics.
     */
    @Override
    public void onPullUp() {
        showFragment(PlayingExtraFragment.newInstance());
    }

    @Override
    public void onPullDown() {
        back();
    }

    @Override
    public void onClick() {
        // A tap on the cover swaps it for the lyrics.
        showCover(false);
    }

    //endregion

    //region receiver

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.TIME_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.BUFFER_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.SEEK_COMPLETION");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG_DETAIL");
        // Local broadcasts stay inside the app's own process.
        LocalBroadcastManager.getInstance(this).registerReceiver(musicReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(musicReceiver);
    }

    private final BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.dalsanix.cherrymusic.action.STATE_UPDATE":
                    // Missing extras arrive as -1, which each handler treats as unknown.
                    onStateChanged(intent.getIntExtra("state", -1));
                    break;
                case "com.dalsanix.cherrymusic.action.TIME_UPDATE":
                    onTimeUpdate(intent.getIntExtra("position", -1), intent.getIntExtra("duration", -1));
                    break;
                case "com.dalsanix.cherrymusic.action.BUFFER_UPDATE":
                    onBufferUpdate(intent.getIntExtra("percent", -1));
                    break;
                case "com.dalsanix.cherrymusic.action.SEEK_COMPLETION":
                    // The seek has finished, so time updates move the ring again.
                    isSeeking = false;
                    break;
                case "com.dalsanix.cherrymusic.action.UPDATE_SONG":
                    onSongUpdate();
                    break;
                case "com.dalsanix.cherrymusic.action.UPDATE_SONG_DETAIL":
                    onSongDetailUpdate();
                    break;
            }
        }
    };

    //endregion
}
