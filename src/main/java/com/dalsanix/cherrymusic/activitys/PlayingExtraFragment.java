/*
 * Shows extra content for the song the music controller is playing: a list of selection cover
 * images and a list of related songs, fetched over HTTP by the song's music id. onResume compares
 * the cached currentSong with the controller's current song and rebuilds only when the id differs,
 * and an UPDATE_SONG local broadcast triggers the same rebuild while the fragment is resumed.
 * initView either sends a request whose result reaches onLoadCompleted through requestHandler, or
 * calls onLoadCompleted(null), which just clears the content. A download broadcast toggles
 * per-song indicator images in the song list, and a long-press menu on that list offers
 * like/unlike and add to playlist.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.SongAdapter;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongExtra;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.views.NoScrollListView;

import java.util.ArrayList;

public class PlayingExtraFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Also used as the request tag, so cancelRequest(TAG) in onDestroy drops any song-extra
     * request still pending.
     */
    private static final String TAG = PlayingExtraFragment.class.getSimpleName();
    /**
     * Kept across onCreateView calls so the inflated hierarchy and the content already loaded into
     * it are reused instead of inflated again.
     */
    private View rootView;
    /**
     * Holds the selection and song sections that onLoadCompleted adds; it is emptied on every
     * load, so at most one of each section is shown.
     */
    private LinearLayout layoutContent;
    private MusicController musicController;
    /**
     * Null whenever the last load had no songs; the download receiver checks songAdapter before
     * using this list.
     */
    private NoScrollListView songListView;
    private SongAdapter songAdapter;
    /**
     * Song whose extra content is on screen; onResume and initView compare or replace it by music
     * id.
     */
    private Song currentSong;

    /**
     * Results are dropped once the fragment is detached, because onLoadCompleted inflates views
     * with getActivity().
     */
    private OnHttpResultHandler<SongExtra> requestHandler = new OnHttpResultHandler<SongExtra>() {
        @Override
        public void onSuccess(SongExtra result) {
            if (!isFragmentDetach()) {
                onLoadCompleted(result);
            }
        }

        @Override
        public void onError(int errorCode, String msg) {
            if (!isFragmentDetach()) {
                onHttpError(errorCode, msg);
            }
        }

        @Override
        public void onFinish() {
        }
    };

    private AdapterView.OnItemClickListener selectionItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getAdapter() != null) {
                // The tapped Selection is passed whole under the "selection" key, so it must be
                // usable as an intent extra.
                Selection selection = (Selection) parent.getAdapter().getItem(position);
                Intent intent = new Intent(getActivity(), SelectionDetailActivity.class);
                intent.putExtra("selection", selection);
                startActivity(intent);
            }
        }
    };

    private AdapterView.OnItemClickListener songItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getAdapter() != null) {
                // Tapping a related song plays the whole related list starting at that position;
                // an empty or missing list is ignored.
                ArrayList<Song> songs = ((SongAdapter) parent.getAdapter()).getSongArrayList();
                if (songs != null && songs.size() > 0) {
                    musicController.playExtra(songs, position);
                }
            }
        }
    };

    public static PlayingExtraFragment newInstance() {
        return new PlayingExtraFragment();
    }

    @Override
    String classNameString() {
        return "PlayingExtraFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the application once per fragment; onDestroy sets it to null, which is why
        // the music receiver checks it.
        musicController = getApp().getMusicController();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation and the download receiver registration happen only once per fragment instance,
        // matching the single unregister in onDestroy.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_playing_extra, container, false);
            layoutContent = (LinearLayout) rootView.findViewById(R.id.layout_content);
            registerDownloadReceiver();
        }
        // The cached root may still be attached to the previous container, and a view with a
        // parent cannot be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Song song = musicController.getCurrentSong();
        // Rebuilds when nothing has been loaded yet, when the controller has no song, or when the
        // ids differ; e.g. shown id "a" and playing id "b" triggers initView, while "a" and "a"
        // keeps the existing content.
        if (currentSong == null || song == null || !TextUtils.equals(currentSong.getMusic_id(), song.getMusic_id())) {
            initView();
        }
        // Paired with the unregister in onPause, so song updates are only handled while the
        // fragment is resumed.
        registerMusicReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterMusicReceiver();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.text_title:
                // The singer page opens only for a current song that is neither a phone-stored
                // track nor radio playback, and it is identified by singer_id.
                if (!musicController.isPlayingRadio() && currentSong != null && !currentSong.isPhoneMusic()) {
                    Intent intent = new Intent(getActivity(), SingerActivity.class);
                    intent.putExtra("singer_id", currentSong.getSinger_id());
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The download receiver and pending request are removed before the handler and controller
        // are set to null, so no callback arrives after teardown.
        unregisterDownloadReceiver();
        cancelRequest(TAG);
        requestHandler = null;
        musicController = null;
        rootView = null;
    }

    private void initView() {
        String singer = null;
        // The current song is cached before any check, so the next onResume compares against it
        // even when no request is made.
        currentSong = musicController.getCurrentSong();
        // Phone songs, radio playback, no network or no song all skip the request, and
        // onLoadCompleted(null) clears any content from a previous song.
        if (currentSong == null || currentSong.isPhoneMusic() || musicController.isPlayingRadio()
                || !getApp().checkNetWorkEnable()) {
            onLoadCompleted(null);
        } else {
            singer = currentSong.getSinger();
            String music_id = currentSong.getMusic_id();
            // An empty music id also clears the content instead of sending a request.
            if (!TextUtils.isEmpty(music_id)) {
                loadSongExtra(currentSong.getMusic_id());
            } else {
                onLoadCompleted(null);
            }
        }
        // singer is non-null only on the branch that reads it from the current song.
        initTitle(singer);
    }

    private void initTitle(String singer) {
    }

    private void loadSongExtra(String music_id) {
        // Tagged with TAG so onDestroy can cancel it.
        addRequest(RequestManager.getSongExtra(music_id, requestHandler), TAG);
    }

    private void onLoadCompleted(SongExtra songExtra) {
        // Clearing the views and nulling the list and adapter first keeps the download receiver
        // and the context menu away from a previous song's list.
        layoutContent.removeAllViews();
        songListView = null;
        songAdapter = null;
        if (songExtra != null) {
            ArrayList<Selection> selections = songExtra.getSelections();
            // Each section is added only if its list is non-empty, so a null or empty result
            // leaves the layout blank.
            if (selections != null && selections.size() > 0) {
                View selectionView = View.inflate(getActivity(), R.layout.layout_list_view_with_padding,
                        null);
                NoScrollListView selectionListView = (NoScrollListView) selectionView
                        .findViewById(android.R.id.list);
                ((TextView) selectionView.findViewById(R.id.text_title)).setText(R.string.title_extra_selection);
                ExtraSelectionAdapter selectionAdapter = new ExtraSelectionAdapter(getActivity(), selections);
                selectionListView.setAdapter(selectionAdapter);
                // 16dp of spacing between cover images, converted to pixels for the current
                // screen.
                selectionListView.setDividerHeight(DisplayUtils.dip2px(getActivity(), 16));
                selectionListView.setOnItemClickListener(selectionItemListener);
                DisplayUtils.setListViewHeightBasedOnChildren(selectionListView);
                layoutContent.addView(selectionView);
            }

            ArrayList<Song> songs = songExtra.getSongs();
            if (songs != null && songs.size() > 0) {
                View songView = View.inflate(getActivity(), R.layout.layout_list_view, null);
                songListView = (NoScrollListView) songView.findViewById(android.R.id.list);
                ((TextView) songView.findViewById(R.id.text_title)).setText(R.string.title_extra_song);
                // Related songs use the white song row layout.
                songAdapter = new SongAdapter(songs, getActivity(), R.layout.layout_song_item_white);
                songListView.setAdapter(songAdapter);
                songListView.setOnItemClickListener(songItemListener);
                // Enables the long-press menu built in onCreateContextMenu and handled in
                // onContextItemSelected.
                registerForContextMenu(songListView);
                DisplayUtils.setListViewHeightBasedOnChildren(songListView);
                layoutContent.addView(songView);
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause.
     */
    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                broadcastReceiver);
    }

    /**
     * Registered once when the root view is first inflated and removed in onDestroy.
     */
    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                downloadBroadcastReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                downloadBroadcastReceiver);
    }

    /**
     * Adapter for the selection list; each row is a single full-width image with a fixed height.
     */
    private class ExtraSelectionAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<Selection> selections;
        private Context context;
        private int imageHeight;

        private ExtraSelectionAdapter(Context context, ArrayList<Selection> selections) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.selections = selections;
            // Cover height is derived from the screen width minus 16dp of padding on each side;
            // e.g. with 16dp = 48px on a 1080px screen, 984px is passed to
            // getSelectionCoverHeight.
            int padding = DisplayUtils.dip2px(context, 16);
            int imageWidth = DisplayUtils.getScreenWidth(context);
            imageHeight = DisplayUtils.getSelectionCoverHeight(imageWidth - 2 * padding);
            LogHelper.trace("imageHeight=" + imageHeight);
        }

        @Override
        public int getCount() {
            return selections.size();
        }

        @Override
        public Object getItem(int position) {
            return selections.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int postion, View convertView, ViewGroup parent) {
            // Layout params are set only on newly inflated rows; a recycled row already has the
            // fixed height.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_image_view, null);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageHeight);
                convertView.setLayoutParams(params);
            }
            // The row layout's root is cast straight to ImageView, so layout_image_view must have
            // an ImageView as its root.
            ImageView image = (ImageView) convertView;
            String url = selections.get(postion).getImg();
            // Glide resolves the full URL, caches all variants on disk and shows bg_selection
            // while loading and on error; a selection with no image URL gets bg_selection
            // directly.
            if (!TextUtils.isEmpty(url)) {
                Glide.with(context).load(HttpURLUtil.getFullURL(url))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bg_selection)
                        .error(R.drawable.bg_selection)
                        .into(image);
            } else {
                image.setImageResource(R.drawable.bg_selection);
            }
            return image;
        }
    }

    /**
     * Ignores updates after onDestroy (controller null) and during radio playback; otherwise
     * reloads content for the new song unless the fragment is detached.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (musicController == null || musicController.isPlayingRadio()) {
                return;
            }
            if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG")) {
                if (!isFragmentDetach()) {
                    initView();
                }
            }
        }
    };

    /**
     * Updates the download indicator of a related song: the view in the song list tagged with the
     * broadcast's file_id is shown when status is 0 and hidden for any other status, including -1
     * when the extra is missing.
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD")) {
                // Without a song section there is nothing to update.
                if (songAdapter == null) {
                    return;
                }
                String music_id = intent.getStringExtra("file_id");
                int state = intent.getIntExtra("status", -1);
                intent.getIntExtra("percent", -1);

                View view = songListView.findViewWithTag(music_id);
                // Only an ImageView carrying the tag is toggled; any other matching view is left
                // alone.
                if (view != null && view instanceof ImageView) {
                    if (state != 0) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu position counts list headers, so the header count is subtracted to get the
        // adapter index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // Clearing first keeps items from a previous build out of this menu.
        menu.clear();
        Song song = (Song) songAdapter.getItem(position - songListView.getHeaderViewsCount());
        if (song != null) {
            String music_name = song.getMusic_name();
            menu.setHeaderTitle(music_name);
            String musicID = song.getMusic_id();
            // Item 0 is like or unlike depending on whether the song is already in the liked list;
            // item 1 is add to playlist.
            if (DB.get().isMyLikedSong(musicID)) {
                menu.add(0, 0, 0, R.string.menu_unlike);
            } else {
                menu.add(0, 0, 0, R.string.menu_like);
            }
            menu.add(0, 1, 1, R.string.add_to_playlist);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        // The song is resolved the same way as in onCreateContextMenu, so item ids 0 and 1 match
        // the items added there.
        Song song = (Song) songAdapter.getItem(position - songListView.getHeaderViewsCount());
        if (song != null) {
            if (item.getItemId() == 1) {
                // Adding to the playlist is refused with a message while radio is playing.
                if (musicController.isPlayingRadio()) {
                    Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                } else {
                    musicController.addSongToPlayList(song);
                    Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                }
            } else {
                switch (item.getItemId()) {
                    case 0:
                        // Passes the opposite of the current liked state, so the item toggles it.
                        boolean like = DB.get().isMyLikedSong(song.getMusic_id());
                        SongUtil.onLike(getActivity(), song, !like);
                        break;
                }
            }
        }
        // Returning true marks the selection as handled.
        return true;
    }
}
