/*
 * Shows one singer's songs in a paged list that loads from the network, and lets the user play,
 * download, like or queue them. onCreate reads the singer and the shared music controller.
 * onCreateView builds the view tree once and registers two local broadcast receivers.
 * onViewCreated creates the list and adapter and requests the first page at offset 0; onLoadMore
 * requests later pages at the running offset, and onRefreshComplete appends each page. A scroll
 * listener tells the parent fragment whether the list sits at its top, and onDestroy unregisters
 * the receivers, cancels pending requests and drops the controller.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.SongAdapter;
import com.dalsanix.cherrymusic.activitys.listener.OnViewScrollListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.ArtistInfo;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.ImageDisplayOptionUtil;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.views.LoadMoreListView;

import java.util.ArrayList;

public class SingerSongFragment extends BasePageFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SingerDetailFragment.Listener, LoadMoreListView.ILoadMoreListView {
    /**
     * Used as the request tag for every load, so the single cancelRequest call in onDestroy stops
     * all of this fragment's pending requests.
     */
    private static final String TAG = SingerSongFragment.class.getSimpleName();
    private Button btnEmptyView;
    private SongAdapter mAdapter;
    private LoadMoreListView mListView;
    private MusicController musicController;
    /**
     * Count of songs received so far across all pages, sent as the paging offset of the next
     * request; after two pages of 20 the next request asks from 40.
     */
    private int offset = 0;
    private View rootView;
    private OnViewScrollListener scrollListener;
    private Singer singer;
    /**
     * Backing list shared with the adapter; it stays null until the first onViewCreated, so its
     * null check marks whether the adapter and first load have been set up.
     */
    private ArrayList<Song> songList;
    private TextView textSongCount;
    /**
     * Does nothing while the controller is null (after onDestroy) or radio is playing; otherwise
     * it redraws all rows so the rows follow the player, on a state update only for state values 3
     * or 2.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SingerSongFragment.this.musicController != null && !SingerSongFragment.this.musicController.isPlayingRadio()) {
                String action = intent.getAction();
                if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                    int state = intent.getIntExtra("state", -1);
                    if ((state == 3 || state == 2) && SingerSongFragment.this.mAdapter != null) {
                        SingerSongFragment.this.mAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG") && SingerSongFragment.this.mAdapter != null) {
                    SingerSongFragment.this.mAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Last at-top value sent to the parent; it starts true, so no callback fires until the list
     * first scrolls away from the top.
     */
    private boolean atTop = true;
    /**
     * Finds the row's download indicator by the file_id tag and shows it only while status is 0;
     * any other status, including a missing one read as -1, hides it, and rows not on screen are
     * skipped.
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD") && SingerSongFragment.this.mAdapter != null) {
                String music_id = intent.getStringExtra("file_id");
                int state = intent.getIntExtra("status", -1);
                intent.getIntExtra("percent", -1);
                // The download indicator of a row is tagged with its music id
                View indicatorView = SingerSongFragment.this.mListView.findViewWithTag(music_id);
                if (indicatorView != null && (indicatorView instanceof ImageView)) {
                    if (state == 0) {
                        indicatorView.setVisibility(View.VISIBLE);
                    } else {
                        indicatorView.setVisibility(View.GONE);
                    }
                }
            }
        }
    };
    /**
     * Re-checks the at-top state on every scroll callback; it is passed through
     * ImageDisplayOptionUtil.getScrollListener when installed on the list.
     */
    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            SingerSongFragment.this.initAtTop();
        }
    };

    /**
     * The singer is stored under the "singer" key, which onCreate reads back;
     * startLoadSingerSongTask dereferences it, so the fragment needs to be created here with a
     * non-null singer.
     */
    public static SingerSongFragment newInstance(Singer singer) {
        SingerSongFragment fragment = new SingerSongFragment();
        Bundle args = new Bundle();
        args.putParcelable("singer", singer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "SingerSongFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.singer = (Singer) getArguments().getParcelable("singer");
        }
        // Kept until onDestroy, where it is set to null; the receivers check it, but click and
        // menu handlers assume it is still set.
        this.musicController = getApp().getMusicController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cached across view re-creation, so the header, list listeners and both
        // receivers are set up only once per fragment instance.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_singer_song, container, false);
            this.mListView = (LoadMoreListView) this.rootView.findViewById(android.R.id.list);
            this.btnEmptyView = (Button) this.rootView.findViewById(android.R.id.empty);
            View headerView = inflater.inflate(R.layout.layout_selection_count_header, this.mListView, false);
            initHeader(headerView);
            this.mListView.setPullLoadEnable(true);
            this.mListView.setLoadMoreListViewListener(this);
            this.mListView.setOnItemClickListener(this);
            this.mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener(this.onScrollListener));
            registerMusicReceiver();
            registerDownloadReceiver();
        }
        // A view can have only one parent, so the cached root is detached from its old container
        // before it is returned again.
        ViewGroup parent = (ViewGroup) this.rootView.getParent();
        if (parent != null) {
            parent.removeView(this.rootView);
        }
        return this.rootView;
    }

    /**
     * Song count comes from the parent's ArtistInfo when the parent is a SingerDetailFragment that
     * already has it; otherwise the header starts at 0 until updateContent replaces it.
     */
    private void initHeader(View headerView) {
        int count = 0;
        if (getParentFragment() instanceof SingerDetailFragment) {
            ArtistInfo artistInfo = ((SingerDetailFragment) getParentFragment()).getArtistInfo();
            if (artistInfo != null) {
                count = artistInfo.getSongCount();
            }
        }
        headerView.findViewById(R.id.btn_download).setOnClickListener(this);
        headerView.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        this.textSongCount = (TextView) headerView.findViewById(R.id.text);
        if (this.singer != null) {
            this.textSongCount.setText(getString(R.string.song_count, Integer.valueOf(count)));
        }
        // Added here, before onViewCreated sets the adapter, since older ListView versions reject
        // headers added after the adapter.
        this.mListView.addHeaderView(headerView);
    }

    /**
     * Replaces the header count with the given info's song count; it does nothing before the
     * header exists, and artistInfo must not be null.
     */
    @Override
    public void updateContent(ArtistInfo artistInfo) {
        if (this.textSongCount != null) {
            this.textSongCount.setText(getString(R.string.song_count, Integer.valueOf(artistInfo.getSongCount())));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.songList == null) {
            this.songList = new ArrayList<>();
            this.mAdapter = SongAdapter.newInstance(this.songList, getActivity());
            this.mListView.setAdapter(this.mAdapter);
            this.mListView.setEmptyView(this.btnEmptyView);
            // First page starts at offset 0; later pages come from onLoadMore.
            startLoadSingerSongTask(0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting a null parent gives null, and a parent of another type throws, which is logged
        // here; in both cases scrollListener stays null and at-top callbacks are skipped.
        try {
            this.scrollListener = (OnViewScrollListener) getParentFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.scrollListener = null;
    }

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.broadcastReceiver);
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.downloadBroadcastReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.downloadBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMusicReceiver();
        unregisterDownloadReceiver();
        // Pending callbacks also check isFragmentDetach, but cancelling here stops work whose
        // results nobody would show.
        cancelRequest(TAG);
        if (this.mAdapter != null) {
            this.mAdapter.destroy();
        }
        this.musicController = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header rows, so with one header, position 1 is song 0; a tap on
        // the header gives -1 and is ignored.
        int index = position - this.mListView.getHeaderViewsCount();
        if (index >= 0) {
            confirmToPlay(index);
        }
    }

    private void confirmToPlay(final int position) {
        // Plays at once unless radio is both active and playing; only then does the user have to
        // confirm, since playing would replace the radio.
        if (!this.musicController.isPlayingRadio() || !this.musicController.isStatePlaying()) {
            play(position);
        } else {
            DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {

                @Override
                public void onOK() {
                    SingerSongFragment.this.play(position);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    private void play(int position) {
        // The whole loaded list and the chosen index go to the controller, so songs loaded so far
        // become the play queue.
        this.musicController.playSinger(this.songList, position);
    }

    private void startLoadSingerSongTask(int offset) {
        // Success and error are dropped once the fragment is detached; onFinish runs after either
        // and only needs the list view to stop its loading footer.
        addRequest(RequestManager.getSingerSong(this.singer.getSinger_id(), this.singer.getSinger_name(), offset, new OnHttpResultHandler<ArrayList<Song>>() {

            @Override
            public void onSuccess(ArrayList<Song> songs) {
                if (!SingerSongFragment.this.isFragmentDetach()) {
                    SingerSongFragment.this.onRefreshComplete(songs);
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo) {
                if (!SingerSongFragment.this.isFragmentDetach()) {
                    SingerSongFragment.this.onRequestError(errorCode, errorInfo);
                }
            }

            @Override
            public void onFinish() {
                if (SingerSongFragment.this.mListView != null) {
                    SingerSongFragment.this.mListView.onFinishLoading();
                }
            }
        }), TAG);
    }

    private void onRequestError(int errorCode, String errorInfo) {
        // An empty message or the literal text "NULL" falls back to a generic text; the empty
        // button then acts as retry through onClick.
        if (TextUtils.isEmpty(errorInfo) || errorInfo.equals("NULL")) {
            errorInfo = getString(R.string.request_fail);
        }
        this.btnEmptyView.setText(getString(R.string.http_fail, Integer.valueOf(errorCode), errorInfo));
        this.btnEmptyView.setOnClickListener(this);
    }

    private void onRefreshComplete(ArrayList<Song> result) {
        // A null result leaves paging enabled and turns the empty button into a retry.
        if (result == null) {
            this.mListView.setPullLoadEnable(true);
            this.btnEmptyView.setText(R.string.list_null);
            this.btnEmptyView.setOnClickListener(this);
            return;
        }
        // Offset grows by the page size, so pages of 20, 20 and 7 leave it at 47.
        this.offset += result.size();
        this.songList.addAll(result);
        this.mAdapter.notifyDataSetChanged();
        // A page shorter than 20 is taken as the last one and turns off load-more; in the 20, 20,
        // 7 case paging stops after the third page.
        if (result.size() < 20) {
            this.mListView.setPullLoadEnable(false);
        } else {
            this.mListView.setPullLoadEnable(true);
        }
        // An empty list after a successful load is a real empty result, so the button gets no
        // retry listener.
        if (this.songList.size() == 0) {
            this.btnEmptyView.setText(R.string.singer_detail_list_empty);
            this.btnEmptyView.setOnClickListener(null);
        }
    }

    private void showConfirmDownloadAll() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.download_all).setMessage(R.string.confirm_download_all).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SingerSongFragment.this.downloadAll();
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private void downloadAll() {
        if (this.mAdapter != null) {
            int count = this.mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                Song song = (Song) this.mAdapter.getItem(i);
                if (song.getCopyright() == 1) {
                    HttpDownloader.get().Download(song);
                }
            }
            this.mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // The add-all button does nothing on an empty list and is refused while radio plays,
        // because the playlist is then not in use.
        switch (v.getId()) {
            case R.id.btn_add_to_playlist:
                if (this.mAdapter != null && this.mAdapter.getCount() > 0) {
                    if (this.musicController.isPlayingRadio()) {
                        Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    this.musicController.addSongListToPlayList(this.mAdapter.getSongArrayList());
                    Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            case R.id.btn_download:
                showConfirmDownloadAll();
                return;
            case android.R.id.empty:
                // The empty button shows only while no songs are loaded, and offset then is still
                // 0, so a retry restarts from the first page.
                startLoadSingerSongTask(0);
                return;
            default:
                return;
        }
    }

    @Override
    public void onLoadMore() {
        // Uses the running offset, so each call asks for the page right after the songs already
        // shown.
        startLoadSingerSongTask(this.offset);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu position counts header rows, so the header count is subtracted to get the
        // adapter index, as in onItemClick.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.clear();
        Song song = (Song) this.mAdapter.getItem(position - this.mListView.getHeaderViewsCount());
        if (song != null) {
            menu.setHeaderTitle(song.getMusic_name());
            // Item id 0 shows unlike or like from the database's current state;
            // onContextItemSelected reads the state again when toggling.
            if (DB.get().isMyLikedSong(song.getMusic_id())) {
                menu.add(0, 0, 0, R.string.menu_unlike);
            } else {
                menu.add(0, 0, 0, R.string.menu_like);
            }
            menu.add(0, 1, 0, R.string.add_to_playlist);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true after handling, so the selection is never passed on, even when the song is
        // null.
        super.onContextItemSelected(item);
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        Song song = (Song) this.mAdapter.getItem(position - this.mListView.getHeaderViewsCount());
        if (song != null) {
            if (item.getItemId() == 1) {
                if (this.musicController.isPlayingRadio()) {
                    Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                } else {
                    this.musicController.addSongToPlayList(song);
                    Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                }
            } else if (item.getItemId() == 0) {
                // Passes the opposite of the current liked state, so the same menu item likes or
                // unlikes.
                SongUtil.onLike(getActivity(), song, !DB.get().isMyLikedSong(song.getMusic_id()));
            }
        }
        return true;
    }

    @Override
    public void onSelected() {
        if (this.scrollListener != null) {
            onListScrollStateChanged(this.atTop);
        }
    }

    @Override
    public void onUnSelected() {
    }

    private void onListScrollStateChanged(boolean atTop) {
        if (atTop) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrollAtTop();
            }
        } else if (this.scrollListener != null) {
            this.scrollListener.onScrollLeaveTop();
        }
    }

    /**
     * The list counts as at top only when position 0 is first and its view starts at top 0; with
     * no child views the check returns early and leaves the state as it was.
     */
    private void initAtTop() {
        boolean tempAtTop = false;
        if (this.mListView.getFirstVisiblePosition() == 0) {
            View firstVisibleItemView = this.mListView.getChildAt(0);
            if (firstVisibleItemView == null) {
                return;
            }
            if (firstVisibleItemView.getTop() == 0) {
                tempAtTop = true;
            }
        }
        // The parent is told only on a change, so steady scrolling at the same state fires no
        // repeated callbacks.
        if (tempAtTop != this.atTop) {
            this.atTop = tempAtTop;
            onListScrollStateChanged(this.atTop);
        }
    }
}
