/*
 * Shows the user's favourite selections in a list and favourite artists in a collapsible grid.
 * Both are read from the local database on a background thread and reloaded whenever a broadcast
 * reports that their table changed. Pull-to-refresh starts the sync tasks, and their progress
 * broadcasts make the receiver read the app-wide task states to show or hide the refresh
 * indicator. The list adapter calls back through onFav and onPlay, which start HTTP requests
 * tagged with TAG; each shows a cancellable progress dialog, and onDestroy unregisters the
 * receiver and cancels requests under that tag.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.adapters.MyFavArtistGridAdapter;
import com.dalsanix.cherrymusic.activitys.adapters.SelectionAdapter;
import com.dalsanix.cherrymusic.activitys.adapters.SelectionBtnListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.FavArtist;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;
import com.dalsanix.cherrymusic.task.MyFavArtistTask;
import com.dalsanix.cherrymusic.task.MyFavTask;
import com.dalsanix.cherrymusic.task.TaskState;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.ImageDisplayOptionUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;
import com.dalsanix.cherrymusic.views.MyScrollView;
import com.dalsanix.cherrymusic.views.NoScrollGridView;
import com.dalsanix.cherrymusic.views.NoScrollListView;

import java.util.ArrayList;
import java.util.Random;

public class MyFav2Fragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SelectionBtnListener {

	/**
	 * Besides naming the class, TAG is the tag passed to addRequest, so cancelRequest(TAG) in
	 * onDestroy targets the requests this fragment started.
	 */
	private static final String TAG = MyFav2Fragment.class.getSimpleName();
	private View rootView;
	private NoScrollListView mListView;
	private MultiSwipeRefreshLayout swipeRefresh;
	private SelectionAdapter listAdapter;
	private MyFavArtistGridAdapter gridAdapter;
	private MusicController musicController;
	private ProgressDialog dlg;
	/**
	 * Drawable resource ids for the expand arrow, set in onCreate and chosen in onClick from the
	 * grid's expand state.
	 */
	private int btn_arrow_up;
	private int btn_arrow_down;
	private ImageView expIcon;

	public static MyFav2Fragment newInstance() {
		return new MyFav2Fragment();
	}

	@Override
	String classNameString() {
		return "MyFav2Fragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		musicController = getApp().getMusicController();

		btn_arrow_up = R.drawable.theme_pink_btn_arrow_up;
		btn_arrow_down = R.drawable.theme_pink_btn_arrow_down;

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

		// The inflated view is cached in rootView, so this setup (listeners, adapters, first
		// loads, receiver registration) runs once per fragment instance, not on every view
		// recreation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_my_fav_list, container, false);

			swipeRefresh = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
			scrollView = (MyScrollView) rootView.findViewById(R.id.scroll_view);
			NoScrollGridView mGridView = (NoScrollGridView) rootView.findViewById(R.id.artist_list);
			mListView = (NoScrollListView) rootView.findViewById(R.id.fav_list);
			expIcon = (ImageView) rootView.findViewById(R.id.exp_icon);

			rootView.findViewById(R.id.artist_title).setOnClickListener(this);

			mListView.setOnItemClickListener(this);
			mListView.setOnScrollListener(ImageDisplayOptionUtil.getScrollListener());

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					if (gridAdapter != null) {
						FavArtist artist = (FavArtist) gridAdapter.getItem(position);
						// The Singer is built only to turn the int artist id into the string id
						// passed as the extra.
						Singer singer = new Singer("" + artist.getArtistId(), artist.getArtistName());
						startActivity(new Intent(getActivity(), SingerActivity.class).putExtra("singer_id", singer.getSinger_id()));
					}
				}
			});

			int[] colors = DrawableUtil.getColorScheme(getActivity());
			// Relies on getColorScheme returning at least four colours; indexes 0 to 3 are read.
			swipeRefresh.setColorSchemeColors(colors[0], colors[1], colors[2], colors[3]);
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// 更新我的收藏。更新后，receiver方法会根据更新状态，即时刷新 swipeRefresh 显示
					new MyFavTask(getActivity()).run();
					new MyFavArtistTask(getActivity()).run();
				}
			});
			swipeRefresh.setSwipeableChildren(R.id.scroll_view);

			// The adapters get the selections and favArtists objects; the load callbacks refill
			// these same lists in place and then notify, so the adapters see new data.
			listAdapter = new SelectionAdapter(getActivity(), selections, this);
			gridAdapter = new MyFavArtistGridAdapter(getActivity(), favArtists);

			mListView.setAdapter(listAdapter);
			mGridView.setAdapter(gridAdapter);

			new LoadFavSelection().execute();
			new LoadFavArtist().execute();

			// Both sync states drive one indicator, so the later call wins where they differ: with
			// the selection state at 1 and the artist state at 2, the indicator ends up hidden.
			updateMyFavState(getApp().getmMyFavState());
			updateMyFavState(getApp().getmMyFavArtistState());

			// Registered once here and unregistered only in onDestroy, so table and state updates
			// keep arriving while the cached view is detached.
			registerFavReceiver();
		}

		// The cached rootView may still be attached to an old parent; detach it before reuse.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		// A cached rootView can still belong to the previous container, and a view cannot be added
		// to a second parent.
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}



	/**
	 * LocalBroadcastManager delivers only broadcasts sent inside this process, matched here on the
	 * single state-update action.
	 */
	private void registerMusicReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalsanix.cherrymusic.action.STATE_UPDATE");// 更新音乐状态
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(musicBroadcastReceiver, filter);
	}

	private void unregisterMusicReceiver() {

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(musicBroadcastReceiver);
	}

	private final BroadcastReceiver musicBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction(); // 状态更新action

			if (action.equals("com.dalsanix.cherrymusic.action.STATE_UPDATE")) {
				onMusicStateUpdate();
			}
		}
	};

	private void onMusicStateUpdate() {

		if (selections != null && selections.size() > 0) {

			int firstVisiblePosition = mListView.getFirstVisiblePosition();
			int headerViewCount = mListView.getHeaderViewsCount();
			int count = mListView.getLastVisiblePosition() - firstVisiblePosition;

			for (int i = 0; i < count; i++) {

				View listView = mListView.getChildAt(i);

				if (listView != null) {
					ImageButton btn_next = (ImageButton) listView.findViewById(R.id.btn_play);
					if (btn_next != null) {

						// Child i sits at adapter position firstVisiblePosition + i, and header
						// rows come before the data; with first 5, one header and i 2, the
						// selection index is 6.
						int index = firstVisiblePosition + i - headerViewCount;

						if (index >= 0) {

							Selection selection = selections.get(index);
							if (musicController.isCurrentSelectionPlaying(selection.getBest_id())) {
							}
						}
					}
				}
			}
		}

	}

	/**
	 * The first two actions report sync task progress; the last two report that a favourites table
	 * was rewritten and must be reread.
	 */
	private void registerFavReceiver() {

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV");
		filter.addAction("com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST");
		filter.addAction("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_SELECTION_UPDATED");
		filter.addAction("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_ARTIST_UPDATED");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
	}

	private void unregisterFavReceiver() {

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	// 判断如果当前的状态为state_ing，那么刷新指示器为刷新中
	// 如果当前状态是state_end，那么刷新指示器为刷新结束
	// SwipeLayout的指示器显示，靠swipeRefresh.setRefreshing(true/false);来设置
	private void updateMyFavState(TaskState taskState) {

		// State -1 marks a failed task: a toast shows the code and message from the task state,
		// and the indicator is hidden.
		if (taskState.getState() == -1) {
			int code = taskState.getCode();
			String message = taskState.getMessage();
			Toast.makeText(getActivity(), getString(R.string.http_fail, code, message), Toast.LENGTH_SHORT).show();
			swipeRefresh.setRefreshing(false);

		} else if (taskState.getState() == 1) {

			// State 1 shows the refresh indicator; states 2 and -1 hide it. Any other state leaves the
			// indicator as it is.
			swipeRefresh.setRefreshing(true);

		} else if (taskState.getState() == 2) {

			swipeRefresh.setRefreshing(false);
		}

	}

	// receiver用于更新收藏状态和收藏列表内容
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The state extra is only logged, with -9 when it is absent; the branches below read
			// the state stored on the app object instead.
			LogHelper.trace("on recevie : " + action + "->" + intent.getIntExtra("state", -9));
			if (action.equals("com.dalsanix.cherrymusic.ACTION_MY_FAV")) {
				updateMyFavState(getApp().getmMyFavState());
			} else if (action.equals("com.dalsanix.cherrymusic.ACTION_MY_FAV_ARTIST")) {
				updateMyFavState(getApp().getmMyFavArtistState());
			} else if (action.equals("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_SELECTION_UPDATED")) {
				// Each table update starts a new AsyncTask that reloads the whole table rather
				// than applying a change.
				new LoadFavSelection().execute();
			} else if (action.equals("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_ARTIST_UPDATED")) {
				new LoadFavArtist().execute();
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is tied to the fragment's lifetime, not the view's, matching its single
		// registration in onCreateView.
		unregisterFavReceiver();
		// Clearing the shared lists empties them for any adapter still holding them.
		selections.clear();
		favArtists.clear();
		if (listAdapter != null) {
			listAdapter = null;
		}

		if (gridAdapter != null) {
			gridAdapter = null;
		}

		musicController = null;
		cancelRequest(TAG);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.artist_title :

				if (gridAdapter != null) {
					// Flips the grid between collapsed and expanded; the up arrow is shown while
					// expanded.
					boolean expand = !gridAdapter.isExpand();
					gridAdapter.setExpand(expand);
					expIcon.setImageResource(expand ? btn_arrow_up : btn_arrow_down);
				}

				break;

			default :
				break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The clicked position counts header rows, so they are subtracted to index selections; a
		// click on a header gives a negative index and is ignored.
		int headViewCount = mListView.getHeaderViewsCount();
		int index = position - headViewCount;
		if (index >= 0) {
			Selection selection = selections.get(index);
			startActivity(new Intent(getActivity(), SelectionActivity.class).putExtra("selection", selection));
		}

	}

	/**
	 * The adapters hold these list objects, so loads clear and refill them and never reassign the
	 * fields.
	 */
	private ArrayList<Selection> selections = new ArrayList<Selection>();
	private ArrayList<FavArtist> favArtists = new ArrayList<FavArtist>();

	@Override
	public void onFav(View v, int loveState, final Selection selection, final boolean fav) {

		// Without a login no request is sent; only a toast is shown.
		if (!getApp().isLogined()) {

			Toast.makeText(getActivity(), R.string.login_first, Toast.LENGTH_SHORT).show();

		} else {

			// The selection id is sent as a string and the new favourite state as 1 for add, 0 for
			// remove.
			final Request<Void> request = RequestManager.iFav("" + selection.getBest_id(), fav ? 1 : 0, new OnHttpResultHandler<Void>() {

				@Override
				public void onSuccess(Void data) {

					// The local table is written first and the broadcast comes after, so this
					// fragment's receiver reloads from a table that already holds the change. The
					// write happens even when detached; only the broadcast needs an activity.
					DB.get().updateMyFavDB(selection, fav);
					if (getActivity() != null) {
						LocalBroadcastManager.getInstance(getActivity())
								.sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_TABLE_FAV_SELECTION_UPDATED"));
					}

				}

				@Override
				public void onError(int code, String solution) {
					// Callbacks can arrive after the fragment is detached, when UI calls would
					// have no activity to use.
					if (!isFragmentDetach()) {
						onHttpError(code, solution);
					}
				}

				@Override
				public void onFinish() {
					if (!isFragmentDetach()) {
						if (dlg != null && dlg.isShowing()) {
							dlg.dismiss();
						}
					}
				}

			});

			// The dialog can be cancelled by the user, which cancels the request. dlg is shared
			// with startLoadSelectionSongTask, so whichever request finishes dismisses the dialog
			// stored last.
			dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					request.cancel();
				}
			});

			addRequest(request, TAG);

		}
	}

	@Override
	public void onPlay(final Selection selection) {

		// While a radio stream is playing, switching to a selection first asks the user to
		// confirm.
		if (musicController.isPlayingRadio() && musicController.isStatePlaying()) {

			DialogUtil.showConfirmPlay(getActivity(), new DialogUtil.DialogListener() {

				@Override
				public void onOK() {
					playSelection(selection);
				}

				@Override
				public void onCancel() {

				}
			});

		} else {

			playSelection(selection);

		}
	}

	private void playSelection(Selection selection) {

		// A new selection has its songs fetched and played; if this selection is already playing
		// or paused, playback is only toggled.
		if (!musicController.isCurrentSelectionPlaying(selection.getBest_id()) && !musicController.isCurrentSelectionPause(selection.getBest_id())) {
			startLoadSelectionSongTask(selection.getBest_id());
		} else {
			musicController.toggle_playback();
		}

	}

	private void startLoadSelectionSongTask(final int best_id) {
		// Same request flow as onFav: build the request, show a cancellable dialog bound to it,
		// then queue it under TAG.
		final Request request = RequestManager.getBestListSong("" + best_id, new OnHttpResultHandler<ArrayList<Song>>() {

			@Override
			public void onSuccess(ArrayList<Song> data) {
				if (!isFragmentDetach()) {
					onRefreshSongComplete(best_id, data);
				}
			}

			@Override
			public void onError(int code, String solution) {
				if (!isFragmentDetach()) {
					onHttpError(code, solution);
				}
			}

			@Override
			public void onFinish() {
				if (!isFragmentDetach()) {
					if (dlg != null && dlg.isShowing()) {
						dlg.dismiss();
					}
				}

			}
		});

		dlg = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait), true, true, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				request.cancel();
			}
		});

		addRequest(request, TAG);
	}

	private void onRefreshSongComplete(int best_id, ArrayList<Song> data) {
		// A null list and an empty list produce different toasts; playback starts only with at
		// least one song.
		if (data == null) {

			Toast.makeText(getActivity(), R.string.list_null, Toast.LENGTH_SHORT).show();

		} else if (data.size() == 0) {

			Toast.makeText(getActivity(), R.string.list_empty, Toast.LENGTH_SHORT).show();

		} else {

			MusicController musicController = getApp().getMusicController();
			int index = 0;
			// 随机播放模式时从随机位置开始
			if (musicController.getRandomType() == 2) {
				Random random = new Random();
				index = random.nextInt(data.size());
			}

			musicController.playSelectionList(best_id, data, index);

		}

	}

	private class LoadFavSelection extends AsyncTask<Void, Void, ArrayList<Selection>> {

		@Override
		protected ArrayList<Selection> doInBackground(Void... params) {

			// Runs off the main thread; the result is handed to onPostExecute, which runs on the
			// main thread where the adapters may be touched.
			return DB.get().getAllFavSelection();
		}

		@Override
		protected void onPostExecute(ArrayList<Selection> result) {

			super.onPostExecute(result);

			// A load that finishes after the fragment is detached is dropped, not applied to the
			// adapter.
			if (!isFragmentDetach()) {
				onLoadSelectionDone(result);
			}
		}
	}

	private class LoadFavArtist extends AsyncTask<Void, Void, ArrayList<FavArtist>> {

		@Override
		protected ArrayList<FavArtist> doInBackground(Void... params) {

			return DB.get().getAllFavArtist();
		}

		@Override
		protected void onPostExecute(ArrayList<FavArtist> result) {
			super.onPostExecute(result);
			if (!isFragmentDetach()) {
				onLoadArtistDone(result);
			}

		}
	}

	private void onLoadSelectionDone(ArrayList<Selection> data) {
		// A null result keeps the current list; an empty result clears it.
		if (data != null) {
			selections.clear();
			selections.addAll(data);
			listAdapter.notifyDataSetChanged();
		}
	}

	private void onLoadArtistDone(ArrayList<FavArtist> data) {

		// Same rule as for selections: null leaves the grid as it is, empty clears it.
		if (data != null) {
			favArtists.clear();
			favArtists.addAll(data);
			gridAdapter.notifyDataSetChanged();
		}
	}

	private boolean atTop = true;
	/**
	 * Assigned once in onCreateView from R.id.scroll_view, the same child id registered as
	 * swipeable on the refresh layout.
	 */
	private MyScrollView scrollView;
}
