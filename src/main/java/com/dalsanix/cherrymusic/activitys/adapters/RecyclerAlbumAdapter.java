/*
 * Binds a list of Album objects to RecyclerView rows that show name, artist, date and a cover.
 * Each row's click listener is attached once, when its holder is created. The click passes the
 * tapped view to the AlbumListener, which gets no position or album. Covers come from Glide with a
 * default drawable, and the empty-cover path clears any pending Glide load first. destroy empties
 * the list and drops the context.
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
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.listener.AlbumListener;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Album;

import java.util.ArrayList;

public class RecyclerAlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder> {
    private final ArrayList<Album> albumArrayList;
    private AlbumListener listener;
    private Context context;

    public RecyclerAlbumAdapter(Context context, ArrayList<Album> albumArrayList, AlbumListener listener) {
        this.listener = listener;
        this.albumArrayList = albumArrayList;
        this.context = context;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View item = LayoutInflater.from(context).inflate(R.layout.layout_singer_album_item, parent, false);
        // Attached once per created holder, not per bind. The listener receives only the item
        // view, so working out the album from it is left to the listener.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.choose(item);
            }
        });
        return new AlbumViewHolder(item);
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        Album album = albumArrayList.get(position);

        holder.textSongName.setText(album.getName());
        holder.textSingerName.setText(album.getArtist());
        String date = album.getDate();
        // An empty date, or the literal text "null", is shown as blank.
        if (TextUtils.isEmpty(date) || date.equals("null")) {
            date = "";
        }
        holder.textDate.setText(date);

        //设置音乐图标
        if (!TextUtils.isEmpty(album.getCover())) {
            Glide
                .with(context)
                .load(HttpURLUtil.getFullSmallPicURL(album.getCover()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_music_cover)
                .error(R.drawable.ic_music_cover)
                .into(holder.image);
        } else {
            // Clearing first cancels a Glide load still pending for this recycled view, so a late
            // image cannot replace the default cover.
            Glide.clear(holder.image);
            holder.image.setImageResource(R.drawable.ic_music_cover);
        }
    }

    @Override
    public int getItemCount() {
        return albumArrayList.size();
    }

    public void destroy() {
        // Empties the caller's list, since it is shared by reference, and nulls context, so later
        // binds have no context for Glide or inflation.
        if (albumArrayList != null) {
            albumArrayList.clear();
        }
        context = null;
    }
}
