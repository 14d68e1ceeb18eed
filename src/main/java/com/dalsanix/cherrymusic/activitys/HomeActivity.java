package com.dalsanix.cherrymusic.activitys;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.Version;
import com.dalsanix.cherrymusic.notification.CherryMusicNotification;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.views.MusicControlView;
import com.dalsanix.cherrymusic.views.PlayingRoundView;

import java.util.ArrayList;

/**
 * Main screen: a tab bar over the discover, my-likes, favourites, history, my-crossovers,
 * settings, downloads and phone-songs pages, with a mini player for the current song. It also checks for a new app version
 * and does the logout and theme restart that SettingFragment asks for.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener,
        MusicControlView.OnMusicControlListener {

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Page constants are indexes into both TAB_IDS and pages, so they must keep the same order as
     * TAB_IDS.
     */
    private static final int PAGE_DISCOVER = 0;
    private static final int PAGE_MY_LIKE = 1;
    private static final int PAGE_COLLECT = 2;
    private static final int PAGE_HISTORY = 3;
    private static final int PAGE_MY_CROSSOVER = 4;
    private static final int PAGE_SETTING = 5;
    private static final int PAGE_DOWNLOAD = 6;
    private static final int PAGE_PHONE = 7;
    /**
     * Tab views, in page order.
     */
    private static final int[] TAB_IDS = {R.id.tab_discover, R.id.tab_my_like, R.id.tab_collect,
            R.id.tab_history, R.id.tab_my_crossover, R.id.tab_setting, R.id.tab_download, R.id.tab_phone};

    /**
     * Compared only in onActivityResult, to recognise the update dialog's answer.
     */
    private static final int REQUEST_UPDATE = 1;
    /**
     * Posting again with the same id replaces the earlier update notification instead of adding a
     * second one.
     */
    private static final int NOTIFICATION_UPDATE = 1;

    /**
     * Pages are created when first shown and then only hidden and shown again.
     */
    private final BaseFragment[] pages = new BaseFragment[TAB_IDS.length];
    /**
     * -1 means no page is shown yet, so the first showPage has nothing to hide.
     */
    private int currentPage = -1;

    private MusicController musicController;
    private MusicControlView musicControlView;
    private PlayingRoundView playingRoundView;
    private TextView textSongName;

    /**
     * Set only by onNewVersion, so the decline branch in onActivityResult has a version to build
     * the notification from.
     */
    private Version newVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        musicController = getApp().getMusicController();

        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        // BaseActivity saves no fragment state, so the pages are built again on every creation,
        // the recreation after a theme change included.
        showPage(PAGE_DISCOVER);

        textSongName = (TextView) findViewById(R.id.text_song_name);
        playingRoundView = (PlayingRoundView) findViewById(R.id.playing_round_view);
        musicControlView = (MusicControlView) findViewById(R.id.music_control_view);
        musicControlView.setMusicControlListener(this);
        findViewById(R.id.layout_song).setOnClickListener(this);

        // A recreation passes a bundle; the intent's extras and the version check belong to the
        // first creation only.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
            checkVersion();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest intent, not the one that created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * "show_playing" opens the playing screen; "jump_page" goes to the discover page and hands the
     * code on to DiscoverFragment.jumpPage.
     */
    private void handleIntent(Intent intent) {
        // Both extras can arrive in one intent, and both are acted on.
        if (intent.getBooleanExtra("show_playing", false)) {
            startActivity(new Intent(this, NowPlayingActivity.class));
        }
        // -1 marks the extra as absent. Any value of 0 or more is passed on unchecked.
        int page = intent.getIntExtra("jump_page", -1);
        if (page >= 0) {
            showPage(PAGE_DISCOVER);
            // ParentFragment must be attached before it can pop its own back stack.
            getSupportFragmentManager().executePendingTransactions();
            ((ParentFragment) pages[PAGE_DISCOVER]).jumpPage(page);
        }
    }

    @Override
    String classNameString() {
        return "HomeActivity";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is resumed. The calls after it pull
        // the current state from the controller to cover broadcasts sent while paused.
        registerMusicReceiver();
        updateSong();
        updateState(musicController.getState());
        updateTime(musicController.getPosition(), musicController.getDuration());
        updateBuffer(musicController.getBufferPercent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterMusicReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged TAG, the version check and the logout request included.
        cancelRequest(TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_song:
                showPlaying();
                break;
            default:
                // There is no break, but the tab ids are distinct, so at most one page is chosen.
                for (int i = 0; i < TAB_IDS.length; i++) {
                    if (TAB_IDS[i] == v.getId()) {
                        showPage(i);
                    }
                }
                break;
        }
    }

    //region pages

    private void showPage(int index) {
        // Tapping the tab already shown does nothing, and its transaction is skipped.
        if (index == currentPage) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentPage >= 0) {
            ft.hide(pages[currentPage]);
        }
        if (pages[index] == null) {
            pages[index] = newPage(index);
            ft.add(R.id.container, pages[index]);
        } else {
            ft.show(pages[index]);
        }
        // The commit is allowed after the state has been saved, as can happen from onNewIntent. It
        // runs asynchronously, which is why handleIntent calls executePendingTransactions before
        // touching the page.
        ft.commitAllowingStateLoss();
        currentPage = index;

        // Colours are read from the current theme on every switch, so after restartActivity the
        // tabs follow the new theme.
        int colorSelected = DrawableUtil.getColor(this, R.attr.color_r);
        int colorNormal = DrawableUtil.getColor(this, R.attr.color_b);
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = (TextView) findViewById(TAB_IDS[i]);
            tab.setSelected(i == currentPage);
            tab.setTextColor(i == currentPage ? colorSelected : colorNormal);
        }
    }

    private BaseFragment newPage(int index) {
        switch (index) {
            case PAGE_MY_LIKE:
                return SongFragment.newInstance(SongFragment.TYPE_MY_LIKE);
            case PAGE_DOWNLOAD:
                return SongFragment.newInstance(SongFragment.TYPE_DOWNLOAD);
            case PAGE_PHONE:
                return SongFragment.newInstance(SongFragment.TYPE_PHONE);
            case PAGE_COLLECT:
                return MyFav2Fragment.newInstance();
            case PAGE_HISTORY:
                return HistoryFragment.newInstance();
            case PAGE_MY_CROSSOVER:
                return CrossoverParentFragment.newInstance();
            case PAGE_SETTING:
                return SettingFragment.newInstance();
            // PAGE_DISCOVER, and any unknown index, gets a ParentFragment. handleIntent casts
            // pages[PAGE_DISCOVER] to ParentFragment, so this mapping must stay.
            default:
                return ParentFragment.newInstance();
        }
    }

    //endregion

    //region SettingFragment

    /**
     * Asks the server to end the session, clears the local user data and tells the pages that
     * show the login state. The request is built first, so it still carries the token.
     */
    public void logout() {
        // With a null handler the server's answer is ignored. Local logout goes ahead whatever the
        // request does.
        addRequest(RequestManager.logout(null), TAG);
        getApp().onLogout();
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dalsanix.cherrymusic.ACTION_LOGOUT"));
    }

    /**
     * Builds the screen again so BaseActivity applies the theme just stored.
     */
    public void restartActivity() {
        recreate();
    }

    //endregion

    //region update

    private void checkVersion() {
        addRequest(RequestManager.checkVersion(new OnHttpResultHandler<Version>() {
            @Override
            public void onSuccess(Version result) {
                // Only a positive update value offers the dialog. A finishing activity does not
                // start it.
                if (!isFinishing() && result != null && result.getUpdate() > 0) {
                    onNewVersion(result);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
            }

            @Override
            public void onFinish() {
            }
        }), TAG);
    }

    private void onNewVersion(Version version) {
        newVersion = version;
        startActivityForResult(new Intent(this, UpdateDialogActivity.class).putExtra("version", version),
                REQUEST_UPDATE);
    }

    /**
     * A declined update stays offered as a notification, which opens the same dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancel, including the back button, posts the notification. Any other result posts
        // nothing.
        if (requestCode == REQUEST_UPDATE && resultCode == RESULT_CANCELED && newVersion != null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_UPDATE, CherryMusicNotification.updateNotification(this, newVersion));
        }
    }

    //endregion

    //region mini player

    /**
     * A playing radio opens its own screen, as its notification does; songs open the playing
     * screen.
     */
    private void showPlaying() {
        RadioItem radio = musicController.getRadioItem();
        // A radio that reports playing but has no item falls back to the playing screen.
        if (musicController.isPlayingRadio() && radio != null) {
            startActivity(new Intent(this, RadioMusicActivity.class).putExtra("radio", radio));
        } else {
            startActivity(new Intent(this, NowPlayingActivity.class));
        }
    }

    private void updateSong() {
        Song song = musicController.getCurrentSong();
        if (song != null) {
            textSongName.setText(song.getMusic_name());
        } else {
            textSongName.setText(R.string.app_name);
        }
    }

    /**
     * State codes as MusicService sends them: 2 preparing and 3 playing show the pause button.
     */
    private void updateState(int state) {
        // Every other code, including -1 from a broadcast without "state", shows the play button.
        if (state == 2 || state == 3) {
            musicControlView.musicPlay();
        } else {
            musicControlView.musicPause();
        }
    }

    /**
     * Times are in milliseconds; -1 means unknown and shows an empty ring.
     */
    private void updateTime(int position, int duration) {
        int percent = 0;
        if (position > 0 && duration > 0) {
            // The 100L keeps the product in long. In int, position * 100 overflows after about
            // 21,474,836 ms. Example: position 90000, duration 180000 gives 9000000 / 180000 = 50.
            percent = (int) (position * 100L / duration);
        }
        playingRoundView.setProgressPlay(percent);
    }

    private void updateBuffer(int percent) {
        // -1, meaning unknown, is clamped to an empty load ring.
        playingRoundView.setProgressLoad(Math.max(percent, 0));
    }

    @Override
    public void onPlayAction() {
        playOrResume(musicController);
    }

    /**
     * State 1 means nothing is loaded, so the list starts again at its current index, as the
     * desktop lyrics window does; otherwise playback resumes.
     */
    static void playOrResume(MusicController musicController) {
        if (musicController.getState() == 1) {
            // playList gets a separate copy of the controller's current play list.
            ArrayList<Song> list = new ArrayList<>(musicController.getPlayList());
            musicController.playList(list, musicController.getPlayIndex(),
                    musicController.getType(), musicController.getTypeId());
        } else {
            musicController.play();
        }
    }

    @Override
    public void onPauseAction() {
        musicController.pause();
    }

    @Override
    public void onPreviousAction() {
        musicController.playPrev();
    }

    @Override
    public void onNextAction() {
        musicController.playNext();
    }

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        filter.addAction("com.dalsanix.cherrymusic.action.TIME_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.BUFFER_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.ACTION_COMMEND_MUSIC");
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
                    updateState(intent.getIntExtra("state", -1));
                    break;
                case "com.dalsanix.cherrymusic.action.UPDATE_SONG":
                    updateSong();
                    // A new song clears both rings until the next time and buffer broadcasts
                    // arrive.
                    updateTime(-1, -1);
                    updateBuffer(-1);
                    break;
                case "com.dalsanix.cherrymusic.action.TIME_UPDATE":
                    updateTime(intent.getIntExtra("position", -1), intent.getIntExtra("duration", -1));
                    break;
                case "com.dalsanix.cherrymusic.action.BUFFER_UPDATE":
                    updateBuffer(intent.getIntExtra("percent", -1));
                    break;
                case "com.dalsanix.cherrymusic.ACTION_COMMEND_MUSIC":
                    // State 2: the recommended list is now the play list, ready to start.
                    if (intent.getIntExtra("state", 0) == 2) {
                        updateSong();
                    }
                    break;
            }
        }
    };

    //endregion
}
