/*
 * Shows a ranking of songs as an expandable list of groups, fetched over HTTP and reloaded by
 * pull-to-refresh or by tapping the empty-view button. The first onViewCreated builds the adapter
 * around rankList and starts the load. rankListHandler then fills rankList in place, or writes an
 * error text into the empty button. Taps on a song row go through confirmToPlay, which asks for
 * confirmation only while radio is playing. Two local broadcast receivers, registered with the
 * first view and removed in onDestroy, redraw rows on playback changes and show or hide per-song
 * download icons.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.RankListAdapter;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.RankSongItem;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.ImageDisplayOptionUtil;
import com.dalsanix.cherrymusic.utils.SongUtil;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

import java.util.ArrayList;

public class RankSongListFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = RankSongListFragment.class.getSimpleName();
    private View rootView;
    private ExpandableListView mListView;
    private Button btnEmptyView;
    private MultiSwipeRefreshLayout swipeRefresh;

    private RankListAdapter mAdapter;
    private ArrayList<RankSongItem> rankList;

    private MusicController musicController;

    public RankSongListFragment() {

    }

    public static RankSongListFragment newInstance() {
        return new RankSongListFragment();
    }

    @Override
    String classNameString() {
        return "RankSongListFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicController = getApp().getMusicController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused when the fragment's view is recreated,
        // so listener wiring and receiver registration happen once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_rank_list, container, false);
            swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            mListView = (ExpandableListView) rootView.findViewById(android.R.id.list);
            btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);

            mListView.setOnGroupClickListener(groupListener);
            mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener());

            // The returned array is read at indexes 0 to 3, so it must hold at least four colors.
            int[] colorRes = DrawableUtil.getColorScheme(getActivity());
            swipeRefresh.setColorSchemeColors(colorRes[0], colorRes[1], colorRes[2], colorRes[3]);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    startLoadRankListTask();
                }
            });
            // Both the list and the empty button are passed as swipeable children, so the refresh
            // gesture is wired for whichever of the two is showing.
            swipeRefresh.setSwipeableChildren(android.R.id.list, android.R.id.empty);
            rootView.findViewById(R.id.btn_back).setOnClickListener(this);
            // These receivers are unregistered only in onDestroy, which matches the
            // once-per-instance setup above rather than each view lifetime.
            registerMusicReceiver();
            registerDownloadReceiver();
        }
        // A reused rootView may still be attached to the previous container, and a view can have
        // only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Toggles the item's own expanded flag and redraws. Returning true consumes the click, so
     * ExpandableListView does not expand or collapse the group itself. As a field initializer it
     * already exists when onCreateView attaches it.
     */
    private final ExpandableListView.OnGroupClickListener groupListener = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {
            RankSongItem rankSongItem = (RankSongItem) mAdapter.getGroup(groupPosition);
            if (rankSongItem != null) {
                rankSongItem.setmExpanded(!rankSongItem.ismExpanded());
                mAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    private final ExpandableListView.OnChildClickListener childListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {

            RankSongItem rankSongItem = (RankSongItem) mAdapter.getGroup(groupPosition);
            if (rankSongItem != null) {
                confirmToPlay(rankSongItem.getSongArrayList(), childPosition);
            }
            return true;
        }
    };


    /**
     * While radio is playing, switching to the ranked list waits for the user's OK, and Cancel
     * leaves playback unchanged. Otherwise playRankList runs at once with the tapped child index.
     */
    private void confirmToPlay(final ArrayList<Song> songList, final int position) {
        if (musicController.isPlayingRadio()) {
            DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {

                @Override
                public void onOK() {
                    musicController.playRankList(songList, position);
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            musicController.playRankList(songList, position);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
        filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Playback broadcasts are ignored while radio is both selected and in the playing
            // state. In every other case they can redraw the list.
            if (musicController != null
                    && (!musicController.isPlayingRadio() || !musicController.isStatePlaying())) {
                String action = intent.getAction();
                if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
                    // Only state values 2 and 3 trigger a redraw. Any other value is ignored,
                    // including -1 when the extra is absent.
                    int state = intent.getIntExtra("state", -1);
                    if ((state == 3 || state == 2)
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
     * 下载广播接收者，接收下载状态更改的广播
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // findViewWithTag searches only the views currently inside mListView, so a row that is
            // scrolled out of view gets no update from this receiver.
            if (action.equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD") && mAdapter != null) {
                String music_id = intent.getStringExtra("file_id");
                int status = intent.getIntExtra("status", -1);
                intent.getIntExtra("percent", -1);
                //按歌曲id找到条目的下载图标；状态为0时显示，其它状态隐藏
                View v = mListView.findViewWithTag(music_id);
                // Only an ImageView carrying the song id as its tag is changed. Any other view
                // with the same tag is left alone.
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

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.empty:
                startLoadRankListTask();
                break;
            case R.id.btn_back:
                // Back pops the fragment back stack, which returns to whatever was shown before
                // this fragment was added.
                getFragmentManager().popBackStack();
            default:
                break;
        }
    }

    private void startLoadRankListTask() {
        // The spinner and the loading text are set before the request, so pull-to-refresh and the
        // empty-button retry give the same feedback. onFinish clears the spinner.
        swipeRefresh.setRefreshing(true);
        btnEmptyView.setText(R.string.list_loading);
        // The request is queued under TAG, which is the tag onDestroy passes to cancelRequest.
        addRequest(
                RequestManager.getRankSongs(
                        getString(R.string.update_time),
                        rankListHandler), TAG);
    }

    /**
     * Each callback first checks isFragmentDetach, because a response can arrive after the
     * fragment has left its activity. Calling getString or touching views at that point would
     * fail.
     */
    private OnHttpResultHandler<ArrayList<RankSongItem>> rankListHandler = new OnHttpResultHandler<ArrayList<RankSongItem>>() {
        @Override
        public void onSuccess(ArrayList<RankSongItem> result) {
            if (!isFragmentDetach())
                onRefreshComplete(result);
        }

        @Override
        public void onError(int code, String msg) {
            if (!isFragmentDetach())
                onRequestError(code, msg);
        }

        @Override
        public void onFinish() {
            if (!isFragmentDetach())
                swipeRefresh.setRefreshing(false);
        }
    };

    private void onRequestError(int code, String msg) {
        // A missing message, or the literal text NULL, is replaced by a generic failure string and
        // then wrapped with the code. For example, code 404 with an empty msg becomes http_fail
        // formatted with 404 and the request_fail text.
        if (TextUtils.isEmpty(msg)
                || msg.equals("NULL")) {
            msg = getString(R.string.request_fail);
        }
        msg = getString(R.string.http_fail, code, msg);
        // Clearing the groups empties the list so the empty button shows the error. Making this
        // fragment the button's listener lets a tap retry through onClick.
        rankList.clear();
        mAdapter.notifyDataSetChanged();
        btnEmptyView.setText(msg);
        btnEmptyView.setOnClickListener(this);
    }

    private void onRefreshComplete(ArrayList<RankSongItem> result) {
        // A null result keeps whatever groups were already shown. It only changes the empty text
        // and enables retry on tap.
        if (result == null) {
            btnEmptyView.setText(R.string.list_null);
            btnEmptyView.setOnClickListener(this);
        } else {
            //更新列表
            rankList.clear();
            rankList.addAll(result);
            mAdapter.notifyDataSetChanged();
            // An empty ranking is a valid answer, so the empty button's listener is removed and
            // tapping it does not retry. Pull-to-refresh still reloads.
            if (result.size() == 0) {
                btnEmptyView.setText(R.string.rank_list_empty);
                btnEmptyView.setOnClickListener(null);
            } else {
                // Every group is expanded after each successful load. For example, three rank
                // groups lead to expandGroup(0), expandGroup(1) and expandGroup(2).
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    mListView.expandGroup(i);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mAdapter acts as a first-time flag. When the retained rootView comes back, the existing
        // adapter and data are kept and no new request is sent.
        if (mAdapter == null) {
            // Without an activity there is no context for the adapter. Setup is skipped and
            // mAdapter stays null, so a later call can try again.
            if (getActivity() == null) return;
            rankList = new ArrayList<RankSongItem>();
            // longClickListener is what handles song taps in this list. Its onClick plays the
            // tapped child of the tapped group.
            mAdapter = new RankListAdapter(getActivity(), rankList, longClickListener);
            mListView.setAdapter(mAdapter);
            mListView.setEmptyView(btnEmptyView);
            startLoadRankListTask();
        }
    }

    private RankListAdapter.ListItemClickListener longClickListener = new RankListAdapter.ListItemClickListener() {

        @Override
        public void onClick(int groupPosition, int childPosition) {
            // The group index selects the rank, and the child index is passed on as the position
            // in that rank's song list.
            RankSongItem rankSongItem = (RankSongItem) mAdapter.getGroup(groupPosition);
            if (rankSongItem != null) {
                confirmToPlay(rankSongItem.getSongArrayList(), childPosition);
            }
        }

        @Override
        public void onLongClick(Song song) {
        }
    };

    private void showMenuDlg(final Song song) {
        if (song != null) {
            String like_text;
            if (DB.get().isMyLikedSong(song.getMusic_id())) {
                like_text = getString(R.string.menu_unlike);
            } else {
                like_text = getString(R.string.menu_like);
            }
            String[] menu = {like_text, getString(R.string.add_to_playlist)};
            new AlertDialog.Builder(getActivity())
                    .setTitle(song.getMusic_name())
                    .setItems(menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    boolean isLiked = DB.get().isMyLikedSong(song.getMusic_id());
                                    SongUtil.onLike(getActivity(), song, !isLiked);
                                    break;
                                case 1:
                                    if (musicController.isPlayingRadio()) {
                                        Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
                                    } else {
                                        musicController.addSongToPlayList(song);
                                        Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    }).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers and any pending request are released here, which matches their one-time
        // setup in onCreateView and startLoadRankListTask.
        unregisterMusicReceiver();
        unregisterDownloadReceiver();
        cancelRequest(TAG);
        if (mAdapter != null) {
            // The adapter is destroyed and set to null, so a later onViewCreated on this instance
            // would build a fresh one and reload.
            mAdapter.destroy();
            mAdapter = null;
        }
        musicController = null;
    }
}
