/*
 * Shows a list of recommended songs fetched over HTTP and lets the user pick one through the
 * hosting activity's onSongSelectListener, or like/unlike a song or add it to the play list from a
 * context menu. onCreateView builds the root view once, caches it and registers two local
 * broadcast receivers. onViewCreated creates the adapter once and starts the first load.
 * startLoadRecommendTask sends the request, and its handler routes results to onLoadSuccess or
 * onLoadError, which refill songArrayList in place; the adapter holds that same list. The
 * receivers redraw rows on playback and download broadcasts, and onDestroy unregisters them and
 * cancels pending requests.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.onSongSelectListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

/**
 * 推荐页面
 */
public class CORecommendFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Also used as the request tag in addRequest, so cancelRequest(TAG) in onDestroy drops pending
     * recommend loads.
     */
    private final static String TAG = CORecommendFragment.class.getSimpleName();
    /**
     * Context menu items are added under this group, and onContextItemSelected ignores any item
     * from another group.
     */
    private static final int MENU_GROUP_ID = 1;
    private Button btnEmptyView;


    /**
     * Root view, kept across onCreateView calls so the list and its state survive view recreation.
     */
    private MultiSwipeRefreshLayout swipeRefreshSong;

    private ListView mListView;

    private SelectSongAdapter mAdapter;

    private TextView textHeader;

    /**
     * Host activity cast to the listener in onAttach; it is null if the cast fails or after
     * onDestroy, so callers check it before use.
     */
    private onSongSelectListener activity;
    private MusicController musicController;
    /**
     * The same list object is handed to the adapter, so it is only cleared and refilled, never
     * replaced.
     */
    private ArrayList<Song> songArrayList;

    public static CORecommendFragment newInstance() {
        return new CORecommendFragment();
    }

    @Override
    String classNameString() {
        return "CORecommendFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicController = getApp().getMusicController();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is caught and printed, leaving activity null; item clicks then do nothing
        // and every row shows as unselected.
        try {
            this.activity = (onSongSelectListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflation, listeners and receiver registration run only on the first call, so each
        // receiver is registered once per fragment instance, matching the single unregister in
        // onDestroy.
        if (swipeRefreshSong == null) {
            swipeRefreshSong = (MultiSwipeRefreshLayout) inflater.inflate(
                    R.layout.fragment_co_recommend_song, container, false);
            mListView = (ListView) swipeRefreshSong.findViewById(android.R.id.list);
            btnEmptyView = (Button) swipeRefreshSong.findViewById(android.R.id.empty);
            mListView.setOnItemClickListener(this);
            // The first four entries of the scheme are used, so it must hold at least four
            // colours.
            int[] colors = DrawableUtil.getColorScheme(getActivity());
            swipeRefreshSong.setColorSchemeColors(colors[0], colors[1],
                    colors[2], colors[3]);
            swipeRefreshSong.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    startLoadRecommendTask();
                }
            });
            // Both the list and the empty button are passed, since either one may be the visible
            // child when the user swipes.
            swipeRefreshSong.setSwipeableChildren(android.R.id.list, android.R.id.empty);
            initHeaderView();
            registerMusicReceiver();
            registerDownloadReceiver();
        }

        // A reused view can still be attached to the previous container, and Android rejects
        // adding a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) swipeRefreshSong.getParent();
        if (parent != null) {
            parent.removeView(swipeRefreshSong);
        }

        return swipeRefreshSong;
    }

    private void initHeaderView() {
        View headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_song_header, null);
        textHeader = (TextView) headerView.findViewById(R.id.text);
        headerView.findViewById(R.id.btn_add_to_playlist).setVisibility(View.GONE);
        // The header sits at list position 0, so click and context-menu positions are shifted by
        // getHeaderViewsCount(): tapping the first song gives position 1 and index 0.
        mListView.addHeaderView(headerView);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs once per instance; when the view is recreated, the existing adapter and loaded
        // songs are kept and no new load starts.
        if (mAdapter == null && getActivity() != null) {
            songArrayList = new ArrayList<>();
            mAdapter = new SelectSongAdapter(getActivity(),
                    songArrayList);

            mListView.setAdapter(mAdapter);
            mListView.setEmptyView(btnEmptyView);
            startLoadRecommendTask();
        }
    }


    private void startLoadRecommendTask() {
        // Shows the spinner and a loading text on the empty button until the handler reports back.
        swipeRefreshSong.setRefreshing(true);

        btnEmptyView.setText(R.string.list_loading);

        // Each callback checks isFragmentDetach before touching views; onFinish hides the spinner
        // whether the load succeeded or failed.
        addRequest(RequestManager.getRecommend(
                new OnHttpResultHandler<ArrayList<Song>>() {
                    @Override
                    public void onSuccess(ArrayList<Song> result) {
                        if (!isFragmentDetach()) {
                            onLoadSuccess(result);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (!isFragmentDetach()) {
                            onLoadError(code, message);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (!isFragmentDetach()) {
                            swipeRefreshSong.setRefreshing(false);
                        }
                    }
                }), TAG);
    }

    /**
     * A null list is treated as a failure: rows are cleared and the empty button becomes
     * tap-to-retry. The song count in the header is left as it was.
     */
    private void onLoadSuccess(ArrayList<Song> list) {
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

            // An empty but non-null result shows a count of 0 and removes the click listener, so
            // tapping the empty button no longer reloads.
            if (list.size() == 0) {//没有推荐
                btnEmptyView.setText(R.string.recommend_list_empty);
                btnEmptyView.setOnClickListener(null);
            }
        }
    }

    /**
     * An empty message or the literal "NULL" is replaced by the generic request_fail text. For
     * example, code 500 with "NULL" gives http_fail formatted with 500 and request_fail. Rows are
     * cleared so the empty button shows, and tapping it retries.
     */
    private void onLoadError(int code, String message) {
        String msg;
        if (TextUtils.isEmpty(message) || message.equals("NULL")) {
            msg = getString(R.string.request_fail);
        } else {
            msg = message;
        }
        String text = getString(R.string.http_fail, code, msg);
        songArrayList.clear();
        mAdapter.notifyDataSetChanged();
        btnEmptyView.setText(text);
        btnEmptyView.setOnClickListener(this);
    }

    /**
     * btn_back leaves the page; the empty button, tappable only after a failed or null load,
     * loads the list again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case android.R.id.empty:
                startLoadRecommendTask();
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMusicReceiver();
        unregisterDownloadReceiver();
        cancelRequest(TAG);
        // Once this is null, broadcastReceiver returns at once for any broadcast still delivered.
        musicController = null;
        activity = null;
    }

    /**
     * Redraws rows so the selection markers follow the current state. Nothing happens while a
     * radio is playing. A STATE_UPDATE redraws only for state 2 or 3; an UPDATE_SONG always
     * redraws.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (musicController == null)
                return;
            if (musicController.isPlayingRadio())//播放电台时不进行操作
                return;
            if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                // A missing extra gives -1, which causes no redraw.
                int state = intent.getIntExtra("state", -1);
                if ((state == 3 || state == 2)) {
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG")) {
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();

            }
        }
    };


    private void registerMusicReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                broadcastReceiver);
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                downloadBroadcastReceiver, filter);
    }

    /**
     * Finds the view in the list whose tag equals the file_id extra. If it is an ImageView, status
     * 0 shows it and any other status hides it.
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD")) {
                if (mAdapter != null) {
                    String music_id = intent.getStringExtra("file_id");
                    // A missing status extra gives -1, which hides the view.
                    int state = intent.getIntExtra("status", -1);
                    intent.getIntExtra("percent", -1);
                    View view = mListView.findViewWithTag(music_id);
                    // 只更新当前显示页面的可见项
                    if (view != null && view instanceof ImageView) {
                        if (state != 0)
                            view.setVisibility(View.GONE);
                        else
                            view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                downloadBroadcastReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = info.position;
        // Clearing first removes any items already placed in the menu, so only this fragment's two
        // entries remain.
        menu.clear();
        // The adapter index is the list position minus the header count, as in onItemClick.
        Song song = (Song) mAdapter.getItem(position - mListView.getHeaderViewsCount());
        if (song != null) {
            String music_name = song.getMusic_name();
            menu.setHeaderTitle(music_name);
            String musicID = song.getMusic_id();
            // The first entry's label reflects the song's current like state in the database.
            if (DB.get().isMyLikedSong(musicID))
                menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_unlike);
            else
                menu.add(MENU_GROUP_ID, 0, 0, R.string.menu_like);
            menu.add(MENU_GROUP_ID, 1, 1, R.string.add_to_playlist);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns false for items from other groups so another handler can take them, and true
        // otherwise, even if no song was found.
        super.onContextItemSelected(item);
        if (item.getGroupId() != MENU_GROUP_ID)
            return false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        Song song = (Song) mAdapter.getItem(position - mListView.getHeaderViewsCount());
        if (song != null) {
            if (item.getItemId() == 1) {
                // Adding to the play list is refused with a toast while a radio is playing.
                if (musicController.isPlayingRadio()) {
                    Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                } else {
                    musicController.addSongToPlayList(song);
                    Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                }
            } else {
                switch (item.getItemId()) {
                    case 0:
                        // The like state is read again from the database when the item is chosen,
                        // and its opposite is passed to SongUtil.onLike, so the entry toggles the
                        // state.
                        boolean like = DB.get().isMyLikedSong(song.getMusic_id());
                        SongUtil.onLike(getActivity(), song, !like);
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // A negative index means the header was tapped, and it is ignored. After the host records
        // the click, redrawing updates every row's selection marker from containSong.
        int i = position - mListView.getHeaderViewsCount();
        if (i >= 0 && activity != null) {
            activity.onSongClicked(songArrayList.get(i));
            mAdapter.notifyDataSetChanged();
        }
    }


    public class SelectSongAdapter extends BaseAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private final int ic_default_song;

        private ArrayList<Song> songs;

        public SelectSongAdapter(Context context, ArrayList<Song> songs) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            ic_default_song = R.drawable.ic_cd;

            this.songs = songs;

        }


        @Override
        public int getCount() {
            // A null list counts as empty.
            return songs != null ? songs.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return songs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view is reused only when it carries a ViewHolder tag; otherwise a new row
            // is inflated and tagged.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(
                        R.layout.layout_select_song_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            Song song = songs.get(position);
            holder.textSongName.setText(song.getMusic_name());
            holder.textSongName.setEnabled(hasCopyright(song));
            String singerName = song.getSinger();

            if (TextUtils.isEmpty(singerName)) {
                holder.textSingerName.setText(R.string.unknow_singer);
            } else {
                holder.textSingerName.setText(singerName);
            }

            String cover;
            // Phone songs take their cover from the local database, others from the song itself.
            // Both go through getFullSmallPicURL and load as a circle, with the CD icon as
            // placeholder and on error. An empty cover sets the icon directly.
            if (song.isPhoneMusic()) {
                cover = DB.get()
                        .getLocalMusicCover(song.getMusic_id());
            } else {
                cover = song.getCover();
            }
            if (!TextUtils.isEmpty(cover)) {
                Glide.with(context).load(HttpURLUtil.getFullSmallPicURL(cover))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleTransform(context))
                        .placeholder(R.drawable.ic_cd)
                        .error(R.drawable.ic_cd).into(holder.imagePhoto);
            } else {
                holder.imagePhoto.setImageResource(ic_default_song);
            }

            // Whether a row is marked comes from the host's containSong, so the marker follows its
            // single current choice.
            if (activity != null)
                holder.viewSelect.setSelected(activity.containSong(song));
            else
                holder.viewSelect.setSelected(false);
            return convertView;
        }

        public boolean hasCopyright(Song song) {
            return song != null && song.isCopyright();
        }

        @Override
        public boolean isEnabled(int position) {
            Song song = (Song) this.getItem(position);
            return hasCopyright(song);
        }

        public void destroy() {

        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        class ViewHolder {
            final ImageView imagePhoto;

            final TextView textSongName;

            final TextView textSingerName;

            final ImageView viewSelect;

            public ViewHolder(View convertView) {
                imagePhoto = (ImageView) convertView.findViewById(R.id.image_photo);
                textSongName = (TextView) convertView.findViewById(R.id.text_song_name);
                textSingerName = (TextView) convertView.findViewById(R.id.text_singer);
                viewSelect = (ImageView) convertView.findViewById(R.id.view_select);
            }

        }

    }

}
