/*
 * Shows the play history as a list and lets the user play, like or queue its songs. A loader
 * supplies a cursor from DB, which feeds CursorSongAdapter and is also kept in the cursor field.
 * Taps and the header's add button turn that cursor into a Song list through LoadListTask and pass
 * it to MusicController. Local broadcasts from the player refresh rows, and download broadcasts
 * show or hide tagged indicator icons. The order is: onCreate fetches the controller, onCreateView
 * builds views and registers receivers once, onViewCreated starts the adapter and loader, and
 * onDestroy undoes all of it.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.CursorSongAdapter;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

/**
 * rootView and its child fields outlive one view creation, so they stay valid each time the
 * fragment shows its view again.
 */
public class HistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemClickListener {

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    String classNameString() {
        return "HistoryFragment";
    }

    /**
     * Both context-menu entries share this group; item ids 0 (like or unlike) and 1 (add to
     * playlist) tell them apart in onContextItemSelected.
     */
    private static final int MENU_GROUP_ID = 1;

    private View rootView;
    private MultiSwipeRefreshLayout swipeRefreshSong;
    private ListView mListView;
    private Button btnEmptyView;

    private CursorSongAdapter mAdapter;
    private MusicController musicController;
    private TextView textHeader;
    /**
     * Latest loader cursor, shared with mAdapter; it is null before the first load, after a reset
     * and after onDestroy, and item clicks do nothing while it is null.
     */
    private Cursor cursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before any view or receiver can use it, and set to null in onDestroy, which is
        // why the music receiver checks it for null.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires views, so the context menu and both receivers are
        // registered once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_history, container, false);

