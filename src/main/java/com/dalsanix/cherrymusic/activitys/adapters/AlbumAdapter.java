/*
 * Binds a list of Album objects to rows of the singer album item layout, showing name, artist, a
 * cleaned date and a cover loaded through Glide. getView reuses recycled rows through a tagged
 * ViewHolder. destroy empties the list and drops the context once the owner is done.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Album;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so destroy clearing it also empties the caller's list.
     */
    private final ArrayList<Album> albumArrayList;
    private Context context;
    private final LayoutInflater inflater;

    public AlbumAdapter(ArrayList<Album> albumArrayList, Context context) {
        this.albumArrayList = albumArrayList;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return albumArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return albumArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an album if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view with no holder tag is re-inflated like a missing view, so the cast below
        // only ever sees holders built here.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.layout_singer_album_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Album album = albumArrayList.get(position);
        holder.textSongName.setText(album.getName());
        holder.textSingerName.setText(album.getArtist());

        String date = album.getDate();
        // The literal text "null" is blanked along with null or empty dates, so a date of "null"
        // shows as an empty field.
        if(TextUtils.isEmpty(date)||date.equals("null")){
            date="";
        }
        holder.textDate.setText(date);

        if (!TextUtils.isEmpty(album.getCover())) {
            // Cover names are expanded to a small-picture URL, with the default cover shown while
            // loading and on failure.
            Glide.with(context)
                    .load(HttpURLUtil.getFullSmallPicURL(album.getCover()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_music_cover)
                    .error(R.drawable.ic_music_cover)
                    .into(holder.image);
        } else {
            // Clearing cancels any load still pending on this recycled ImageView, so an earlier
            // row's cover cannot arrive after the default is set.
            Glide.clear(holder.image);
            holder.image.setImageResource(R.drawable.ic_music_cover);
        }
        return convertView;
    }

    /**
     * Caches the four child views so findViewById runs once per inflated row.
     */
    class ViewHolder {
        final ImageView image;
        final TextView textSongName;
        final TextView textSingerName;
        final TextView textDate;

        public ViewHolder(View convertView) {
            this.image = (ImageView) convertView.findViewById(R.id.image);
            this.textSongName = (TextView) convertView.findViewById(R.id.text_name);
            this.textSingerName = (TextView) convertView.findViewById(R.id.text_singer);
            this.textDate = (TextView) convertView.findViewById(R.id.text_desc);
        }
    }

    /**
     * Empties the shared list and nulls the context that getView passes to Glide.
     */
    public void destroy() {
        if (albumArrayList != null) {
            albumArrayList.clear();
        }
        context = null;
    }
}
