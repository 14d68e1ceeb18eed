/*
 * Shows one of three song lists (downloaded, liked or phone songs), chosen by the ARG_TYPE
 * argument and optionally narrowed by a singer id and a debounced search string. A CursorLoader
 * from DB fills a CursorSongAdapter, and the latest cursor is kept in mCursor so that context
 * menus and LoadListTask can read rows by position. A tap turns that cursor into a Song list and
 * passes it, with the tapped index, to the shared MusicController. Local broadcasts redraw rows,
 * toggle download indicators, update the refresh spinner and drop deleted phone songs from the
 * play list. onAttach must read the arguments before onCreateView, because mType decides which
 * headers and receivers are set up.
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
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.CursorSongAdapter;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.KeyBoardUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own loader callbacks, click listener and item-click listener; list positions from
 * the ListView include header rows, so every handler subtracts getHeaderViewsCount before indexing
 * the adapter or cursor.
 */
public class SongFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Values stored under ARG_TYPE; each one selects the loader, the context menu, the empty text
     * and the play method used below.
     */
    public static final int TYPE_DOWNLOAD = 0;
    public static final int TYPE_MY_LIKE = 1;
    public static final int TYPE_PHONE = 2;
    public static final String ARG_TYPE = "type";
    public static final String ARG_SINGER_ID = "singer_id";
    public static final String ARG_SINGER_NAME = "singer_name";
    /**
     * Milliseconds the search waits after the last edit; typing "abc" quickly reloads once, 500 ms
     * after the "c".
     */
    private static final int SEARCH_DELAY = 500;
    private static final int MENU_GROUP_ID = 0;
    private static final int MESSAGE_SEARCH = 1;
    /**
     * Lock for the double-checked creation of the shared DeletePhoneSongReceiver.
     */
    private static final Object mObject = new Object();
    /**
     * Static, so every instance and the static receiver share the controller stored by the most
     * recent onCreate.
     */
    private static MusicController mMusicController;
    /**
     * Static, so all instances share one receiver; registerDeleteSongReceiver unregisters it
     * before registering again.
     */
    private static DeletePhoneSongReceiver mReceiver;

    /**
     * The type of list:
     *
     * @see #TYPE_DOWNLOAD
     * @see #TYPE_PHONE
     * @see #TYPE_MY_LIKE
     */
    private int mType;
    private String mSingerId;
    private ListView mListView;
    private View mRootView;
    private Button mEmptyBtn;
    private EditText mEditText;
    private MultiSwipeRefreshLayout mSwipeRefreshSongLayout;
    /**
     * Cursor from the latest load, also held by the adapter; cleared on loader reset and closed in
     * onDestroy.
     */
    private Cursor mCursor;
    /**
     * Search text; null until the user types, and passed to the DB loaders as the filter.
     */
    private String mInputStr;
    private CursorSongAdapter mSongAdapter;
    /**
     * Receives the delayed search message; restartLoader drops the current loader and calls
     * onCreateLoader again, which reads the new mInputStr.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SEARCH:
                    getLoaderManager().restartLoader(0, null, SongFragment.this);
                    break;
            }
        }
    };
    /**
     * ACTION_MY_LIKE is only registered for the liked list and only moves the refresh spinner; the
     * other two actions are ignored while the radio plays, and a state update redraws rows only
     * for state values 3 and 2.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dalsanix.cherrymusic.ACTION_MY_LIKE")) {
                updateMyLikeState();
            } else {
                if (mMusicController != null && !mMusicController.isPlayingRadio()) {
                    if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                        int state = intent.getIntExtra("state", -1);
                        if (state == 3 || state == 2) {
                            if (mSongAdapter != null) {
                                mSongAdapter.notifyDataSetChanged();
                            }
                        }
                    } else if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG")) {
                        if (mSongAdapter != null) {
                            mSongAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };
    /**
     * The download progress indicator in a row carries the file id as its tag; it is shown when
     * status is 0 and hidden for any other status. Rows scrolled off screen have no view, so their
     * broadcasts change nothing.
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD") && mSongAdapter != null) {
                String music_id = intent.getStringExtra("file_id");
                int state = intent.getIntExtra("status", -1);
                int percent = intent.getIntExtra("percent", -1);
                View view = mListView.findViewWithTag(music_id);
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

    /**
     * Packs the arguments that onAttach reads back; the shorter overloads pass null for the singer
     * fields, which means no singer filter.
     */
    public static SongFragment newInstance(int type, String singer_ID, String singer_name) {
        SongFragment fragment = new SongFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_SINGER_ID, singer_ID);
        args.putString(ARG_SINGER_NAME, singer_name);
        fragment.setArguments(args);
        return fragment;
    }

    public static SongFragment newInstance(int type, String singer_ID) {
        return newInstance(type, singer_ID, null);
    }

    public static SongFragment newInstance(int type) {
        return newInstance(type, null, null);
    }

    @Override
    String classNameString() {
        return "SongFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so mType is already set when the view is built.
        mMusicController = getApp().getMusicController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is built once per fragment instance, so headers, receivers and listeners
        // are set up once even when the view is recreated; a reused view is detached from its old
        // parent below, because a view may have only one parent.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_song_list, container, false);
            mSwipeRefreshSongLayout = (MultiSwipeRefreshLayout) mRootView.findViewById(R.id.swiperefresh);
            mListView = (ListView) mRootView.findViewById(android.R.id.list);
            mEmptyBtn = (Button) mRootView.findViewById(android.R.id.empty);
            mListView.setOnItemClickListener(this);
            registerForContextMenu(mListView);
            // setColorSchemeColors below reads four entries, so the returned array needs at least
            // four colors.
            int[] colors = DrawableUtil.getColorScheme(getActivity());
            mSwipeRefreshSongLayout.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);

            initHeaderView();
            // Sets the spinner from the app's current like-sync state before any broadcast
            // arrives.
            updateMyLikeState();
            registerDeleteSongReceiver();
            registerMusicReceiver();
            registerDownloadReceiver();
        }

        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }


        return mRootView;
    }

    private void initHeaderView() {
        View headerView = mRootView.findViewById(R.id.layout_top);
        mEditText = (EditText) headerView.findViewById(R.id.edit_text);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending message first means only the last edit within a 500 ms
                // window restarts the loader.
                mInputStr = mEditText.getText().toString();
                mHandler.removeMessages(MESSAGE_SEARCH);
                mHandler.sendEmptyMessageDelayed(MESSAGE_SEARCH, SEARCH_DELAY);
            }
        });

        View btnSearch = mRootView.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        // Headers are added here, before onViewCreated sets the adapter; the liked list gets no
        // header, so its positions need no offset.
        if (mType == TYPE_PHONE) {
            View scanHeaderView = View.inflate(getActivity(), R.layout.layout_music_scan_header, null);
            scanHeaderView.findViewById(R.id.scan).setOnClickListener(this);
            mListView.addHeaderView(scanHeaderView);
        }
        // The download list shows finished songs; its header opens the queue of the others.
        if (mType == TYPE_DOWNLOAD) {
            View queueHeaderView = View.inflate(getActivity(), R.layout.layout_download_header, null);
            queueHeaderView.findViewById(R.id.download_queue).setOnClickListener(this);
            mListView.addHeaderView(queueHeaderView);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with no cursor and is created once; initLoader with id 0 then fills
        // it through onLoadFinished, and the empty button shows while it has no rows.
        if (mSongAdapter == null && getActivity() != null) {
            mSongAdapter = CursorSongAdapter.newInstance(getActivity(), null, mType);
            mListView.setAdapter(mSongAdapter);
            mListView.setEmptyView(mEmptyBtn);
            mEmptyBtn.setOnClickListener(this);
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Example: in the phone list with one scan header, a long press on the third row gives
        // position 2, which becomes song index 1; a long press on the header gives -1 and adds no
        // items.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        position = position - mListView.getHeaderViewsCount();
        if (position >= 0) {
            // Clears items added by other handlers so only this list's actions appear.
            menu.clear();
            Song song = (Song) mSongAdapter.getItem(position);
            if (song != null) {
                menu.setHeaderTitle(song.getMusic_name());
                switch (mType) {
                    case TYPE_DOWNLOAD:
                        initDownloadMenu(menu, position);
                        break;
                    case TYPE_MY_LIKE:
                        initLikeMenu(menu, position);
                        break;
                    case TYPE_PHONE:
                        initPhoneMenu(menu);
                        break;
                }
            }
        }
    }

    /**
     * Item ids: 0 deletes the download, 1 likes or unlikes depending on the DB state, 2 adds to
     * the play list; the shared cursor is moved to the row to read its music_id column.
     */
    private void initDownloadMenu(ContextMenu menu, int position) {
        menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_delete_download);
        mCursor.moveToPosition(position);
        String musicID = mCursor.getString(mCursor.getColumnIndex("music_id"));
        if (DB.get().isMyLikedSong(musicID)) {
            menu.add(MENU_GROUP_ID, 1, 0, R.string.menu_unlike);
        } else {
            menu.add(MENU_GROUP_ID, 1, 0, R.string.menu_like);
        }
        menu.add(MENU_GROUP_ID, 2, 0, R.string.add_to_playlist);
    }

    /**
     * Item 1, deleting the downloaded file, is offered only when the app reports the song as
     * loaded; ids match those handled in onMyLikeItemSelected.
     */
    private void initLikeMenu(ContextMenu menu, int position) {
        menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_unlike);
        mCursor.moveToPosition(position);
        String musicID = mCursor.getString(mCursor.getColumnIndex("music_id"));
        boolean isLoaded = getApp().isMusicLoaded(musicID);
        if (isLoaded) {
            menu.add(MENU_GROUP_ID, 1, 0, R.string.menu_delete_download);
        }
        menu.add(MENU_GROUP_ID, 2, 0, R.string.add_to_playlist);
    }

    /**
     * The phone list has no id 1, so onPhoneItemSelected handles only id 0.
     */
    private void initPhoneMenu(ContextMenu menu) {
        menu.add(MENU_GROUP_ID, 0, 0, R.string.delete);
        menu.add(MENU_GROUP_ID, 2, 0, R.string.add_to_playlist);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Items from other groups return false so other fragments' handlers can take them.
        if (item.getGroupId() != MENU_GROUP_ID) {
            return false;
        }
        // Same header offset as in onCreateContextMenu; only the upper bound against the adapter
        // count is checked here.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        position = position - mListView.getHeaderViewsCount();
        if (mSongAdapter != null && position < mSongAdapter.getCount()) {
            Song song = (Song) mSongAdapter.getItem(position);
            if (song == null) {
                return true;
            }
            // Id 2 means "add to play list" for every list type; it is refused with a toast while
            // the radio plays.
            if (item.getItemId() == 2) {
                if (mMusicController.isPlayingRadio()) {
                    Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio,
                            Toast.LENGTH_SHORT).show();
                } else {
                    mMusicController.addSongToPlayList(song);
                    Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                }
            } else {
                switch (mType) {
                    case TYPE_DOWNLOAD:
                        onDownloadItemSelected(item.getItemId(), song);
                        break;
                    case TYPE_MY_LIKE:
                        onMyLikeItemSelected(item.getItemId(), song);
                        break;
                    case TYPE_PHONE:
                        onPhoneItemSelected(item.getItemId(), song);
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Id 1 flips the current liked state read from DB.
     */
    private void onDownloadItemSelected(int itemID, Song song) {
        switch (itemID) {
            case 0:
                deleteDownload(song);
                break;
            case 1:
                boolean isLiked = DB.get().isMyLikedSong(song.getMusic_id());
                SongUtil.onLike(getActivity(), song, !isLiked);
                break;
        }
    }

    private void onPhoneItemSelected(int itemID, Song song) {
        switch (itemID) {
            case 0:
                deletePhone(song.getMusic_id(), song.getUriString());
                break;
        }
    }

    /**
     * DeletePhoneTask gets the id as params[0] and the song's uri string as the file path in
     * params[1].
     */
    private void deletePhone(String music_id, String path) {
        new DeletePhoneTask().execute(music_id, path);
    }

    /**
     * The download is cancelled before DeleteDownloadTask removes the record and the files, so
     * both steps act on a song whose download has been stopped.
     */
    private void deleteDownload(Song song) {
        // cancel downloader task
        HttpDownloader.get().cancel(song.getMusic_id());
        // delete database record and file
        new DeleteDownloadTask().execute(song);
    }

    private void onMyLikeItemSelected(int itemID, Song song) {
        switch (itemID) {
            case 0:
                SongUtil.onLike(getActivity(), song, false);
                break;
            case 1:
                deleteDownload(song);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Without arguments, mType keeps its default 0, which is TYPE_DOWNLOAD, and mSingerId stays
     * null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            mType = getArguments().getInt(ARG_TYPE, TYPE_DOWNLOAD);
            mSingerId = getArguments().getString(ARG_SINGER_ID);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Unregistering first keeps the shared static receiver registered once even when several
     * instances call this.
     */
    private void registerDeleteSongReceiver() {
        unregisterDeleteSongReceiver();
        mReceiver = DeletePhoneSongReceiver.getInstance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalsanix.cherrymusic.services.DELETE_PHONE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterDeleteSongReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        // Only the liked list listens for like changes, matching the first branch of
        // broadcastReceiver.
        if (mType == TYPE_MY_LIKE) {
            filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_LIKE");
        }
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
     * State 1 shows the spinner, -1 and 2 hide it, and any other value leaves it unchanged.
     */
    private void updateMyLikeState() {
        int state = getApp().getmMyLikeState().getState();
        if (state == -1) {
            mSwipeRefreshSongLayout.setRefreshing(false);
        } else if (state == 1) {
            mSwipeRefreshSongLayout.setRefreshing(true);
        } else if (state == 2) {
            mSwipeRefreshSongLayout.setRefreshing(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Removing the pending search stops the handler from restarting a loader after destruction;
     * the unregister calls are wrapped in a try so a failure in one does not skip destroying the
     * adapter or closing the cursor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(MESSAGE_SEARCH);
        try {
            unregisterDeleteSongReceiver();
            unregisterMusicReceiver();
            unregisterDownloadReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSongAdapter != null) {
            mSongAdapter.destroy();
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (mCursor != null) {
            final int headerCount = mListView.getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
            if (mMusicController.isPlayingRadio() && mMusicController.isStatePlaying()) {
                DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {
                    @Override
                    public void onOK() {
                        // mCursor is read when OK is pressed, so the task uses the cursor current
                        // at that moment, not at the tap.
                        new LoadListTask(position - headerCount).execute(mCursor);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                // Example: in the download list with one queue header, tapping position 3 plays
                // song index 2.
                new LoadListTask(position - headerCount).execute(mCursor);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The empty-view button and the header open the scanner for the phone list and the
        // download queue for the download list; for the liked list they do nothing.
        switch (v.getId()) {
            // The empty-view button and the list's header open the scanner for the phone list
            // and the download queue for the download list.
            case android.R.id.empty:
            case R.id.scan:
            case R.id.download_queue:
                if (mType == TYPE_PHONE) {
                    startActivity(new Intent(getActivity(), MusicScanActivity.class));
                } else if (mType == TYPE_DOWNLOAD) {
                    startActivity(new Intent(getActivity(), DownloadActivity.class));
                }
                break;
            case R.id.btn_search:
                KeyBoardUtil.open(mEditText);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LogHelper.trace("onCreateLoader");
        mSwipeRefreshSongLayout.setRefreshing(true);
        CursorLoader loader = null;
        switch (mType) {
            case TYPE_DOWNLOAD:
                loader = DB.get().getDownLoadLoader(getActivity(), mSingerId, mInputStr);
                break;
            case TYPE_MY_LIKE:
                loader = DB.get().getMyLikeLoader(getActivity(), mSingerId, mInputStr);
                break;
            case TYPE_PHONE:
                loader = DB.get().getPhoneSongLoader(getActivity(), mSingerId, mInputStr);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mSwipeRefreshSongLayout.setRefreshing(false);
        mCursor = data;
        mSongAdapter.swapCursor(mCursor);
        mEmptyBtn.setText(getListEmptyText());
        int count = 0;
        if (data != null) {
            count = data.getCount();
        }
        mEditText.setHint(getString(R.string.song_count, count));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LogHelper.trace("onLoaderReset");
        mCursor = null;
        mSongAdapter.swapCursor(null);
        mEmptyBtn.setText(getListEmptyText());
        mEditText.setHint(getString(R.string.song_count, 0));
    }

    /**
     * A singer filter takes precedence over the search text, and the search text over the list
     * type, when choosing the empty message.
     */
    private String getListEmptyText() {
        String des;
        if (!TextUtils.isEmpty(mSingerId)) {
            des = getString(R.string.singer_song_list_empty);
        } else if (!TextUtils.isEmpty(mInputStr)) {
            des = getString(R.string.search_song_empty, mInputStr);
        } else {
            switch (mType) {
                case TYPE_DOWNLOAD:
                    des = getString(R.string.local_song_list_empty);
                    break;
                case TYPE_MY_LIKE:
                    des = getString(R.string.like_song_list_empty);
                    break;
                case TYPE_PHONE:
                    des = getString(R.string.phone_song_list_empty);
                    break;
                default:
                    des = getString(R.string.text_empty);
                    break;
            }
        }
        return des;
    }

    /**
     * Delete local file
     *
     * @param path file path
     * @return true when successful, false when fail
     */
    private boolean deleteFile(String path) {
        boolean result = false;
        File file = new File(path);
        if (!file.exists() || file.delete()) {
            result = true;
        }
        return result;
    }

    /**
     * Static nested class, so it reaches the playback state only through the static
     * mMusicController; getInstance creates it once under mObject.
     */
    private static class DeletePhoneSongReceiver extends BroadcastReceiver {

        public static DeletePhoneSongReceiver getInstance() {
            if (mReceiver == null) {
                synchronized (mObject) {
                    if (mReceiver == null) {
                        mReceiver = new DeletePhoneSongReceiver();
                    }
                }
            }
            return mReceiver;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.services.DELETE_PHONE_SONG")) {
                // Only broadcasts whose jump_action is 1 are handled; others return at once.
                int flags = intent.getIntExtra("jump_action", -1);
                if (1 != flags) {
                    return;
                }
                Song song = intent.getParcelableExtra("song");
                // A song not in the play list gives -1 and is ignored; when the current song is
                // removed, playback moves to the next song, or the player resets if the list is
                // now empty.
                int index = mMusicController.getSongIndex(song.getMusic_id());
                if (index > -1) {
                    if (song.getMusic_id().equals(mMusicController.getCurrentSongID())) {
                        mMusicController.removeSong(index);
                        int size = mMusicController.getPlayList().size();
                        if (size == 0) {
                            mMusicController.resetPlayer();
                        } else {
                            mMusicController.playNext();
                        }
                    } else {
                        mMusicController.removeSong(index);
                    }
                }
            }
        }
    }

    /**
     * Built with the tapped index already adjusted for headers.
     */
    private class LoadListTask extends AsyncTask<Cursor, Void, ArrayList<Song>> {

        final int position;

        public LoadListTask(int position) {
            this.position = position;
        }

        /**
         * Starts empty, so a null or closed cursor leaves nothing to play.
         */
        private ArrayList<Song> songs = new ArrayList<Song>();

        /**
         * Converts the whole cursor into songs on the main thread, as the adapter shares it; a
         * null or closed cursor yields an empty list, so onPostExecute plays nothing.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mCursor != null && !mCursor.isClosed()) {
                if (mType == TYPE_PHONE) {
                    songs = DB.get().getPhoneSongListByCursor(mCursor);
                } else {
                    songs = DB.get().getSongListByCursor(mCursor);
                }
            }
        }

        @Override
        protected ArrayList<Song> doInBackground(Cursor... params) {
            return songs;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> arrayList) {
            super.onPostExecute(arrayList);
            if (!isFragmentDetach()) {
                if (arrayList != null && position < arrayList.size()) {
                    if (mMusicController == null) {
                        return;
                    }
                    switch (mType) {
                        case TYPE_DOWNLOAD:
                            if (arrayList.get(position).getMusic_id().equals(mMusicController.getCurrentSongID())) {
                                mMusicController.toggle_playback();
                            } else {
                                mMusicController.playDownload(arrayList, position);
                            }
                            break;
                        case TYPE_MY_LIKE:
                            // For the liked list, the current song toggles when the network is on
                            // or its file exists; offline with no file, playMyLike is called even
                            // for the current song.
                            if (getApp().checkNetWorkEnable()) {
                                if (arrayList.get(position).getMusic_id().equals(mMusicController.getCurrentSongID())) {
                                    mMusicController.toggle_playback();
                                } else {
                                    mMusicController.playMyLike(arrayList, position);
                                }
                            } else {
                                if (arrayList.get(position).isFileExist()) {
                                    if (arrayList.get(position).getMusic_id().equals(mMusicController.getCurrentSongID())) {
                                        mMusicController.toggle_playback();
                                    } else {
                                        mMusicController.playMyLike(arrayList, position);
                                    }
                                } else {
                                    mMusicController.playMyLike(arrayList, position);
                                }
                            }
                            break;
                        case TYPE_PHONE:
                            if (arrayList.get(position).getMusic_id().equals(mMusicController.getCurrentSongID())) {
                                mMusicController.toggle_playback();
                            } else {
                                mMusicController.playSdcard(arrayList, position);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Removes the DB row before the file; the result of deleteFile is not checked, so no error is
     * shown.
     */
    private class DeletePhoneTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            DB.get().deletePhoneSong(params[0]);
            deleteFile(params[1]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * The && short-circuits: if the music file cannot be deleted, the temporary file is not tried
     * and the task returns false.
     */
    private class DeleteDownloadTask extends AsyncTask<Song, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Song... params) {
            DB.get().deleteDownLoad(params[0].getMusic_id());
            return deleteFile(StorageUtil.getMusicPath(params[0])) &&
                    deleteFile(StorageUtil.getMusicTmpPath(params[0]));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The detach check keeps getActivity from being used after the fragment has left its
            // activity.
            if (!aBoolean && !isFragmentDetach()) {
                Toast.makeText(getActivity(), "delete file fail", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
