/*
 * RecyclerView holder for an album row that looks up the image and the name, singer and date text
 * views once, keyed to the same view ids as AlbumAdapter's inner ViewHolder.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;

class AlbumViewHolder extends RecyclerView.ViewHolder {
    final ImageView image;
    final TextView textSongName;
    final TextView textSingerName;
    final TextView textDate;

    public AlbumViewHolder(View convertView) {
        super(convertView);
        this.image = (ImageView) convertView.findViewById(R.id.image);
        this.textSongName = (TextView) convertView.findViewById(R.id.text_name);
        this.textSingerName = (TextView) convertView.findViewById(R.id.text_singer);
        this.textDate = (TextView) convertView.findViewById(R.id.text_desc);
    }
}
