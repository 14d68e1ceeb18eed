/*
 * Holds the child views of one song row for the recycler adapter, looking each one up by id once,
 * when the row is created, so that each bind can reuse them. The fields are final and visible
 * within the package. The row layout must contain all eight ids, or the lookups yield null and
 * binding fails.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;

/**
 * 这个是专用与{@link UltimateRecyclerSongAdapter}
 */
class SongViewHolder extends RecyclerView.ViewHolder {
    final ImageView imagePlaying;//播放标记
    final ImageView imagePhoto;//歌曲封面
    final ImageView imageNew;//新歌标记
    final TextView textSongName;//歌曲名
    final TextView textSingerName;//歌手名
    final ImageView imageDownload;//下载标记
    final ImageView btnExtra;//歌曲的一些信息，注释等
    final ImageView imageShiting;//试听

    public SongViewHolder(View convertView) {
        // The row view goes to RecyclerView's holder first, as its constructor requires.
        super(convertView);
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
