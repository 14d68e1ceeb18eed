/*
 * Binds a list of Song objects to rows of an Android list, inflating the given layout and caching
 * its child views in a ViewHolder stored as the row's tag. For each row, getView reads the
 * application's music controller for the playing marker and the HttpDownloader singleton for the
 * download marker, and loads the cover through Glide. Songs that fail hasCopyright get a disabled
 * name view and a disabled row. The list is held by reference, so updateSongList and destroy
 * change the caller's list too, and destroy nulls the app and context that getView needs.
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
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private CherryMusicApp app;
    private ArrayList<Song> songArrayList;
    private int ic_default_song;//default song cover
    /**
     * Row layout to inflate; it must contain every id ViewHolder looks up, or those lookups return
     * null and getView fails on them.
     */
    private int layoutId;

    public SongAdapter(ArrayList<Song> songArrayList, Context context, int layoutId) {
        this.context = context;
        this.songArrayList = songArrayList;
        this.inflater = LayoutInflater.from(context);
        this.app = (CherryMusicApp) context.getApplicationContext();
        this.ic_default_song = R.drawable.ic_cd;
        this.layoutId = layoutId;
    }

    public static SongAdapter newInstance(ArrayList<Song> songArrayList, Context context) {
        return new SongAdapter(songArrayList, context, R.layout.layout_song_item);
    }

    @Override
    public int getCount() {
        return songArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null here, unlike getView and isEnabled, which index the
        // list directly and throw.
        return position >= 0 && position < songArrayList.size() ? songArrayList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a song's id shifts when songs are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view without a holder tag is treated as new and re-inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Song song = songArrayList.get(position);
        holder.textSongName.setText(song.getMusic_name());

        holder.textSongName.setEnabled(hasCopyright(song));

        String singer = song.getSinger();
        if (TextUtils.isEmpty(singer)) {
            holder.textSingerName.setText(R.string.unknow_singer);
        } else {
            holder.textSingerName.setText(singer);
        }

        // While radio plays, no row shows the marker; otherwise only the row whose id equals a
        // non-empty current song id does. Each branch sets visibility both ways because recycled
        // rows keep the previous row's state.
        if (app.getMusicController().isPlayingRadio()) {
            holder.imagePlaying.setVisibility(View.INVISIBLE);
        } else {
            String playingID = app.getMusicController().getCurrentSongID();
            if (!TextUtils.isEmpty(playingID) && playingID.equals(song.getMusic_id())) {
                holder.imagePlaying.setVisibility(View.VISIBLE);
            } else {
                holder.imagePlaying.setVisibility(View.INVISIBLE);
            }
        }

        //下载状态为0时显示下载标记
        int state = HttpDownloader.get().getStatus(song.getMusic_id());
        // Reset on every bind, so a recycled marker carries this row's song id rather than an old
        // one.
        holder.imageDownload.setTag(song.getMusic_id());
        // Only status 0 shows the marker; any other status, e.g. 1 or -1, hides it with GONE,
        // which also frees its space.
        if (state != 0) {
            holder.imageDownload.setVisibility(View.GONE);
        } else {
            holder.imageDownload.setVisibility(View.VISIBLE);
        }


        // A non-empty cover name becomes the small picture URL, is cached on disk, is cropped by
        // CircleTransform, and falls back to the default cover while loading or on error.
        if (!TextUtils.isEmpty(song.getCover())) {
            Glide.with(context)
                    .load(HttpURLUtil.getFullSmallPicURL(song.getCover()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(ic_default_song)
                    .transform(new CircleTransform(context))
                    .error(ic_default_song)
                    .into(holder.imagePhoto);
        } else {
            holder.imagePhoto.setImageResource(ic_default_song);
        }

        if (song.isIs_new()) {
            holder.imageNew.setVisibility(View.VISIBLE);
        } else {
            holder.imageNew.setVisibility(View.GONE);
        }

        holder.btnExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new listener bound to this row's song is installed on each bind, so a recycled
                // button opens the menu for the current song.
                Intent intent = new Intent(context, SongMenuActivity.class);
                intent.putExtra("song", song);
                intent.putExtra(SongMenuActivity.JUMP_ACTION, SongMenuActivity.PLAYING_TYPE);
                context.startActivity(intent);
            }
        });
        int copyRight = song.getCopyright();
        if (copyRight != 1 && copyRight != 0) {
            holder.imageShiting.setVisibility(View.VISIBLE);
        } else {
            holder.imageShiting.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        Song song = songArrayList.get(position);
        return hasCopyright(song);
    }

    public boolean hasCopyright(Song song) {
        return song != null && song.isCopyright();
    }


    /**
     * Clears the caller's own list, then drops app and context; rows can't be bound afterwards.
     */
    public void destroy() {
        if (songArrayList != null) {
            songArrayList.clear();
        }
        app = null;
        context = null;
    }

    public ArrayList<Song> getSongArrayList() {
        return songArrayList;
    }

    /**
     * Replaces the contents in place and redraws. Clear runs before addAll, so passing the list
     * from getSongArrayList leaves it empty.
     */
    public void updateSongList(ArrayList<Song> songs) {
        songArrayList.clear();
        songArrayList.addAll(songs);
        notifyDataSetChanged();
    }


    /**
     * Caches a row's child views once per inflated layout, so binding skips repeated findViewById
     * calls.
     */
    class ViewHolder {
        final ImageView imagePlaying;//播放标记
        final ImageView imagePhoto;//歌曲封面
        final ImageView imageNew;//新歌标记
        final TextView textSongName;//歌曲名
        final TextView textSingerName;//歌手名
        final ImageView imageDownload;//下载标记
        final ImageView btnExtra;//歌曲的一些信息，注释等
        final ImageView imageShiting;

        public ViewHolder(View convertView) {
            this.imagePlaying = (ImageView) convertView.findViewById(R.id.image_playing);
            this.imagePhoto = (ImageView) convertView.findViewById(R.id.image_photo);
            this.imageNew = (ImageView) convertView.findViewById(R.id.image_new_song);
            this.textSongName = (TextView) convertView.findViewById(R.id.text_song_name);
            this.textSingerName = (TextView) convertView.findViewById(R.id.text_singer);
            this.imageDownload = (ImageView) convertView.findViewById(R.id.image_download);
            this.btnExtra = (ImageView) convertView.findViewById(R.id.btn_extra);
            this.imageShiting = (ImageView) convertView.findViewById(R.id.image_shiting);
        }
    }
}
