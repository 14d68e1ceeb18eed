/*
 * Shows a list of recommended songs fetched over HTTP, with a header that shows the song count and
 * an add-all button, and lets the user play a song, queue it or toggle its liked state. The view
 * tree is built once and cached in rootView, and the adapter and first load are set up once in
 * onViewCreated. Later view recreations reuse the same views and data. Load results replace the
 * contents of songArrayList in place, the list the adapter draws from. An empty or failed result
 * turns the list's empty view into a retry button. Two local broadcast receivers keep rows in step
 * with player and download events until onDestroy, which unregisters them, cancels requests tagged
 * with TAG and drops the controller.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.SongAdapter;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class RecommendFragment extends BaseChildFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = RecommendFragment.class.getSimpleName();

    /**
     * Cached across onCreateView calls so the header, adapter and loaded songs survive the
     * fragment's view being torn down and rebuilt.
     */
    private View rootView;
    private ListView mListView;

    private TextView textHeader;

    private Button btnEmptyView;

    private SongAdapter mAdapter;
    /**
     * Backing list given to the adapter and to playRecommend; it is cleared and refilled in place,
     * never replaced, so the adapter sees changes after notifyDataSetChanged.
     */
    private ArrayList<Song> songArrayList;

    private MusicController musicController;

    private MultiSwipeRefreshLayout swipeRefreshSong;

    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    public RecommendFragment() {
    }

    @Override
    String classNameString() {
        return "RecommendFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once per fragment instance; onDestroy sets it to null and the music receiver
        // checks for that.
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
        // Only the first call builds views, adds the header and registers receivers, so none of
        // these happen twice when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pet_dressup, container, false);
            swipeRefreshSong = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            mListView = (ListView) rootView.findViewById(android.R.id.list);
            btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);

            TextView textViewTitle = (TextView) rootView.findViewById(R.id.text_title);
            textViewTitle.setText(R.string.recommend_list_title);

            mListView.setOnItemClickListener(this);
            rootView.findViewById(R.id.btn_back).setOnClickListener(this);


            int[] colors = DrawableUtil.getColorScheme(getActivity());
            // Takes the first four entries, so getColorScheme must return at least four colours.
            swipeRefreshSong.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);

            // The header is added here, before setAdapter runs in onViewCreated, the order
            // ListView requires on older platform releases.
            initHeaderView();
            registerMusicReceiver();
            registerDownloadReceiver();
        }


        // A reused rootView may still be attached to its previous container; detaching it avoids
        // the framework's child-already-has-a-parent error when it is added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void initHeaderView() {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_song_header, null);
        textHeader = (TextView) headerView.findViewById(R.id.text);
        View btnAll = headerView.findViewById(R.id.btn_add_to_playlist);
        btnAll.setOnClickListener(this);
        mListView.addHeaderView(headerView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The null check makes creation and the first fetch happen only once; returning to this
        // fragment shows the songs already held without fetching again.
        if (mAdapter == null && getActivity() != null) {
            songArrayList = new ArrayList<Song>();
            mAdapter = SongAdapter.newInstance(songArrayList, getActivity());
            mListView.setAdapter(mAdapter);
            // The empty view is a button whose text and click listener are set by the load
            // outcome, so it shows the status and may also act as retry.
            mListView.setEmptyView(btnEmptyView);
            startLoadRecommendTask();
        }
    }

    private void startLoadRecommendTask() {
        swipeRefreshSong.setRefreshing(true);
        // Registering under TAG lets cancelRequest(TAG) in onDestroy drop a request still in
        // flight.
        addRequest(RequestManager.getRecommend(new OnHttpResultHandler<ArrayList<Song>>() {
            @Override
            public void onSuccess(ArrayList<Song> result) {
                // Results can arrive after the fragment has detached, when getString and view
                // updates are no longer valid, so each callback returns early.
                if (isFragmentDetach()) return;
                onLoadSuccess(result);
            }

            @Override
            public void onError(int code, String message) {
                if (isFragmentDetach()) return;
                onLoadError(code, message);
            }

            @Override
            public void onFinish() {
                if (isFragmentDetach()) return;
                // Runs after either outcome and turns off the spinner started above.
                swipeRefreshSong.setRefreshing(false);
            }
        }), TAG);
    }

    private void onLoadSuccess(ArrayList<Song> list) {
        // A null result empties the list and makes the empty button a retry. The header text is
        // not touched, so it keeps the previous count.
        if (list == null) {
            songArrayList.clear();
            mAdapter.notifyDataSetChanged();
            btnEmptyView.setText(R.string.list_null);
            btnEmptyView.setOnClickListener(this);
        } else {
            songArrayList.clear();
            songArrayList.addAll(list);
            textHeader.setText(getString(R.string.song_count, list.size()));
            mAdapter.notifyDataSetChanged();

            // An empty but non-null list shows a count of 0 and removes the click listener, so
            // tapping the empty view does not refetch.
            if (list.size() == 0) {
                btnEmptyView.setText(R.string.recommend_list_empty);
                btnEmptyView.setOnClickListener(null);
            }
        }

    }

    private void onLoadError(int code, String message) {
        // A blank message or the literal "NULL" is replaced by request_fail text. For example,
        // code 500 with a null message formats http_fail with 500 and that text.
        if (TextUtils.isEmpty(message) || message.equals("NULL")) {
            message = getString(R.string.request_fail);
        }
        String text = getString(R.string.http_fail, code, message);
        songArrayList.clear();
        mAdapter.notifyDataSetChanged();
        btnEmptyView.setText(text);
        // Makes the empty button a retry, handled by the android.R.id.empty case in onClick.
        btnEmptyView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_add_to_playlist:
                // Adding to the playlist is refused while the radio is playing; only a toast is
                // shown.
                if (musicController.isPlayingRadio()) {
                    Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Queues whatever list the adapter reports, all loaded songs at once.
                musicController.addSongListToPlayList(mAdapter.getSongArrayList());
                Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                break;
            // Reachable only after onLoadSuccess with null or onLoadError set this fragment as the
            // empty view's listener.
            case android.R.id.empty:
                startLoadRecommendTask();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These receivers were registered in the first onCreateView.
        unregisterMusicReceiver();
        unregisterDownloadReceiver();
        cancelRequest(TAG);
        // The music receiver checks for null, so broadcasts that arrive after this point no longer
        // refresh the list.
        musicController = null;
    }

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        // 音乐状态变化
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        // 正常加载完歌曲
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
     * Redraws the visible rows only when not playing the radio, and then only for a state update
     * whose state is 2 or 3 or for a song update.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (musicController != null && !musicController.isPlayingRadio() && action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                // A missing extra gives -1, which matches neither state, so nothing is redrawn.
                int state = intent.getIntExtra("state", -1);
                if (state == 3 || state == 2) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else if (musicController != null && !musicController.isPlayingRadio() && action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG")) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };


    /**
     * Toggles a per-song ImageView inside the list on download broadcasts; status 0 shows it, and
     * any other status, including a missing one (-1), hides it.
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD")) {
                if (mAdapter == null) return;
                String music_id = intent.getStringExtra("file_id");
                int state = intent.getIntExtra("status", -1);
                int percent = intent.getIntExtra("percent", -1);

                // Finds the view whose tag equals the file id among the list's current children,
                // so songs scrolled off screen are not updated here.
                View view = mListView.findViewWithTag(music_id);
                if (view != null && view instanceof ImageView) {
                    if (state != 0) {
                        // 下载失败或正在下载的移除图标
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };


    private static final int MENU_GROUP_ID = 1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Assumes the menu was opened on the ListView, whose menu info is an
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int longClickPosition = info.position;

        menu.clear();
        // Positions include header rows. With one header, the second song sits at position 2 and
        // maps to adapter item 1.
        Song song = (Song) mAdapter.getItem(longClickPosition - mListView.getHeaderViewsCount());
        if (song != null) {
            String music_name = song.getMusic_name();
            menu.setHeaderTitle(music_name);
            String musicID = song.getMusic_id();

            // The liked state in the database decides the label. Item id 0 toggles like and item
            // id 1 adds to the playlist; onContextItemSelected relies on these ids.
            if (DB.get().isMyLikedSong(musicID)) {
                menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_unlike);
            } else {
                menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_like);
            }

            menu.add(MENU_GROUP_ID, 1, 1, R.string.add_to_playlist);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Recomputes the song from the menu info with the same header offset used when the menu
        // was built.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int longClickPosition = info.position;


        Song song = (Song) mAdapter.getItem(longClickPosition - mListView.getHeaderViewsCount());
        if (song != null) {

            if (item.getItemId() == 1) {
                if (musicController.isPlayingRadio()) {
                    Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                } else {
                    musicController.addSongToPlayList(song);
                    Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                }
            } else {
                switch (item.getItemId()) {
                    case 0:
                        // Reads the liked state again at selection time and passes its inverse, so
                        // the toggle follows the database, not the label shown.
                        boolean isLiked = DB.get().isMyLikedSong(song.getMusic_id());
                        SongUtil.onLike(getActivity(), song, !isLiked);
                        break;
                }
            }

        }
        // Returns true, so the selection counts as handled even when no song was found.
        return true;
    }

    @Override
    public void onChildShow() {

    }

    @Override
    public void onChildHide() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts the header count; a tap on the header gives a negative position and is
        // ignored.
        position -= mListView.getHeaderViewsCount();
        if (position >= 0) {
            confirmToPlay(position);
        }
    }

    private void confirmToPlay(final int position) {
        // Asks for confirmation only when the radio is both active and playing; in every other
        // case it plays at once.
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
        // Passes the whole list and the index, so the controller starts at the tapped song within
        // the recommended list.
        musicController.playRecommend(songArrayList, position);
    }
}
