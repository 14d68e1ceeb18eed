/*
 * Shows artist rankings as an expandable list: each group is a RankArtistItem with a title, a time
 * and a divider, and its children are that item's singers. Each RankArtistItem carries its own
 * expanded flag. That flag both caps the child count at three while collapsed and picks the up or
 * down arrow in the group row. Child rows show a one-based rank number, the singer name and a
 * circular avatar loaded by Glide from the singer id. Both row types reuse recycled views through
 * holders stored in the view tag.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.RankArtistItem;
import com.dalsanix.cherrymusic.models.Singer;

import java.util.ArrayList;

public class RankArtistExpListAdapter extends BaseExpandableListAdapter {
    /**
     * 默认子条目个数
     */
    private static final int DEFAULT_CHILD_COUNT = 3;
    /**
     * Group data, read live; each item's expanded flag and singer list drive the child count, the
     * arrows and the child rows.
     */
    private final ArrayList<RankArtistItem> artistData;
    private final LayoutInflater inflater;
    /**
     * Drawable resource ids fixed in the constructor: the default singer avatar and the up and
     * down arrows for the group row.
     */
    private final int ic_default_singer;
    private final int btn_arrow_up;
    private final int btn_arrow_down;
    private Context context;

    public RankArtistExpListAdapter(Context context, ArrayList<RankArtistItem> artistData) {
        this.artistData = artistData;
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.ic_default_singer = R.drawable.theme_pink_ic_default_singer;
        this.btn_arrow_up = R.drawable.theme_pink_btn_arrow_up;
        this.btn_arrow_down = R.drawable.theme_pink_btn_arrow_down;
    }

    @Override
    public int getGroupCount() {
        return artistData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        /**
         * 默认情况下，每个Group，只显示3个子条目
         */
        boolean bExpanded = artistData.get(groupPosition).ismExpanded();
        // Example: 10 singers collapsed gives min(3, 10) = 3 rows, and 2 singers collapsed gives
        // 2; when expanded, all 10 are shown.
        int childCount = artistData.get(groupPosition).getSingerCount();
        if (!bExpanded) {
            childCount = Math.min(DEFAULT_CHILD_COUNT, childCount);
        }
        return childCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return artistData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return artistData.get(groupPosition).getSinger(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is built from the current visible count. Example: collapsed group 2 with a count
        // of 3, child 1 gives 3*2+1 = 7. Ids therefore shift when a group's expanded flag changes.
        return getChildrenCount(groupPosition) * groupPosition + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids depend on expansion state and position, so they are reported as not stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView != null && convertView.getTag() != null) {
            holder = (GroupViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.layout_rank_list_item, parent, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        }

        RankArtistItem item = (RankArtistItem) getGroup(groupPosition);
        holder.textTitle.setText(item.getTitle());
        holder.textTime.setText(item.getTime());

        // The arrow follows the item's own expanded flag, not the isExpanded argument, so it
        // matches the child count rule above.
        if (item.ismExpanded()) {
            holder.btnExpend.setImageResource(btn_arrow_up);
        } else {
            holder.btnExpend.setImageResource(btn_arrow_down);
        }
        // The first group hides its top divider; every later group shows it, which separates it
        // from the group above.
        if (groupPosition == 0) {
            holder.viewLine.setVisibility(View.GONE);
        } else {
            holder.viewLine.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class GroupViewHolder {
        final View viewLine;
        final TextView textTitle;
        final TextView textTime;
        final ImageView btnExpend;

        public GroupViewHolder(View view) {
            this.viewLine = view.findViewById(R.id.view_line);
            this.textTitle = (TextView) view.findViewById(R.id.text_title);
            this.textTime = (TextView) view.findViewById(R.id.text_time);
            this.btnExpend = (ImageView) view.findViewById(R.id.btn_expand);
        }
    }

    /**
     * 子条目的ViewHolder
     */
    class ChildViewHolder {
        public final ImageView artistImage;
        public final TextView artistNum;
        public final TextView artistName;

        public ChildViewHolder(View view) {
            this.artistImage = (ImageView) view.findViewById(R.id.image_photo);
            this.artistNum = (TextView) view.findViewById(R.id.rank_artist_num);
            this.artistName = (TextView) view.findViewById(R.id.rank_artist_name);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if (convertView != null && convertView.getTag() != null) {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.item_artist_exp_list_child, parent, false);
            childViewHolder = new ChildViewHolder(convertView);
            convertView.setTag(childViewHolder);
        }

        final Singer singer = artistData.get(groupPosition).getSinger(childPosition);
        // Concatenating with an empty string makes this a CharSequence. Passing the int alone
        // would call setText(int), which treats the number as a string resource id.
        childViewHolder.artistNum.setText("" + (childPosition + 1));
        childViewHolder.artistName.setText(singer.getSinger_name());
        // With no singer id, the default avatar is set directly. Otherwise Glide loads the artist
        // picture for that id, circle-cropped, with the default avatar as placeholder and error
        // image.
        if (!TextUtils.isEmpty(singer.getSinger_id())) {
            Glide
                    .with(context)
                    .load(HttpURLUtil.artistPicURL(singer.getSinger_id()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(ic_default_singer)
                    .transform(new CircleTransform(context))
                    .error(ic_default_singer)
                    .into(childViewHolder.artistImage);
        } else {
            childViewHolder.artistImage.setImageResource(ic_default_singer);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
