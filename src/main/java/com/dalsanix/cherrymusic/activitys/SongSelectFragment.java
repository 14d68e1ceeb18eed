/*
 * Lists songs of one kind (liked, downloaded or on the phone, chosen by the type argument and
 * optionally narrowed to a singer id) and passes tapped songs to the host activity. onAttach reads
 * the arguments, the view is inflated once and reused, and onViewCreated starts loader 0.
 * onCreateLoader picks a DB query from the type, the singer id and the current search text, and
 * typing in the header box restarts that loader after a pause. onLoadFinished gives the cursor to
 * SelectSongAdapter, which asks the host which rows to mark as selected.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.onSongSelectListener;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.KeyBoardUtil;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.views.MultiSwipeRefreshLayout;

public class SongSelectFragment extends BasePageFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static final String ARG_TYPE = "type";
	public static final String ARG_SINGER_ID = "singer_id";
	public static final String ARG_SINGER_NAME = "singer_name";
	/**
	 * Values of the type argument; onCreateLoader, getListEmptyText and the adapter's row
	 * conversion all branch on them.
	 */
	public static final int TYPE_MY_LIKE = 0;
	public static final int TYPE_DOWNLOAD = 1;
	public static final int TYPE_PHONE = 2;

	private View rootView;
	private MultiSwipeRefreshLayout swipeRefreshSong;
	private ListView mListView;
	private Button btnEmptyView;
	private EditText editText;
	private SelectSongAdapter mAdapter;

	private int type;
	private String singer_id;
	/**
	 * Last cursor delivered by the loader: null before the first load and after a reset, and
	 * onItemClick ignores taps while it is null.
	 */
	private Cursor cursor;
	/**
	 * Current search text, set on every edit and read by onCreateLoader and getListEmptyText; it
	 * is null until the user types.
	 */
	private String input;
	/**
	 * The host activity when it implements onSongSelectListener, otherwise null, which is why
	 * every use checks it first.
	 */
	private onSongSelectListener activity;
	private static final int MESSAGE_SEARCH = 1;
	/**
	 * Debounce delay in milliseconds between the last edit and the search reload.
	 */
	private static final int SEARCH_DELAY = 500;

	/**
	 * Each MESSAGE_SEARCH restarts loader 0, so onCreateLoader runs again with the latest input.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_SEARCH:
				getLoaderManager().restartLoader(0, null,
						SongSelectFragment.this);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Packs the arguments into a Bundle so they survive fragment re-creation; the shorter
	 * overloads pass null for the singer id and name.
	 */
	public static SongSelectFragment newInstance(int type, String singer_ID,
			String singer_name) {
		SongSelectFragment fragment = new SongSelectFragment();
		Bundle args = new Bundle();
		args.putInt(SongSelectFragment.ARG_TYPE, type);
		args.putString(SongSelectFragment.ARG_SINGER_ID, singer_ID);
		args.putString(SongSelectFragment.ARG_SINGER_NAME, singer_name);
		fragment.setArguments(args);
		return fragment;
	}

	public static SongSelectFragment newInstance(int type, String singer_ID) {
		return newInstance(type, singer_ID, null);
	}

	public static SongSelectFragment newInstance(int type) {
		return newInstance(type, null, null);
	}

	@Override
	String classNameString() {
		return "SongSelectFragment";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			activity = (onSongSelectListener) getActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in rootView and reused when the view is recreated, so lookups
		// and header setup run only once.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_song_list, container,
					false);
			swipeRefreshSong = (MultiSwipeRefreshLayout) rootView
					.findViewById(R.id.swiperefresh);
			mListView = (ListView) rootView.findViewById(android.R.id.list);
			btnEmptyView = (Button) rootView.findViewById(android.R.id.empty);
			mListView.setOnItemClickListener(this);
			int[] colors = DrawableUtil.getColorScheme(getActivity());
			swipeRefreshSong.setColorSchemeColors(colors[0], colors[1],
					colors[2], colors[3]);
			initHeaderView();
		}
		// A reused view may still be attached to its old container, and Android refuses to add a
		// view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void initHeaderView() {
		editText = (EditText) rootView.findViewById(R.id.layout_top)
				.findViewById(R.id.edit_text);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				input = editText.getText().toString();
				handler.removeMessages(MESSAGE_SEARCH);
				handler.sendEmptyMessageDelayed(MESSAGE_SEARCH, SEARCH_DELAY);
			}
		});
		rootView.findViewById(R.id.btn_search).setOnClickListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mAdapter survives view recreation along with rootView, so the adapter is attached and
		// the loader initialised only on the first call.
		if (mAdapter == null && getActivity() != null) {
			mAdapter = new SelectSongAdapter(getActivity(), null, type);
			mListView.setAdapter(mAdapter);
			mListView.setEmptyView(btnEmptyView);
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs before onCreate. With no arguments at all, type keeps its field default 0
		// (TYPE_MY_LIKE); when only the type key is missing, TYPE_DOWNLOAD is used.
		if (getArguments() != null) {
			type = getArguments().getInt(SongSelectFragment.ARG_TYPE,
					TYPE_DOWNLOAD);
			singer_id = getArguments()
					.getString(SongSelectFragment.ARG_SINGER_ID);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending debounced search so the handler does not restart the loader after
		// destroy.
		handler.removeMessages(MESSAGE_SEARCH);
		if (mAdapter != null) {
			mAdapter.destroy();
		}
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		activity = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (cursor == null) {
			return;
		}
		// ListView positions include header views. With one header, position 0 is the header and
		// is ignored, and position 3 maps to adapter item 2.
		int headerCount = mListView.getHeaderViewsCount();
		if (position - headerCount < 0) {
			return;
		}
		if (activity != null && mAdapter != null) {
			Song song = (Song) mAdapter.getItem(position - headerCount);
			activity.onSongClicked(song);
			// Rebinds the rows so that the selection marks, which bindView reads from the host's
			// containSong, reflect the click.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// The search button only opens the keyboard; the search itself is driven by text
			// changes.
			KeyBoardUtil.open(editText);
			break;
		default:
			break;
		}
	}

	@Override
	public void onSelected() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onUnSelected() {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		LogHelper.trace("onCreateLoader");
		// The refresh spinner stays on until onLoadFinished turns it off.
		swipeRefreshSong.setRefreshing(true);
		CursorLoader mCursorLoader = null;
		// Each type asks DB.get() for its own loader, passing singer_id and input, and either may
		// be null.
		switch (type) {
		case TYPE_MY_LIKE:
			mCursorLoader = DB.get().getMyLikeLoader(getActivity(), singer_id,
					input);
			break;
		case TYPE_DOWNLOAD:
			mCursorLoader = DB.get().getDownLoadLoader(getActivity(),
					singer_id, input);
			break;
		case TYPE_PHONE:
			mCursorLoader = DB.get().getPhoneSongLoader(getActivity(),
					singer_id, input);
			break;
		default:
			break;
		}
		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		swipeRefreshSong.setRefreshing(false);
		// The cursor is stored so onItemClick knows a load has happened. swapCursor does not close
		// the previous cursor, which stays owned by the loader.
		this.cursor = data;
		mAdapter.swapCursor(cursor);
		btnEmptyView.setText(getListEmptyText());
		int count = 0;
		if (data != null) {
			count = data.getCount();
		}
		// Shows the row count in the search hint: 12 rows format R.string.song_count with 12, and
		// a null cursor gives 0.
		editText.setHint(getString(R.string.song_count, count));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		LogHelper.trace("onLoaderReset");
		// The loader is releasing its cursor, so both the field and the adapter drop it before it
		// is closed.
		this.cursor = null;
		mAdapter.swapCursor(null);
		btnEmptyView.setText(getListEmptyText());
		editText.setHint(getString(R.string.song_count, 0));

	}

	/**
	 * Picks the empty-list message by priority: a singer id wins, then a non-empty search text
	 * (inserted into the message), then the list type.
	 */
	private String getListEmptyText() {
		String tip = null;
		if (!TextUtils.isEmpty(singer_id)) {
			tip = getString(R.string.singer_song_list_empty);
		} else if (!TextUtils.isEmpty(input)) {
			tip = getString(R.string.search_song_empty, input);
		} else {
			switch (type) {
			case TYPE_MY_LIKE:
				tip = getString(R.string.like_song_list_empty);
				break;
			case TYPE_DOWNLOAD:
				tip = getString(R.string.local_song_list_empty);
				break;
			case TYPE_PHONE:
				tip = getString(R.string.phone_song_list_empty);
				break;
			default:
				tip = getString(R.string.text_empty);
				break;
			}
		}
		return tip;
	}

	public class SelectSongAdapter extends CursorAdapter {
		private final LayoutInflater inflater;
		private final int ic_default_song;
		private final int type;

		public SelectSongAdapter(Context context, Cursor c, int type) {
			// Passing false turns off automatic requery, so new data arrives only through
			// swapCursor.
			super(context, c, false);
			inflater = LayoutInflater.from(context);
			this.type = type;
			this.ic_default_song = R.drawable.ic_cd;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			View view = inflater.inflate(R.layout.layout_select_song_item,
					viewGroup, false);
			ViewHolder holder = new ViewHolder(view);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			Song song;
			// Phone rows are converted with getPhoneSongByCursor and every other type with
			// getSongByCursor; getItem makes the same choice, so clicks and displayed rows agree.
			if (type == TYPE_PHONE) {
				song = DB.get().getPhoneSongByCursor(cursor);
			} else {
				song = DB.get().getSongByCursor(cursor);
			}
			holder.textSongName.setText(song.getMusic_name());
			holder.textSongName.setEnabled(hasCopyright(song));
			String singerName = song.getSinger();
			if (TextUtils.isEmpty(singerName)) {
				holder.textSingerName.setText(R.string.unknow_singer);
			} else {
				holder.textSingerName.setText(singerName);
			}
			String cover;
			// Phone songs look up their cover by music id, while others carry it on the Song.
			// Either way a non-empty value goes through getFullSmallPicURL and loads as a circle,
			// with ic_cd as placeholder and error image.
			if (song.isPhoneMusic()) {
				cover = DB.get().getLocalMusicCover(song.getMusic_id());
			} else {
				cover = song.getCover();
			}
			if (!TextUtils.isEmpty(cover)) {
				Glide.with(context)
						.load(HttpURLUtil.getFullSmallPicURL(cover))
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.transform(new CircleTransform(context))
						.placeholder(R.drawable.ic_cd).error(R.drawable.ic_cd)
						.into(holder.imagePhoto);
			} else {
				holder.imagePhoto.setImageResource(ic_default_song);
			}
			// The selection mark shows whether the host already holds this song; with no host,
			// nothing appears selected.
			if (activity != null) {
				holder.viewSelect.setSelected(activity.containSong(song));
			} else {
				holder.viewSelect.setSelected(false);
			}
		}

		@Override
		public Object getItem(int position) {
			Song song = null;
			if (getCursor() != null && getCount() > 0) {
				getCursor().moveToPosition(position);
				if (type == TYPE_PHONE) {
					song = DB.get().getPhoneSongByCursor(getCursor());
				} else {
					song = DB.get().getSongByCursor(getCursor());
				}
			}
			return song;
		}

		public boolean hasCopyright(Song song) {
			return song != null && song.isCopyright();
		}

		@Override
		public boolean isEnabled(int position) {
			Song song = (Song) getItem(position);
			return hasCopyright(song);
		}

		/**
		 * Caches a row's four child views; newView stores it as the view's tag so bindView can
		 * skip repeated findViewById calls.
		 */
		class ViewHolder {
			final ImageView imagePhoto;
			final TextView textSongName;
			final TextView textSingerName;
			final ImageView viewSelect;

			public ViewHolder(View convertView) {
				imagePhoto = (ImageView) convertView
						.findViewById(R.id.image_photo);
				textSongName = (TextView) convertView
						.findViewById(R.id.text_song_name);
				textSingerName = (TextView) convertView
						.findViewById(R.id.text_singer);
				viewSelect = (ImageView) convertView
						.findViewById(R.id.view_select);
			}
		}

		public void destroy() {
		}
	}
}