            swipeRefreshSong = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            mListView = (ListView) rootView.findViewById(android.R.id.list);
            btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);
            mListView.setOnItemClickListener(this);
            registerForContextMenu(mListView);
            // Four colors are read by index, so getColorScheme must return at least four entries.
            int[] colors = DrawableUtil.getColorScheme(getActivity());
            swipeRefreshSong.setColorSchemeColors(
                    colors[0],
                    colors[1],
                    colors[2],
                    colors[3]);

            initHeaderView();

            // Receivers stay registered from here until onDestroy, even while the view is off
            // screen.
            registerMusicReceiver();
            registerDownloadReceiver();
        }

        // The view is reused, so detach it from any previous parent
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initHeaderView(){
        // Adding this header shifts list positions by getHeaderViewsCount; with one header, a tap
        // at position 3 maps to adapter row 2.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_song_header, null, false);
        textHeader = (TextView) headerView.findViewById(R.id.text);
        // The header's add button is routed to onClick, which queues the whole history.
        headerView.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        mListView.addHeaderView(headerView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Because the view is reused, this guard keeps the adapter and loader from being created a
        // second time.
        if (mAdapter == null) {
            if (getActivity() != null) {
                // The adapter starts with no cursor; onLoadFinished supplies it.
                mAdapter = new CursorSongAdapter(getActivity(), null, 1, R.layout.layout_song_item_white);
                mListView.setAdapter(mAdapter);
                mListView.setEmptyView(btnEmptyView);
                getLoaderManager().initLoader(0, null, this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                // Pops the back stack if it has entries, otherwise finishes the host activity.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.btn_add_to_playlist:
                // While the controller reports radio playback, adding is refused with a toast.
                if (musicController.isPlayingRadio()){
                    Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                } else {
                    // The listener ignores the position and appends every song built from the
                    // current cursor.
                    new LoadListTask(0, new TaskListener() {
                        @Override
                        public void onSongListLoaded(ArrayList<Song> songs, int position) {
                            musicController.addSongListToPlayList(songs);
                            Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                        }
                    }).execute(cursor);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations from onCreateView, closes the loader's cursor and releases the
        // adapter; musicController is cleared last, which the music receiver's null check relies
        // on.
        unregisterMusicReceiver();
        unregisterDownloadReceiver();
        if (cursor!=null) {
            cursor.close();
            cursor = null;
        }
        if (mAdapter!=null){
            mAdapter.destroy();
        }
        musicController = null;
    }

    private void registerMusicReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private void registerDownloadReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, filter);
    }

    private void unregisterDownloadReceiver(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored while radio plays or once onDestroy has cleared the
            // controller.
            if (musicController==null || musicController.isPlayingRadio()){
                return;
            }
            if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")){
                // A missing extra yields -1, which matches neither 2 nor 3, so only those two
                // state values redraw the rows.
                int state = intent.getIntExtra("state", -1);
                if ((state==3 || state==2) && mAdapter!=null){
                    mAdapter.notifyDataSetChanged();
                }

            } else if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG")){
                if (mAdapter!=null){
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Indicators are found by tag inside mListView, so only rows whose views currently
            // exist can change.
            if (action.equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD") && mAdapter!=null){
                String music_id = intent.getStringExtra("file_id");
                int state = intent.getIntExtra("status", -1);
                intent.getIntExtra("percent", -1);

                // The download indicator of a song is tagged with its id
                final View view = mListView.findViewWithTag(music_id);
                if (view !=null && view instanceof ImageView){
                    // Status 0 shows the indicator; any other status, including -1 when the extra
                    // is missing, hides it.
                    if (state != 0){
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        // Clears whatever the superclass call added, so only this fragment's entries appear.
        menu.clear();
        // The menu position counts the header row, so the header count is subtracted before asking
        // the adapter.
        Song song = (Song) mAdapter.getItem(position - mListView.getHeaderViewsCount());
        if (song != null) {
            String music_name = song.getMusic_name();
            menu.setHeaderTitle(music_name);
            String musicID = song.getMusic_id();
            // The like state is read from DB each time the menu opens, so the label matches the
            // stored value.
            if (DB.get().isMyLikedSong(musicID)){
                menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_unlike);
            } else {
                menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_like);
            }

            menu.add(MENU_GROUP_ID, 1, 1, R.string.add_to_playlist);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        super.onContextItemSelected(item);
        // Returns early when there is no adapter or it holds fewer rows than there are headers.
        if (mAdapter==null || mAdapter.getCount()<mListView.getHeaderViewsCount()) {
            return true;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // Same header correction as in onCreateContextMenu, so both methods resolve the same song.
        final Song song = (Song) mAdapter.getItem(position - mListView.getHeaderViewsCount());

        if (song!=null) {
            // Id 1 is handled and returns first; any other id falls to the switch, where only 0
            // acts.
            if (item.getItemId() == 1) {
                if (musicController.isPlayingRadio()){
                    Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                } else {
                    musicController.addSongToPlayList(song);
                    Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            switch (item.getItemId()) {
                case 0:
                    // The like state is read again rather than taken from when the menu was built,
                    // so the toggle flips the value stored now.
                    boolean isLiked = DB.get().isMyLikedSong(song.getMusic_id());
                    boolean toLike = !isLiked;
                    SongUtil.onLike(getActivity(), song, toLike);
                    break;
            }
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (cursor != null) {
            final int headerCount = mListView.getHeaderViewsCount();
            // Taps on the header row are ignored.
            if (position < headerCount) {
                return;
            }
            TaskListener listener = new TaskListener() {
                @Override
                public void onSongListLoaded(ArrayList<Song> songs, int pos) {
                    // If the tapped song is the controller's current song, playback is toggled
                    // instead of restarting the list.
                    if (songs.get(pos).getMusic_id().equals(musicController.getCurrentSongID())) {
                        musicController.toggle_playback();
                    } else {
                        musicController.playHistory(songs, pos);
                    }
                }
            };

            // Confirmation is asked only while radio is actually playing; otherwise the list loads
            // at once.
            if (musicController.isPlayingRadio() && musicController.isStatePlaying()) {
                DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {
                    @Override
                    public void onOK() {
                        // Runs only if the user confirms; cancelling leaves playback unchanged.
                        new LoadListTask(position - headerCount, listener)
                                .execute(cursor);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                new LoadListTask(position - headerCount, listener)
                        .execute(cursor);
            }
        }
    }

    /**
     * Called on the main thread once LoadListTask has built the song list; position indexes into
     * that list.
     */
    private interface TaskListener {
        void onSongListLoaded(ArrayList<Song> songs, int position);
    }

    /**
     * Builds the song list from the given cursor on the main thread, as the adapter shares it,
     * then hands it to the listener with the stored position.
     */
    private class LoadListTask extends AsyncTask<Cursor, Void, ArrayList<Song>> {

        /**
         * Index into the built list, already corrected for header rows.
         */
        final int position;

        private LoadListTask(int position, TaskListener listener) {
            this.position = position;
            this.listener = listener;
        }

        private TaskListener listener;
        private ArrayList<Song> loadedSongs;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The cursor is shared with the adapter, so it is only read on the main thread.
            loadedSongs = DB.get().getHistoryListByCursor(cursor);
        }

        @Override
        protected ArrayList<Song> doInBackground(Cursor... params) {
            // Returns the list built in onPreExecute, so the background step does no work and
            // never touches the cursor.
            return loadedSongs;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> songs) {
            super.onPostExecute(songs);
            // The listener is skipped when isFragmentDetach reports true or no list was built.
            if (!isFragmentDetach() && songs!=null && listener!=null){
                listener.onSongListLoaded(songs, position);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The spinner is shown when the loader is created and hidden in onLoadFinished.
        swipeRefreshSong.setRefreshing(true);
        return DB.get().getHistoryLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swipeRefreshSong.setRefreshing(false);
        // Kept so clicks and LoadListTask can read the same rows the adapter shows.
        cursor = data;
        mAdapter.swapCursor(cursor);
        // The empty view gets its message only after a load result arrives.
        btnEmptyView.setText(R.string.history_list_empty);
        // A null cursor counts as 0; a cursor with 12 rows puts 12 into the song_count string.
        int count = cursor==null?0:cursor.getCount();
        textHeader.setText(getString(R.string.song_count, count));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops every reference to the old cursor and resets the header count to 0.
        cursor = null;
        mAdapter.swapCursor(null);
        btnEmptyView.setText(R.string.history_list_empty);
        textHeader.setText(getString(R.string.song_count, 0));
    }
}
