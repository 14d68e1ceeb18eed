package com.dalsanix.cherrymusic.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.RecyclerSongAdapter;
import com.dalsanix.cherrymusic.activitys.listener.SelectionSongListener;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.ArtistInfo;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.util.ArrayList;

/**
 * 歌手详情-歌曲 列表fragment
 */
public class SingerSongListFragment extends BasePageFragment implements View.OnClickListener,
        SingerDetailFragment.Listener, SelectionSongListener {
    /**
     * Also used as the request tag, so cancelRequest(TAG) in onDestroy reaches every request added
     * by startLoadSingerSongTask.
     */
    private static final String TAG = SingerSongListFragment.class.getSimpleName();
    /**
     * Inflated once and then reused, so the setup inside onCreateView runs once per fragment
     * instance even if the view is rebuilt.
     */
    private View rootView;
    private UltimateRecyclerView recyclerList;
    private ArrayList<Song> songList;
    private RecyclerSongAdapter mAdapter;
    private Singer singer;
    private MusicController musicController;

    private TextView textSongCount;
    /**
     * Running count of songs received so far, sent as the paging offset of the next request.
     */
    private int offset = 0;

    /**
     * The singer travels as a parcelable under "singer", and onCreate reads it back from the
     * arguments.
     */
    public static SingerSongListFragment newInstance(Singer singer) {
        SingerSongListFragment fragment = new SingerSongListFragment();
        Bundle args = new Bundle();
        args.putParcelable("singer", singer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            singer = getArguments().getParcelable("singer");
        }
        // Fetched once from the application and cleared in onDestroy.
        musicController = getApp().getMusicController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Guarding on rootView keeps receivers from being registered twice and the first page from
        // being requested twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_singer_song, container, false);

            View header = rootView.findViewById(R.id.header);
            // Stays 0 when the parent is not a SingerDetailFragment or has no ArtistInfo yet;
            // updateContent later replaces the header text with the real count.
            int songCount = 0;
            if (getParentFragment() instanceof SingerDetailFragment) {
                ArtistInfo artistInfo = ((SingerDetailFragment) getParentFragment()).getArtistInfo();
                if (artistInfo != null) {
                    songCount = artistInfo.getSongCount();
                }
            }
            textSongCount = (TextView) header.findViewById(R.id.text);
            if (singer != null) {
                textSongCount.setText(getString(R.string.song_count, songCount));
            }
            header.findViewById(R.id.download).setOnClickListener(this);
            header.findViewById(R.id.playlist).setOnClickListener(this);
            recyclerList = (UltimateRecyclerView) rootView.findViewById(R.id.list);
            recyclerList.setLayoutManager(new LinearLayoutManager(recyclerList.getContext()));

            // The adapter keeps this same list instance, so onRefreshComplete only has to append
            // to it and call notifyDataSetChanged.
            songList = new ArrayList<>();
            mAdapter = new RecyclerSongAdapter(getActivity(), songList, this);
            recyclerList.setAdapter(mAdapter);

            // No load-more listener exists yet; onRefreshComplete installs one after each page
            // arrives.
            recyclerList.enableLoadmore();

            registerMusicReceiver();
            registerDownloadReceiver();

            // First page, starting at offset 0.
            startLoadSingerSongTask(0);
        }
        // Detach the cached rootView from its previous parent before reuse
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * These action strings must match the ones the player broadcasts, or the list never refreshes.
     */
    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
    }

    /**
     * Does nothing while radio is playing. Otherwise every row is redrawn on UPDATE_SONG, or on
     * STATE_UPDATE when the state extra is 3 or 2. Other states, including the default -1 for a
     * missing extra, are ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (musicController != null) {
                if (musicController.isPlayingRadio()) {
                    // 如果是播放电台，不处理UI
                    return;
                }
                String action = intent.getAction();
                if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                    final int newState = intent.getIntExtra("state", -1);
                    if ((newState == 3 || newState == 2)
                            && mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG")) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Looks up the view tagged with the broadcast file id. If it is an ImageView, status 0 makes
     * it visible and any other status, including a missing one (-1), hides it.
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD") && mAdapter != null) {
                String fileId = intent.getStringExtra("file_id");
                int status = intent.getIntExtra("status", -1);
                int percent = intent.getIntExtra("percent", -1);

                // Only views currently attached to the list can match, so rows that are not on
                // screen are not touched here.
                View v = recyclerList.findViewWithTag(fileId);
                if (v != null && v instanceof ImageView) {
                    if (status != 0) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public void onSelected() {
    }

    @Override
    public void onUnSelected() {

    }

    /**
     * Tear-down order: stop both receivers, cancel pending requests, release the adapter, then
     * drop the controller.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterMusicReceiver();
        unregisterDownloadReceiver();

        cancelRequest(TAG);

        if (mAdapter != null) {
            mAdapter.destory();
        }
        // With the controller null, the music receiver's null check turns any late broadcast into
        // a no-op.
        musicController = null;
    }


    /**
     * Asks for confirmation only when radio is playing and the player is in the playing state.
     * Cancelling leaves the radio as it is; otherwise playback starts at once.
     */
    private void confirmToPlay(final int position) {
        if (musicController.isPlayingRadio() && musicController.isStatePlaying()) {
            DialogUtil.showConfirmPlay(getActivity(),
                    new DialogUtil.DialogListener() {
                        @Override
                        public void onOK() {
                            play(position);
                        }

                        @Override
                        public void onCancel() {
                        }
                    }
            );
        } else {
            play(position);
        }
    }

    /**
     * The controller gets the whole list plus the tapped index, so playback continues through the
     * singer's loaded songs.
     */
    private void play(int position) {
        musicController.playSinger(songList, position);
    }

    @Override
    @NonNull
    String classNameString() {
        return "SingerSongListFragment";
    }

    @Override
    public void play(View view) {
        // Returns RecyclerView.NO_POSITION (-1) for a view no longer bound to an item, which the
        // check below skips.
        int position = recyclerList.mRecyclerView.getChildAdapterPosition(view);
        if (position >= 0) {
            confirmToPlay(position);
        }
    }

    /**
     * The music id is the key HttpDownloader uses for this song's download.
     */
    public void cancel(Song song) {
        HttpDownloader.get().cancel(song.getMusic_id());
    }

    @Override
    public void extra(Song song) {
        // Opens the per-song menu, passing the song under the "song" extra.
        getActivity().startActivity(new Intent(getActivity(), SongMenuActivity.class).
                putExtra("song", song));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Each response is dropped once the fragment is detached, so a late reply never touches the
     * UI. The request is tagged with TAG so onDestroy can cancel it.
     */
    private void startLoadSingerSongTask(int offset) {
        addRequest(RequestManager.getSingerSong(singer.getSinger_id(), singer.getSinger_name(), offset,
                new OnHttpResultHandler<ArrayList<Song>>() {
                    @Override
                    public void onSuccess(final ArrayList<Song> value) {
                        if (!isFragmentDetach()) {
                            onRefreshComplete(value);
                        }
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        if (!isFragmentDetach()) {
                            onHttpError(errCode, msg);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                }
        ), TAG);
    }

    /**
     * A null result changes nothing, leaving offset and the current load-more listener as they
     * were.
     */
    private void onRefreshComplete(ArrayList<Song> result) {
        if (result != null) {
            offset += result.size();
            songList.addAll(result);
            mAdapter.notifyDataSetChanged();
            // A page with fewer than 20 songs is treated as the last one. For example, a first
            // page of 20 songs sets offset to 20 and installs a listener that requests offset 20.
            // If that page then returns 7 songs, offset becomes 27 and the listener is replaced by
            // a no-op, so scrolling stops loading.
            if (result.size() < 20) {
                recyclerList.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
                    @Override
                    public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                    }
                });
                return;
            } else {
                recyclerList.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
                    @Override
                    public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                        startLoadSingerSongTask(offset);
                    }
                });
                return;
            }
        }
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog.
     */
    private void showConfirmDownloadAll() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.download_all)
                .setMessage(R.string.confirm_download_all)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAll();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void downloadAll() {
        if (mAdapter != null) {
            int count = mAdapter.getItemCount();
            for (int i = 0; i < count; i++) {
                Song song = (Song) mAdapter.getItem(i);
                if (song.getCopyright() == 1) {
                    // 可下载
                    HttpDownloader.get().Download(song);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the header count in step with the parent's ArtistInfo after the view exists. Before
     * onCreateView runs, textSongCount is null and the update is skipped.
     */
    @Override
    public void updateContent(ArtistInfo info) {
        if (textSongCount != null) {
            textSongCount.setText(getString(R.string.song_count, info.getSongCount()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download:
                showConfirmDownloadAll();
                break;
            case R.id.playlist:
                // An empty list does nothing. While radio plays, the user gets a warning toast
                // instead of a playlist change; otherwise the adapter's songs are appended to the
                // play queue and a success toast is shown.
                if (mAdapter != null && mAdapter.getItemCount() > 0) {
                    if (musicController.isPlayingRadio()) {
                        Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                    } else {
                        musicController.addSongListToPlayList(mAdapter.getSongArrayList());
                        Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
