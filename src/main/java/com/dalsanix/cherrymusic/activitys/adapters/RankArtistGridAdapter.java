/*
 * Supplies grid cells for a list of Singer objects. getView reuses or inflates a cell and keeps
 * its child views in a ViewHolder tag. It then sets the name and loads a circular photo through
 * Glide from the singer's id, falling back to a default drawable. The adapter reads the caller's
 * list on every call, so count and cells follow whatever that list currently holds.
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
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Singer;

import java.util.ArrayList;

/**
 * Grid of the top ranked singers, each with a round photo and name. The list is shared with the
 * caller, which refills it and calls notifyDataSetChanged.
 */
public class RankArtistGridAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Singer> singers;
    private final int defaultImageId;

    public RankArtistGridAdapter(Context context, ArrayList<Singer> singers) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.singers = singers;
        // This drawable serves as the placeholder, the error image and the image for singers
        // without an id.
        this.defaultImageId = R.drawable.theme_pink_ic_default_singer;
    }

    @Override
    public int getCount() {
        return singers.size();
    }

    @Override
    public Object getItem(int position) {
        return singers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no stable ids, so the position stands in for one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A convert view without a ViewHolder tag is not reused. A fresh cell is inflated and
        // tagged instead.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.layout_rank_artist_grid_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        Singer singer = singers.get(position);
        holder.name.setText(singer.getSinger_name());
        // A singer without an id gets the default image directly, so a recycled cell never keeps
        // the previous singer's photo.
        if (!TextUtils.isEmpty(singer.getSinger_id())) {
            // The photo url is built from the singer id alone. DiskCacheStrategy.ALL keeps both
            // the downloaded and the circle-cropped image on disk, so a scrolled-back cell loads
            // from cache.
            Glide.with(context)
                    .load(HttpURLUtil.artistPicURL(singer.getSinger_id()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(defaultImageId)
                    .transform(new CircleTransform(context))
                    .error(defaultImageId)
                    .into(holder.photo);
        } else {
            holder.photo.setImageResource(defaultImageId);
        }
        return convertView;
    }

    /**
     * Keeps the cell's child views so that reusing a cell skips the findViewById lookups.
     */
    private class ViewHolder {
        final ImageView photo;
        final TextView name;

        private ViewHolder(View convertView) {
            this.photo = (ImageView) convertView.findViewById(R.id.image_photo);
            this.name = (TextView) convertView.findViewById(R.id.rank_artist_name);
        }
    }
}
