/*
 * Shows favourite artists in a grid from an in-memory list, cut to at most three entries until
 * expanded. getCount applies the cap. getView reuses item views through a ViewHolder kept in the
 * view tag, and loads each artist's picture URL built from the artist id. setExpand switches the
 * cap and asks the grid to redraw.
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
import com.dalsanix.cherrymusic.models.FavArtist;

import java.util.ArrayList;

public class MyFavArtistGridAdapter extends BaseAdapter {


    private Context context;
    private LayoutInflater inflater;
    /**
     * The list is kept as passed, not copied, and must not be null because getCount reads its
     * size.
     */
    private ArrayList<FavArtist> artists;
    private boolean expand = false;
    private int defaultImageId;


    public MyFavArtistGridAdapter(Context context, ArrayList<FavArtist> artists) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.artists = artists;
        this.defaultImageId = R.drawable.theme_pink_ic_default_singer;
    }


    @Override
    public int getCount() {
        // For example, 5 artists show 3 when collapsed and 5 when expanded, while 2 artists show 2
        // either way.
        return expand ? artists.size() : Math.min(3, artists.size());
    }

    @Override
    public Object getItem(int position) {
        return artists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The tag is checked too, so a recycled view without a holder is inflated again rather
        // than cast.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.layout_artist_grid_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        FavArtist artist = artists.get(position);
        holder.text.setText(artist.getArtistName());
        // The badge is set both ways so a recycled view does not keep an old badge.
        holder.imageIsNew.setVisibility(artist.isNew() ? View.VISIBLE : View.GONE);

        // The numeric id is turned into a string by adding "". The built URL is checked for
        // emptiness before loading.
        String cover = HttpURLUtil.artistPicURL(artist.getArtistId() + "");
        if (!TextUtils.isEmpty(cover)) {

            Glide.with(context)
                    .load(cover)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(defaultImageId)
                    .error(defaultImageId)
                    .into(holder.image);

        } else {
            holder.image.setImageResource(defaultImageId);
        }
        return convertView;
    }

    public boolean isExpand() {
        return expand;
    }

    /**
     * notifyDataSetChanged makes the grid call getCount again, which applies the new cap.
     */
    public void setExpand(boolean expand) {
        this.expand = expand;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView image;
        TextView text;
        ImageView imageIsNew;

        private ViewHolder(View convertView) {
            this.image = (ImageView) convertView.findViewById(R.id.image);
            this.text = (TextView) convertView.findViewById(R.id.text);
            this.imageIsNew = (ImageView) convertView.findViewById(R.id.image_new);
        }
    }
}
