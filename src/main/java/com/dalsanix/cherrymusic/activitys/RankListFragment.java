/*
 * Shows song rank lists as groups in an expandable list inside a paged container, loading them
 * lazily the first time the page is selected. Songs are played through the app's MusicController,
 * with a confirmation dialog first while radio is playing; a long press opens a menu to like the
 * song or add it to the play list. Two local broadcast receivers, registered when the view is
 * first built and removed in onDestroy, redraw the rows on playback changes and toggle per-song
 * download icons. Load, error and empty handling follow the same path as the request handler:
 * onRefreshComplete or onRequestError while attached, then onFinish stops the spinner.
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

public class RankListFragment extends BasePageFragment implements
		View.OnClickListener {
	/**
	 * Key under which addRequest files this fragment's requests, so onDestroy can cancel them with
	 * cancelRequest.
	 */
	private static final String TAG = RadioListFragment.class.getSimpleName();

	private Button btnEmptyView;
	private MusicController musicController;
	private MultiSwipeRefreshLayout swipeRefresh;
	private ExpandableListView mListView;
	private View rootView;

	private RankListAdapter mAdapter;
	private ArrayList<RankSongItem> rankList;

	public static RankListFragment newInstance() {
		return new RankListFragment();
	}

	@Override
	String classNameString() {
		return "RankListFragment";
	}

	public RankListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taken in onCreate and set to null in onDestroy; the playback receiver checks for null
		// before using it.
		musicController = getApp().getMusicController();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// Views, listeners and both receivers are set up only when rootView is first inflated, so
		// each receiver is registered once per instance and matched by one unregister in
		// onDestroy.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_rank_list,
					container, false);

			swipeRefresh = (MultiSwipeRefreshLayout) rootView
					.findViewById(R.id.swiperefresh);
			mListView = (ExpandableListView) rootView.findViewById(android.R.id.list);
			btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);

			mListView.setOnGroupClickListener(groupListener);
			mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener());

			int[] mColor = DrawableUtil.getColorScheme(getActivity());
			swipeRefresh.setColorSchemeColors(mColor[0], mColor[1], mColor[2],
					mColor[3]);
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					startLoadRankListTask();
				}
			});
			// Passes both the list id and the empty button id to the refresh layout.
			swipeRefresh.setSwipeableChildren(android.R.id.list, android.R.id.empty);

			registerMusicReceiver();
			registerDownloadReceiver();
		}

		// 因为共用一个Fragment视图，所以当前这个视图已被加载到Activity中，必须先清除后再加入Activity
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * While radio is playing the user must confirm before the rank list replaces it, and cancel
	 * leaves playback alone; otherwise songList starts playing at position right away.
	 */
	private void confirmToPlay(final ArrayList<Song> songList, final int position) {
		if (musicController.isPlayingRadio()) {
			DialogUtil.showConfirmPlay(getActivity(),
					new DialogUtil.DialogListener() {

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

	/**
	 * Listens for playback state and current song changes so the rows can be redrawn.
	 */
	private void registerMusicReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");
		filter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				broadcastReceiver, filter);
	}

	private void unregisterMusicReceiver() {
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(broadcastReceiver);
	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates are ignored once the controller is released, or while radio is both selected
			// and actually playing.
			if (musicController == null
					|| (musicController.isPlayingRadio() && musicController.isStatePlaying())) {
				return;
			}

			String action = intent.getAction();
			if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
				// A missing extra reads as -1, so only an explicit state of 2 or 3 triggers a
				// redraw.
				final int state = intent.getIntExtra("state", -1);
				if ((state == 3 || state == 2)
						&& mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("com.dalsanix.cherrymusic.action.UPDATE_SONG") && mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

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
	 * Finds the view tagged with the song's file id; only an ImageView is touched, shown when
	 * status is 0 and hidden for any other status, including -1 when the extra is missing. Rows
	 * not currently on screen are not found, so nothing changes for them.
	 */
	private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD")
					) {
				if (mAdapter == null) {
					return;
				}

				String music_id = intent.getStringExtra("file_id");
				int downloadStatus = intent.getIntExtra("status", -1);
				intent.getIntExtra("percent", -1);

				View v = mListView.findViewWithTag(music_id);

				if (v != null && v instanceof ImageView) {
					if (downloadStatus != 0) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};

	/**
	 * Returning true consumes the tap, so only the item's own expanded flag flips and the adapter
	 * redraws.
	 */
	private final ExpandableListView.OnGroupClickListener groupListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			RankSongItem item = (RankSongItem) mAdapter.getGroup(groupPosition);

			if (item != null) {
				item.setmExpanded(!item.ismExpanded());
				mAdapter.notifyDataSetChanged();
			}

			return true;
		}
	};

	/**
	 * Plays the tapped group's songs starting at the tapped child.
	 */
	private final ExpandableListView.OnChildClickListener childListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			RankSongItem item = (RankSongItem) mAdapter.getGroup(groupPosition);
			if (item != null) {
				confirmToPlay(item.getSongArrayList(), childPosition);
			}

			return true;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.empty:
			startLoadRankListTask();
			break;
		}
	}

	/**
	 * Turns the spinner on and shows loading text; the handler's onFinish turns it off.
	 */
	private void startLoadRankListTask() {
		swipeRefresh.setRefreshing(true);
		btnEmptyView.setText(R.string.list_loading);

		addRequest(RequestManager.getRankSongs(getString(R.string.update_time),
				rankListHandler), TAG);
	}

	/**
	 * An empty or "NULL" message becomes the request_fail text, formatted with errno into
	 * http_fail; the list is cleared so the empty button shows the tip and retries on tap.
	 */
	private void onRequestError(int errno, String errMsg) {
		if (TextUtils.isEmpty(errMsg) || errMsg.equals("NULL")) {
			errMsg = getString(R.string.request_fail);
		}
		String tip = getString(R.string.http_fail, errno, errMsg);

		rankList.clear();
		mAdapter.notifyDataSetChanged();

		btnEmptyView.setText(tip);
		btnEmptyView.setOnClickListener(this);
	}

	/**
	 * A null result keeps the current rows and offers a retry; an empty list clears the rows and
	 * removes the retry; a non-empty list replaces the rows and expands each group.
	 */
	private void onRefreshComplete(ArrayList<RankSongItem> result) {
		if (result == null) {
			btnEmptyView.setText(R.string.list_null);
			btnEmptyView.setOnClickListener(this);
			return;
		}

		rankList.clear();
		rankList.addAll(result);
		mAdapter.notifyDataSetChanged();

		if (result.size() == 0) {
			btnEmptyView.setText(R.string.rank_list_empty);
			btnEmptyView.setOnClickListener(null);
		} else {
			for(int i = 0; i < mAdapter.getGroupCount(); i++) {
				mListView.expandGroup(i);
			}
		}
	}

	/**
	 * The page's first selection with an activity builds the adapter and starts the load; after
	 * that mAdapter is set and later selections do nothing. mListView must already exist, so
	 * onCreateView must have run first.
	 */
	@Override
	public void onSelected() {
		if (mAdapter == null && getActivity() != null) {
			rankList = new ArrayList<RankSongItem>();
			mAdapter = new RankListAdapter(getActivity(), rankList, longClickListener);
			mListView.setAdapter(mAdapter);
			mListView.setEmptyView(btnEmptyView);

			startLoadRankListTask();
		}
	}

	@Override
	public void onUnSelected() {
	}

	/**
	 * Releases everything set up earlier: both receivers, pending requests under TAG, the
	 * adapter's own resources and the controller reference.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterMusicReceiver();
		unregisterDownloadReceiver();

		cancelRequest(TAG);

		if(mAdapter != null) {
			mAdapter.destroy();
			mAdapter = null;
		}

		musicController = null;
	}

	/**
	 * Each callback checks isFragmentDetach first, so no view is touched after the fragment leaves
	 * its activity.
	 */
	private OnHttpResultHandler<ArrayList<RankSongItem>> rankListHandler = new OnHttpResultHandler<ArrayList<RankSongItem>>() {

		@Override
		public void onSuccess(ArrayList<RankSongItem> result) {
			if (!isFragmentDetach()) {
				onRefreshComplete(result);
			}
		}

		@Override
		public void onError(int errno, String errMsg) {
			if (!isFragmentDetach()) {
				onRequestError(errno, errMsg);
			}
		}

		@Override
		public void onFinish() {
			if (!isFragmentDetach()) {
				swipeRefresh.setRefreshing(false);
			}
		}
	};

	/**
	 * Row callbacks handed to the adapter: a tap plays that group's songs from childPosition, and
	 * a long press opens the song menu.
	 */
	private RankListAdapter.ListItemClickListener longClickListener = new RankListAdapter.ListItemClickListener() {

		@Override
		public void onClick(int groupPosition, int childPosition) {
			RankSongItem item = (RankSongItem) mAdapter.getGroup(groupPosition);
			if (item != null) {
				confirmToPlay(item.getSongArrayList(), childPosition);
			}
		}

		@Override
		public void onLongClick(Song song) {
			showMenuDlg(song);
		}
	};

	/**
	 * Entry 0 toggles the liked state and entry 1 adds the song to the play list. The liked state
	 * is read once for the label and again when tapped, so the toggle uses the database's state at
	 * tap time.
	 */
	private void showMenuDlg(final Song song) {
		if (song == null)
			return;

		String likeMenuStr;
		boolean likeMenuCheck = DB.get().isMyLikedSong(song.getMusic_id());
		if (likeMenuCheck) {
			likeMenuStr = getString(R.string.menu_unlike);
		} else {
			likeMenuStr = getString(R.string.menu_like);
		}
		final String[] menus = new String[]{likeMenuStr, getString(R.string.add_to_playlist)};

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(song.getMusic_name())
				.setItems(menus, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								boolean likeMenuItemCheck = DB.get().isMyLikedSong(song.getMusic_id());

								SongUtil.onLike(getActivity(), song, !likeMenuItemCheck);
								break;

							case 1:
								// While radio is playing, adding is refused with a toast and the
								// play list is left unchanged.
								if (musicController.isPlayingRadio()) {
									Toast.makeText(getActivity(), R.string.add_to_playlist_while_playing_radio, Toast.LENGTH_SHORT).show();
									break;
								}

								musicController.addSongToPlayList(song);
								Toast.makeText(getActivity(), R.string.add_to_playlist_success, Toast.LENGTH_SHORT).show();
								break;
						}
					}
				}).show();
	}
}
