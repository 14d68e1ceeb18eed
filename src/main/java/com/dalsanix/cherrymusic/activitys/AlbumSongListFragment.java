/*
 * Lists an album's songs from the list passed in through the arguments, with a header that shows
 * the song count and offers "download all" and "add to playlist". Playback goes through the app's
 * MusicController; starting a song while radio is playing first asks for confirmation. Two local
 * broadcast receivers refresh the rows, one on player state and song changes and one on download
 * status. The receivers are registered once, when the root view is first built, and unregistered
 * in onDestroy together with the adapter's cleanup.
 */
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
import com.dalsanix.cherrymusic.models.ArtistInfo;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import java.util.ArrayList;

/**
 * 专辑歌曲列表界面
 */

public class AlbumSongListFragment extends BasePageFragment implements View.OnClickListener, SingerDetailFragment.Listener, SelectionSongListener {

    /**
     * Tag passed to cancelRequest in onDestroy.
     */
    private static final String TAG = AlbumSongListFragment.class.getSimpleName();

    private UltimateRecyclerView recyclerList;
    private RecyclerSongAdapter mAdapter;
    private View rootView;
    private TextView textSongCount;

    /**
     * The same list backs the adapter and is indexed by play(int), so adapter positions and list
     * positions match; it is null when no arguments were given.
     */
    private ArrayList<Song> songList;
    /**
     * Fetched in onCreate and set to null in onDestroy; the playback receiver checks for null
     * before using it.
     */
    private MusicController musicController;

    /**
     * use newInstance() to construct a new instance of this fragment with supplied arguments
     */
    public static AlbumSongListFragment newInstance(ArrayList<Song> singerSongList) {
        AlbumSongListFragment fragment = new AlbumSongListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("songs", singerSongList);
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumSongListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            //直接使用传递过来的歌曲列表
            songList = getArguments().getParcelableArrayList("songs");
        }
        musicController = getApp().getMusicController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once per instance, and so are the receiver registrations, which
        // keeps them paired with the single unregister in onDestroy.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_singer_song, container, false);

            View header = rootView.findViewById(R.id.header);
            textSongCount = (TextView) header.findViewById(R.id.text);
            // Initial count comes from the passed list; updateContent can later replace it with a
            // count from an ArtistInfo.
            if (songList != null) {
                textSongCount.setText(getString(R.string.song_count, songList.size()));
            }
            header.findViewById(R.id.download).setOnClickListener(this);
            header.findViewById(R.id.playlist).setOnClickListener(this);

            recyclerList = (UltimateRecyclerView) rootView.findViewById(R.id.list);
            recyclerList.setLayoutManager(new LinearLayoutManager(recyclerList.getContext()));

            mAdapter = new RecyclerSongAdapter(getActivity(), songList, this);
            recyclerList.setAdapter(mAdapter);

            registerMusicReceiver();
            registerDownloadReceiver();
        }

        // A reused root view must leave its previous parent before the fragment manager can attach
        // it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void registerMusicReceiver() {
        // Register the broadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private void registerDownloadReceiver() {
        // Register the broadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
    }

    /**
     * 接收音乐的相关操作信息
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every playback broadcast is ignored while radio is playing, so the list is not
            // refreshed then.
            if (musicController != null && !musicController.isPlayingRadio()) {
                String action = intent.getAction();
                if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                    // A missing state extra gives -1, which does not refresh; only states 3 and 2
                    // redraw the list, while every UPDATE_SONG redraws it.
                    int state = intent.getIntExtra("state", -1);
                    if (state == 3 || state == 2) {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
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
     * 监听下载更新广播
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores other actions and any broadcast that arrives before the adapter exists.
            if (action.equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD") && mAdapter != null) {
                String music_id = intent.getStringExtra("file_id");
                int status = intent.getIntExtra("status", -1);
                intent.getIntExtra("percent", -1);

                // Finds the row view tagged with the file id; a row that is not on screen or is
                // not an ImageView is left alone. Status 0 shows the view, and any other status,
                // such as 2, hides it.
                View view = recyclerList.findViewWithTag(music_id);
                if (view != null && view instanceof ImageView) {
                    if (status != 0) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public void onUnSelected() {
    }

    @Override
    public void onSelected() {

    }

    /**
     * Undoes onCreateView's registrations and releases the adapter, then clears the controller so
     * a late broadcast finds it null.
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
        musicController = null;
    }

    @Override
    @NonNull
    String classNameString() {
        return "AlbumSongListFragment";
    }

    @Override
    public void play(View view) {
        // A view no longer bound to an item reports -1, which the check filters out.
        int position = recyclerList.mRecyclerView.getChildAdapterPosition(view);
        if (position >= 0) {
            confirmToPlay(position);
        }
    }

    private void confirmToPlay(final int position) {
        // Confirmation is asked only when radio is both the current source and playing; in every
        // other case the song starts at once.
        if (musicController.isPlayingRadio() && musicController.isStatePlaying()) {
            DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {
                @Override
                public void onOK() {
                    play(position);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            play(position);
        }
    }

    private void play(int position) {
        // Passes the whole album list with the chosen start index, so playback continues through
        // the album.
        musicController.playSinger(songList, position);
    }

    public void cancel(Song song) {
        HttpDownloader.get().cancel(song.getMusic_id());
    }

    @Override
    public void extra(Song song) {
        // Opens the per-song menu, passing the song as an intent extra.
        Intent intent = new Intent(getActivity(), SongMenuActivity.class).putExtra("song", song);
        getActivity().startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * The negative button has no listener, so it only dismisses the dialog.
     */
    private void showConfirmDownloadAll() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.download_all)
                .setMessage(R.string.confirm_download_all)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadAll();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private void downloadAll() {
        if (mAdapter != null) {
            int cnt = mAdapter.getItemCount();
            for (int i = 0; i < cnt; i++) {
                Song song = ((Song) mAdapter.getItem(i));
                if (song.getCopyright() == 1) {
                    HttpDownloader.get().Download(song);
                }
            }
            // Redraws every row so the rows reflect the newly queued downloads.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateContent(ArtistInfo singerInfo) {
        // Skipped before the view exists, because textSongCount is set only in onCreateView.
        if (textSongCount != null) {
            textSongCount.setText(getString(R.string.song_count, singerInfo.getSongCount()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download:
                showConfirmDownloadAll();
                break;
            case R.id.playlist:
                // Does nothing for an empty list; while radio is playing, songs are not added and
                // a toast explains why.
                if (mAdapter != null && mAdapter.getItemCount() > 0) {
                    if (!musicController.isPlayingRadio()) {
                        musicController.addSongListToPlayList(mAdapter.getSongArrayList());
                        Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
