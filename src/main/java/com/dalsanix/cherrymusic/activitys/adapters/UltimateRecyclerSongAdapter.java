/*
 * Binds Song rows for an UltimateRecyclerView using the song row layout and SongViewHolder.
 * onCreateViewHolder wires a row click that passes the row view to the listener's play.
 * onBindViewHolder fills in the name, singer, playing and download markers, cover and new-song
 * marker, and wires the extra button to the listener's extra with that row's song. Playing state
 * comes from the application's music controller and download state from the HttpDownloader
 * singleton, both read on every bind.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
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
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;

import java.util.ArrayList;

/**
 * Recycler adapter for song rows over a caller-owned list; the listener gets the row and extra
 * button clicks.
 */
public class UltimateRecyclerSongAdapter extends UltimateViewAdapter<SongViewHolder> {

    private Context context;
    private CherryMusicApp app;
    private ArrayList<Song> songArrayList;
    private SelectionSongListener listener;

    private int ic_default_song;

    public UltimateRecyclerSongAdapter(Context context, ArrayList<Song> songArrayList,
                                       SelectionSongListener listener) {
        this.context = context;
        this.app = (CherryMusicApp) context.getApplicationContext();
        this.songArrayList = songArrayList;
        this.listener = listener;
        this.ic_default_song = R.drawable.ic_cd;
    }

    @Override
    public SongViewHolder getViewHolder(View view) {
        return new SongViewHolder(view);
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup viewGroup) {
       final View item = LayoutInflater.from(context).inflate(R.layout.layout_song_item, viewGroup, false);
        // Attached once per created view and passes the view, not a song, so the listener must map
        // the view to its row itself. listener must be non-null for row clicks, since it isn't
        // checked here.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.play(item);
            }
        });
        return new SongViewHolder(item);
    }

    @Override
    public int getAdapterItemCount() {
        // Read live from the caller's list, so changes to that list show only after a notify call.
        return songArrayList.size();
    }

    @Override
    public long generateHeaderId(int i) {
        // Returns -1 for every position, giving no header ids.
        return -1;
    }

    public boolean hasCopyright(Song song) {
        return song != null && song.isCopyright();
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        // Holders of view type 2 are left unbound; other types are filled from the list by
        // position.
        if (holder.getItemViewType() != 2) {
            final Song song = songArrayList.get(position);
            holder.textSongName.setText(song.getMusic_name());
            holder.textSongName.setEnabled(hasCopyright(song));

            String singer = song.getSinger();
            if (TextUtils.isEmpty(singer)) {
                holder.textSingerName.setText(R.string.unknow_singer);
            } else {
                holder.textSingerName.setText(singer);
            }

            // While radio plays no row is marked; otherwise only the row matching a non-empty
            // current song id is marked.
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

            //下载失败或下载中时显示对应标记
            int state = HttpDownloader.get().getStatus(song.getMusic_id());
            holder.imageDownload.setTag(song.getMusic_id());
            // Status -1 shows the failure icon and 0 the downloading icon; any other status hides
            // the marker with GONE. The icon is set in both visible cases because a recycled view
            // may hold the other one.
            if (state == -1) {
                holder.imageDownload.setVisibility(View.VISIBLE);
                holder.imageDownload.setImageResource(R.drawable.ic_download_fail);
            } else if (state == 0) {
                holder.imageDownload.setVisibility(View.VISIBLE);
                holder.imageDownload.setImageResource(R.drawable.ic_downloading);
            } else {
                holder.imageDownload.setVisibility(View.GONE);
            }


            // Non-empty cover names load the small picture URL with disk caching and a circle
            // crop, falling back to the default cover; empty names show the default directly.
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
            // Without a listener the old handler is removed, so a recycled button can't call back
            // with a previous row's song.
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
        }
    }
}
