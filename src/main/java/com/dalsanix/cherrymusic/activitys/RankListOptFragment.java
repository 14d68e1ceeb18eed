/*
 * Shows a ranking page with a grid of singers and a list of songs, both filled from one HTTP
 * request, and lets the user open singer details, open the full ranking pages, or play and manage
 * songs. The view is built once in onCreateView and reused, while the adapters and the first load
 * are created only in onSelected, so onSelected must run after the view exists. Pulling to refresh
 * repeats the same request, and its handler refills the two shared lists behind the adapters and
 * stops the spinner. Two local broadcast receivers are registered with the view and unregistered
 * in onDestroy: one redraws the song list on player updates, the other shows or hides per-song
 * indicators on download events.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.RankArtistGridAdapter;
import com.dalsanix.cherrymusic.activitys.adapters.SongAdapter;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.RankMain;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;
import com.dalsanix.cherrymusic.views.NoScrollGridView;
import com.dalsanix.cherrymusic.views.NoScrollListView;

import java.util.ArrayList;

/**
 * Serves as the click listener for the two section titles and as the item listener for the song
 * list, while the singer grid uses its own anonymous listener.
 */
public class RankListOptFragment extends BasePageFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Also tags the network request, so that cancelRequest(TAG) in onDestroy can find and drop it.
     */
    private static final String TAG = RankListOptFragment.class.getSimpleName();

    /**
     * Both adapters stay null until the first onSelected call, and the null checks below rely on
     * that to tell whether the page has been set up.
     */
    private RankArtistGridAdapter mArtistGridAdapter;
    private SongAdapter mSongAdapter;

    private MultiSwipeRefreshLayout mSwipeRefresh;

    private NoScrollGridView mArtistGridView;
    private NoScrollListView mSongListView;

    private View mRootView;
    private MusicController mMusicController;
    /**
     * Set only when the host is a DiscoverFragment; otherwise every navigation click in this class
     * does nothing.
     */
    private DiscoverFragment mParentFragment;
    private MediaPlayer mPlayer;

    /**
     * These lists are created once and handed by reference to the adapters, so refilling them in
     * place updates the adapters without rebuilding them.
     */
    private ArrayList<Singer> mRankArtistData;
    private ArrayList<Song> mRankSongData;

    public static RankListOptFragment newInstance() {
        return new RankListOptFragment();
    }

    @Override
    String classNameString() {
        return "RankListOptFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes from the application object; onDestroy clears it, and the music receiver's null
        // check relies on that.
        mMusicController = getApp().getMusicController();
        if (getParentFragment() instanceof DiscoverFragment) {
            mParentFragment = (DiscoverFragment) getParentFragment();
        }
        mRankArtistData = new ArrayList<Singer>();
        mRankSongData = new ArrayList<Song>();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached for the fragment's lifetime, so listeners and receivers are
        // set up only on the first call, matching the single unregistration in onDestroy.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_rank_list_opt, container, false);
            mSwipeRefresh = (MultiSwipeRefreshLayout) mRootView.findViewById(R.id.swiperefresh);
            mArtistGridView = (NoScrollGridView) mRootView.findViewById(R.id.artist_list);
            mSongListView = (NoScrollListView) mRootView.findViewById(R.id.song_list);
            mRootView.findViewById(R.id.artist_title).setOnClickListener(this);
            mRootView.findViewById(R.id.song_title).setOnClickListener(this);


            // Indexes 0 to 3 are read, so the returned scheme must hold at least four colors.
            int[] colors = DrawableUtil.getColorScheme(getActivity());
            mSwipeRefresh.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);
            mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    startLoadRankListTask();
                }

            });
            mSwipeRefresh.setSwipeableChildren(R.id.scroll_view);

            mArtistGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentView, View view,
                                        int position, long id) {
                    // Before onSelected there is no adapter and the grid is empty, so a click is
                    // ignored; the position indexes the same singer list the adapter shows.
                    if (null != mArtistGridAdapter) {
                        Singer singer = (Singer) mArtistGridAdapter.getItem(position);
                        if (null != mParentFragment) {
                            mParentFragment.addChildFragment(SingerDetailFragment.newInstance(singer.getSinger_id()));
                        }
                    }
                }
            });
            mSongListView.setOnItemClickListener(this);
            // 注册监听
            registerMusicReceiver();
            registerDownloadReceiver();
        }

        // Remove mRootView from its parent (if any)
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * 注册广播
     */
    private void registerMusicReceiver() {
        // Player broadcasts arrive through LocalBroadcastManager, so only broadcasts sent inside
        // this app reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(broadcastReceiver);
    }

    /**
     * 注册广播
     */
    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                downloadBroadcastReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(downloadBroadcastReceiver);
    }

    /**
     * 网络请求
     */
    private void startLoadRankListTask() {
        // Shows the spinner even when the load starts from onSelected rather than from a swipe;
        // the handler's onFinish hides it again.
        mSwipeRefresh.setRefreshing(true);
        addRequest(RequestManager.getRankMain(rankListHandler), TAG);
    }

    private void onRequestError(int errorCode, String errorMsg) {
        onHttpError(errorCode, errorMsg);
    }

    /**
     * Clearing first means a null result empties both sections instead of keeping old rows; for
     * example, a result with 6 singers and 10 songs replaces everything shown with exactly those
     * 16 items.
     */
    private void onRefreshComplete(RankMain rankMain) {
        mRankArtistData.clear();
        mRankSongData.clear();
        if (rankMain != null) {
            mRankArtistData.addAll(rankMain.getSingers());
            mRankSongData.addAll(rankMain.getSongs());
        }
        mArtistGridAdapter.notifyDataSetChanged();
        mSongAdapter.notifyDataSetChanged();
    }

    /**
     * Asks before replacing radio playback whenever radio is the source, even if it is paused,
     * whereas onItemClick asks only when radio is actually playing.
     */
    private void confirmToPlay(final ArrayList<Song> songList, final int position) {
        if (mMusicController.isPlayingRadio()) {
            // 如果在播放电台歌曲，提示用户是否切换
            DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {
                @Override
                public void onOK() {
                    mMusicController.playRankList(songList, position);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            mMusicController.playRankList(songList, position);
        }
    }

    private void showMenuDlg(final Song song) {
        if (null != song) {
            // The menu label reflects the liked state at the moment the menu opens, so it reads
            // unlike for a song that is already liked.
            String likeString = DB.get().isMyLikedSong(song.getMusic_id()) ? getString(R.string.menu_unlike) :
                    getString(R.string.menu_like);
            String[] items = {likeString, getString(R.string.add_to_playlist)};
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(song.getMusic_name())
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into items: 0 is the like or unlike entry and 1
                            // is add to playlist.
                            switch (which) {
                                case 0:
                                    // like
                                    boolean isLiked = DB.get().isMyLikedSong(song
                                            .getMusic_id()) ? false : true;
                                    SongUtil.onLike(getActivity(), song, isLiked);
                                    break;
                                case 1:
                                    // Adding to the playlist is refused while radio is the source,
                                    // and a toast explains why.
                                    if (mMusicController.isPlayingRadio()) {
                                        Toast.makeText(getActivity(),
                                                R.string.add_to_playlist_while_playing_radio,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        mMusicController.addSongToPlayList(song);
                                        Toast.makeText(getActivity(), R.string.add_to_playlist_success,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    public void onSelected() {
        // Only the first selection builds the adapters and starts a load; later selections keep
        // the data already shown until the user refreshes.
        if (mArtistGridAdapter == null) {
            mArtistGridAdapter = new RankArtistGridAdapter(getActivity(), mRankArtistData);
            mSongAdapter = SongAdapter.newInstance(mRankSongData, getActivity());

            mArtistGridView.setAdapter(mArtistGridAdapter);
            mSongListView.setAdapter(mSongAdapter);
            startLoadRankListTask();
        }
    }

    @Override
    public void onUnSelected() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registrations made on first inflation in onCreateView.
        unregisterMusicReceiver();
        unregisterDownloadReceiver();
        // Drops a pending ranking request; the handler also checks isFragmentDetach in case a
        // response is already on its way.
        cancelRequest(TAG);

        // With the adapters cleared, the item click handler and both receivers see null and do
        // nothing.
        if (null != mSongAdapter) {
            mSongAdapter = null;
        }
        if (null != mArtistGridAdapter) {
            mArtistGridAdapter = null;
        }

        // A null controller makes the music receiver return at once.
        mMusicController = null;
        mParentFragment = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.artist_title:
                showRankArtistFragment();
                break;
            case R.id.song_title:
                showRankSongFragment();
                break;
        }
    }

    private void showRankArtistFragment() {
        if (null != mParentFragment) {
            // Opens the full singer ranking inside the parent fragment; without a DiscoverFragment
            // host nothing happens.
            mParentFragment.addChildFragment(RankArtistListFragment.newInstance(), true);
        }
    }

    private void showRankSongFragment() {
        if (null != mParentFragment) {
            // Opens the full song ranking the same way as the singer ranking above.
            mParentFragment.addChildFragment(RankSongListFragment.newInstance(), true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (null != mSongAdapter) {
            // The confirm dialog appears only when radio is the source and is playing; if radio is
            // paused, the ranking list replaces it directly.
            if (mMusicController.isPlayingRadio() && mMusicController.isStatePlaying()) {
                // 如果在播放电台歌曲而且处于播放状态，提示用户是否切换
                DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {
                    @Override
                    public void onOK() {
                        // Passes the adapter's current list and the tapped row, so playback starts
                        // at that row; tapping the third row passes position 2.
                        mMusicController.playRankList(mSongAdapter.getSongArrayList(), position);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                mMusicController.playRankList(mSongAdapter.getSongArrayList(), position);
            }
        }
    }

    /**
     * 监听播放情况，刷新歌曲列表
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the redraw after onDestroy has cleared the controller, and while radio is
            // playing.
            if (null == mMusicController
                    || (mMusicController.isPlayingRadio() && mMusicController.isStatePlaying())) {
                // 电台歌曲播放中，此种情况去掉
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                // A missing state defaults to -1 and matches no case; only states 2 and 3 redraw
                // the list.
                int playerState = intent.getIntExtra("state", -1);
                switch (playerState) {
                    case 2:
                    case 3:
                        if (null != mSongAdapter) {
                            mSongAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            } else if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG")) {
                // A song change redraws every visible row so that they reflect the new current
                // song.
                if (null != mSongAdapter) {
                    mSongAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Requires the adapter, so events that arrive before the first onSelected or after
            // onDestroy are ignored.
            if (action.equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD") && null != mSongAdapter) {
                String file_id = intent.getStringExtra("file_id");
                int status = intent.getIntExtra("status", -1);
                int percent = intent.getIntExtra("percent", -1);
                // The lookup searches only the rows currently in the list's view tree, so an event
                // for a song whose row is off screen finds nothing and changes nothing.
                View v = mSongListView.findViewWithTag(file_id);
                if (null != v && v instanceof ImageView) {
                    // Status 0 shows the indicator; any other status, including the -1 default for
                    // a missing extra, hides it.
                    if (status != 0) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Each callback checks isFragmentDetach, so a response that arrives after the fragment has
     * left its activity does not touch views or adapters.
     */
    private OnHttpResultHandler<RankMain> rankListHandler = new OnHttpResultHandler<RankMain>() {
        @Override
        public void onSuccess(RankMain result) {
            if (!isFragmentDetach()) {
                onRefreshComplete(result);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (!isFragmentDetach()) {
                onRequestError(errorCode, errorMsg);
            }
        }

        @Override
        public void onFinish() {
            if (!isFragmentDetach()) {
                // Stops the spinner that startLoadRankListTask turned on.
                mSwipeRefresh.setRefreshing(false);
            }
        }
    };
}
