/*
 * Lists in-progress downloads from a database cursor loader and shows each row's state, updated
 * live from local ACTION_DOWNLOAD broadcasts. bindView tags each row's state text with the music
 * id and its failure icon with "image_" plus the id, and the receiver finds rows by those same
 * tags. Tapping a row cancels a download that has a status, or starts one whose status is -1
 * again. A row's cancel button stops the download, then deletes its database entry and files in
 * the background. The loader's cursor goes through onLoadFinished into the adapter, and a loader
 * reset clears it.
 */
package com.dalsanix.cherrymusic.activitys;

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
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import java.io.File;

public class DownloadActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView mListView;
	private DownloadAdapter mAdapter;

	@Override
	String classNameString() {
		return "DownloadActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_download);

		mListView = (ListView) findViewById(android.R.id.list);
		View emptyView = findViewById(android.R.id.empty);
		mListView.setEmptyView(emptyView);

		findViewById(R.id.btn_close).setOnClickListener(this);

		// Starts without a cursor; the loader supplies one through onLoadFinished.
		mAdapter = new DownloadAdapter(this, null);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);


		// Loader id 0 with no arguments; onCreateLoader supplies the database's downloading
		// loader.
		getSupportLoaderManager().initLoader(0, null, this);

        // Paired with the unregister in onDestroy.
        registerDownloadReceiver();
    }

	private void registerDownloadReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalsanix.cherrymusic.ACTION_DOWNLOAD");
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadBroadcastReceiver, filter);
	}

	private void unregisterDownloadReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        unregisterDownloadReceiver();
    }

	private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalsanix.cherrymusic.ACTION_DOWNLOAD") && mAdapter != null) {
				String music_id = intent.getStringExtra("file_id");
				// Status and percent fall back to -1 when absent, so a broadcast without a status
				// is shown as a failure.
				int state = intent.getIntExtra("status", -1);
				int percent = intent.getIntExtra("percent", -1);

				// Only rows currently on screen can be found; rows off screen get their state from
				// bindView when they are shown again.
				View view = mListView.findViewWithTag(music_id);
				View downloadFail = mListView.findViewWithTag("image_" + music_id);
				// Both tagged views come from the same row, because bindView sets the two tags
				// together.
				if (view != null && view instanceof TextView) {
					// Same mapping as bindView: -1 shows the failure icon, 0 shows the waiting
					// text, and any other percent shows text such as "42%".
					if (state == -1) {
						view.setVisibility(View.GONE);
						downloadFail.setVisibility(View.VISIBLE);
					} else {
						if (percent == 0) {
							view.setVisibility(View.VISIBLE);
							downloadFail.setVisibility(View.GONE);
							((TextView) view).setText(R.string.wait_for_download);
						} else {
							view.setVisibility(View.VISIBLE);
							downloadFail.setVisibility(View.GONE);
							((TextView) view).setText(percent + "%");
						}
					}
				}
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return DB.get().getDownloadingLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor hands the new cursor to the adapter without closing the old one, which stays
		// owned by the loader.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions include header views, so the check ignores taps on headers.
		int headerCount = mListView.getHeaderViewsCount();
		if (position - headerCount >= 0 && mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().moveToPosition(position);

			Song song = DB.get().getSongByCursor(mAdapter.getCursor());
			if (song != null) {
				// A status other than -1 cancels the download; -1, which bindView shows as a
				// failure, starts the download again.
				int status = HttpDownloader.get().getStatus(song.getMusic_id());

				if (status != -1) {
					HttpDownloader.get().cancel(song.getMusic_id());
				} else {
					HttpDownloader.get().Download(song);
				}
			}
		}
	}

	private void deleteDownload(Song song) {
		// Cancels first so the downloader stops before its record and files are removed.
		HttpDownloader.get().cancel(song.getMusic_id());
		new DeleteDownloadTask().execute(song);
	}

	private class DeleteDownloadTask extends AsyncTask<Song, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Song... params) {
			DB.get().deleteDownLoad(params[0].getMusic_id());
			// Returns true only if both files are gone; because of the short-circuit, the
			// temporary file is tried only when the main file's deletion succeeds.
			return (deleteSDCardFile(StorageUtil.getMusicPath(params[0])) && deleteSDCardFile(StorageUtil
					.getMusicTmpPath(params[0])));
		}
	}

	private boolean deleteSDCardFile(String path) {
		File file = new File(path);
		// A file that does not exist counts as success, so deleting an entry twice still returns
		// true.
		if (!file.exists() || file.delete()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * CursorAdapter without auto-requery; newView inflates a row and attaches a ViewHolder, and
	 * bindView fills that holder from the current cursor row.
	 */
	private class DownloadAdapter extends CursorAdapter {

		private final LayoutInflater inflater;

		public DownloadAdapter(Context context, Cursor c) {
			super(context, c, false);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.layout_download_item, parent, false);
			final ViewHolder holder = new ViewHolder(view);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			final Song song = DB.get().getSongByCursor(cursor);
			holder.textSong.setText(song.getMusic_name());
			holder.textSinger.setText(song.getSinger());
			int state = HttpDownloader.get().getStatus(song.getMusic_id());
			// These tags must match the receiver's lookups: the music id for the state text and
			// "image_" plus the id for the failure icon.
			holder.textState.setTag(song.getMusic_id());
			holder.imageDownloadFail.setTag("image_" + song.getMusic_id());
			if (state == -1) {
				holder.textState.setVisibility(View.GONE);
				holder.imageDownloadFail.setVisibility(View.VISIBLE);
			} else if (state == 0) {
				holder.textState.setVisibility(View.VISIBLE);
				holder.imageDownloadFail.setVisibility(View.GONE);
				holder.textState.setText(R.string.wait_for_download);
			} else {
				holder.textState.setVisibility(View.VISIBLE);
				holder.imageDownloadFail.setVisibility(View.GONE);
				holder.textState.setText(state + "%");
			}

			// A new listener is set on each bind and captures that row's song, so a recycled view
			// cancels the song it now shows.
			holder.btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteDownload(song);
				}
			});
		}

		/**
		 * Holds the row's child views, so bindView does not look them up on every bind.
		 */
		private class ViewHolder {

			TextView textSong;
			TextView textSinger;
			TextView textState;
			ImageButton btnCancel;
			ImageView imageDownloadFail;

			public ViewHolder(View convertView) {
				textSong = (TextView) convertView.findViewById(R.id.text_song);
				textSinger = (TextView) convertView.findViewById(R.id.text_singer);
				textState = (TextView) convertView.findViewById(R.id.text_state);
				btnCancel = (ImageButton) convertView.findViewById(R.id.btn_cancel);
				imageDownloadFail = (ImageView) convertView.findViewById(R.id.image_download_fail);
			}
		}
	}
}
