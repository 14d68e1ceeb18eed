/*
 * Adapts a SearchResult that mixes Song and Singer entries into ListView rows, all built from the
 * song-item layout. getView reuses convert views through a tagged ViewHolder, then branches on the
 * entry's type. A song row gets singer text, a playing marker, a download icon and an extra-menu
 * button. A singer row hides those views and shows only the name. Both branches then share one
 * image step, loading the chosen URL through Glide or falling back to that branch's default
 * drawable.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.SongMenuActivity;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.SearchResult;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;

public class SearchAdapter extends BaseAdapter {

	/**
	 * Supplies both the count and the items; any entry that is not a Song is cast to Singer.
	 */
	private final SearchResult searchResult;
	private final LayoutInflater inflater;
	private CherryMusicApp app;
	private Context context;

	private final int ic_default_song;
	private final int ic_default_singer;
	
	public SearchAdapter(Context context, SearchResult searchResult) {
		this.searchResult = searchResult;
		this.inflater = LayoutInflater.from(context);
		
		ic_default_song = R.drawable.ic_cd;
		ic_default_singer = R.drawable.theme_pink_ic_default_singer;
		
		this.context = context;
		app = (CherryMusicApp) context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return searchResult.getCount();
	}

	@Override
	public Object getItem(int position) {
		return searchResult.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view without a tag is inflated fresh, because only views created here carry a
		// ViewHolder tag.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.layout_song_item, parent,
					false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Object object = searchResult.getItem(position);
		int defaultImageId;
		String cover;
		if (object instanceof Song) {
			final Song song = (Song) object;
			holder.textSongName.setText(song.getMusic_name());

			String singer = song.getSinger();
			if (TextUtils.isEmpty(singer)) {
				holder.textSingerName.setText(R.string.unknow_singer);
			} else {
				holder.textSingerName.setText(singer);
			}

			// Singer rows hide this text, so a song bound into a recycled singer row must show it
			// again.
			holder.textSingerName.setVisibility(View.VISIBLE);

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

			if (!song.isCopyright()) {
				holder.imageDownload.setVisibility(View.GONE);
				holder.imageDownload.setTag(null);
			} else {
				int state = HttpDownloader.get().getStatus(song.getMusic_id());
				holder.imageDownload.setTag(song.getMusic_id());
				if (state != 0) { // 此歌曲正在下载或者等待下载或者已经下载
					holder.imageDownload.setVisibility(View.GONE);
				} else {
					holder.imageDownload.setVisibility(View.VISIBLE);
				}
			}

			defaultImageId = ic_default_song;
			cover = HttpURLUtil.getFullSmallPicURL(song.getCover());

			// Made visible again because singer rows hide it. The click opens SongMenuActivity
			// with the Song under the extra key "song".
			holder.btnExtra.setVisibility(View.VISIBLE);
			holder.btnExtra.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, SongMenuActivity.class).putExtra("song", song));
				}
			});
			
			int copyRight = song.getCopyright();
			if(copyRight != 1 && copyRight != 0){
				holder.imageShiting.setVisibility(View.VISIBLE);
			}else{
				holder.imageShiting.setVisibility(View.GONE);
			}
		} else {
			// Any entry that is not a Song reaches this cast, so an entry of another type throws
			// ClassCastException.
			Singer singer = (Singer) object;
			holder.textSongName.setText(singer.getSinger_name());

			holder.textSingerName.setVisibility(View.GONE);
			holder.imagePlaying.setVisibility(View.INVISIBLE);
			holder.imageDownload.setVisibility(View.GONE);
			holder.btnExtra.setVisibility(View.GONE);

			defaultImageId = ic_default_singer;
			// A singer's picture URL is built from its id, not from a stored cover path.
			cover = HttpURLUtil.artistPicURL(singer.getSinger_id());
		}

		// An empty URL skips Glide and sets the branch's default drawable directly.
		if (!TextUtils.isEmpty(cover)) {
			Glide.with(context).load(cover).diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(defaultImageId).transform(new CircleTransform(context))
					.error(defaultImageId).into(holder.imagePhoto);
		} else {
			holder.imagePhoto.setImageResource(defaultImageId);
		}

		return convertView;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	/**
	 * Finds the child views once per inflated view, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		final TextView textSongName;
		final TextView textSingerName;
		final ImageView imagePlaying;
		final ImageView imagePhoto;
		final ImageView imageDownload;
		final ImageView btnExtra;
		final ImageView imageShiting;

		public ViewHolder(View convertView) {
			imagePlaying = (ImageView) convertView
					.findViewById(R.id.image_playing);
			imagePhoto = (ImageView) convertView.findViewById(R.id.image_photo);
			textSongName = (TextView) convertView
					.findViewById(R.id.text_song_name);
			textSingerName = (TextView) convertView
					.findViewById(R.id.text_singer);
			imageDownload = (ImageView) convertView
					.findViewById(R.id.image_download);
			btnExtra = (ImageView) convertView
					.findViewById(R.id.btn_extra);
			imageShiting = (ImageView) convertView.findViewById(R.id.image_shiting);
		}
	}

	/**
	 * After this, getView would fail on app and context, so call it only when the list will no
	 * longer bind rows.
	 */
	public void destroy() {
		app = null;
		context = null;
	}
}
