/*
 * Binds a list of Song objects to RecyclerView rows inflated from layout_song_item, one row per
 * list element. Each bind asks the application's music controller which song is playing so it can
 * mark that row. It asks the shared HttpDownloader for the song's status to show or hide the
 * download icon, and loads the cover through Glide with a circle transform. A row tap hands the
 * row view to the SelectionSongListener, and the extra button hands it the bound Song.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.SelectionSongListener;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;

public class RecyclerSongAdapter extends
		RecyclerView.Adapter<SongViewHolder> {
	/**
	 * The caller's list is kept by reference, so getItemCount and binding always read its current
	 * contents.
	 */
	private ArrayList<Song> songArrayList;
	/**
	 * Used only while binding, to reach the music controller; destory clears it.
	 */
	private CherryMusicApp app;
	private Context context;
	/**
	 * Shown when a song has no cover, and used as Glide's placeholder and error image.
	 */
	private int ic_default_song;
	private SelectionSongListener listener; // 歌曲选择弹出菜单的监听

	public RecyclerSongAdapter(Context context, ArrayList<Song> songArrayList,
			SelectionSongListener listener) {
		this.context = context;
		// The cast needs the app's Application class to be CherryMusicApp, or construction throws
		// ClassCastException.
		this.app = (CherryMusicApp) context.getApplicationContext();
		this.songArrayList = songArrayList;
		this.listener = listener;
		this.ic_default_song = R.drawable.ic_cd;
	}

	/**
	 * Call only when no more rows will be bound, since onBindViewHolder reads app.
	 */
	public void destory() {
		app = null;
	}

	@Override
	public int getItemCount() {
		return songArrayList.size();
	}

	@Override
	public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View item = LayoutInflater.from(context).inflate(
				R.layout.layout_song_item, parent, false);
		// Attached once per created view, not per bind, so it passes the row view rather than a
		// Song and stays the same when the holder is rebound to another position.
		item.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				listener.play(item);
			}
			
		});
		return new SongViewHolder(item);
	}

	@Override
	public void onBindViewHolder(SongViewHolder holder, int position) {
		final Song song = songArrayList.get(position);
		holder.textSongName.setText(song.getMusic_name());
		// The name is drawn disabled when hasCopyright is false.
		holder.textSongName.setEnabled(hasCopyright(song));

		String singer = song.getSinger();
		if (TextUtils.isEmpty(singer)) {
			holder.textSingerName.setText(R.string.unknow_singer);
		} else {
			holder.textSingerName.setText(singer);
		}

		// While radio plays, no row is marked. Otherwise only the row whose music_id equals the
		// controller's current id shows the indicator, and an empty current id marks none.
		if (app.getMusicController().isPlayingRadio()) {
			holder.imagePlaying.setVisibility(View.INVISIBLE);
		} else {
			String playingID = app.getMusicController().getCurrentSongID();
			if (!TextUtils.isEmpty(playingID)
					&& playingID.equals(song.getMusic_id())) {
				holder.imagePlaying.setVisibility(View.VISIBLE);
			} else {
				holder.imagePlaying.setVisibility(View.INVISIBLE);
			}
		}

		// Status 0 means not queued or downloaded, which shows the icon; any other value hides it.
		// The tag is rewritten on each bind because holders are reused.
		int state = HttpDownloader.get().getStatus(song.getMusic_id());
		holder.imageDownload.setTag(song.getMusic_id());
		if (state != 0) { // 此歌曲正在下载或者等待下载或者已经下载
			holder.imageDownload.setVisibility(View.GONE);
		} else {
			holder.imageDownload.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(song.getCover())) {
			Glide.with(context).load(HttpURLUtil.getFullSmallPicURL(song.getCover()))
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(ic_default_song)
					.transform(new CircleTransform(context))
					.error(ic_default_song).into(holder.imagePhoto);
		} else {
			holder.imagePhoto.setImageResource(ic_default_song);
		}

		if (song.isIs_new()) {
			holder.imageNew.setVisibility(View.VISIBLE);
		} else {
			holder.imageNew.setVisibility(View.GONE);
		}

		// With no listener the handler is cleared, so a recycled row keeps no click action from
		// its previous song.
		if (listener != null) {
			holder.btnExtra.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.extra(song);
				}
			});
		} else {
			holder.btnExtra.setOnClickListener(null);
		}
		
		// Values other than 0 and 1 show the badge: 2 shows it, 0 or 1 hide it.
		int copyRight = song.getCopyright();
		if(copyRight != 1 && copyRight != 0){
			holder.imageShiting.setVisibility(View.VISIBLE);
		}else{
			holder.imageShiting.setVisibility(View.GONE);
		}
	}

	/**
	 * Out-of-range positions such as -1 or size() return null instead of throwing.
	 */
	public Object getItem(int position) {
		return (position < 0 || position >= songArrayList.size()) ? null
				: songArrayList.get(position);
	}

	public boolean hasCopyright(Song song) {
		return (song != null && song.isCopyright());
	}

	/**
	 * Returns the same list the adapter binds, so edits made through it change what is displayed.
	 */
	public ArrayList<Song> getSongArrayList() {
		return songArrayList;
	}
}
