package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
import com.dalsanix.cherrymusic.models.RankSongItem;
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;

public class RankListAdapter extends BaseExpandableListAdapter {

    /**
     * 默认子条目个数
     */
    private static final int DEFAULT_CHILD_COUNT = 3;

    private final ArrayList<RankSongItem> rankArrayList;
    private final LayoutInflater inflater;
    private final int ic_default_song;
    private final int btn_arrow_up;
    private final int btn_arrow_down;
    private Context context;
    private CherryMusicApp app;
    /**
     * May be null; both row handlers check it before calling it, and the click then does nothing.
     */
    private ListItemClickListener longClickListener;

    /**
     * onClick receives the group and child positions, while onLongClick receives the bound Song
     * itself.
     */
    public interface ListItemClickListener {
        void onLongClick(Song song);

        void onClick(int groupPosition, int childPosition);
    }

    public RankListAdapter(Context context, ArrayList<RankSongItem> rankArrayList, ListItemClickListener longClickListener) {
        this.rankArrayList = rankArrayList;
        this.longClickListener = longClickListener;
        this.inflater = LayoutInflater.from(context);

        this.context = context;
        this.app = (CherryMusicApp) context.getApplicationContext();
        this.ic_default_song = R.drawable.ic_cd;
        this.btn_arrow_up = R.drawable.theme_pink_btn_arrow_up;
        this.btn_arrow_down = R.drawable.theme_pink_btn_arrow_down;
    }

    @Override
    public int getGroupCount() {
        return rankArrayList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        /**
         * 默认情况下，每个Group，只显示3个子条目
         */
        boolean bExpanded = rankArrayList.get(groupPosition).ismExpanded();
        // Example: a collapsed item with 8 songs shows min(3, 8) = 3 children; once expanded, it
        // shows all 8.
        int childCount = rankArrayList.get(groupPosition).getSongCount();
        if (!bExpanded) {
            childCount = Math.min(DEFAULT_CHILD_COUNT, childCount);
        }
        return childCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return rankArrayList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (rankArrayList == null || rankArrayList.size() == 0) {
            return null;
        }
        return rankArrayList.get(groupPosition).getSong(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Example: collapsed group 1 with a count of 3, child 2 gives 3*1+2 = 5. The id changes if
        // the group's expanded flag changes, which is why hasStableIds returns false.
        return getChildrenCount(groupPosition) * groupPosition + childPosition;
    }

    @Override
    public boolean hasStableIds() {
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

        RankSongItem item = (RankSongItem) getGroup(groupPosition);
        holder.textTitle.setText(item.getTitle());
        holder.textTime.setText(item.getTime());

        // The arrow comes from the item's own expanded flag, the same flag getChildrenCount uses,
        // not from the isExpanded argument.
        if (item.ismExpanded()) {
            holder.btnExpend.setImageResource(btn_arrow_up);
        } else {
            holder.btnExpend.setImageResource(btn_arrow_down);
        }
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

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView != null && convertView.getTag() != null) {
            holder = (ChildViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.layout_song_item, parent, false);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        }

        final Song song = (Song) getChild(groupPosition, childPosition);
        //设置歌曲名字
        holder.textSongName.setText(song.getMusic_name());
        holder.textSongName.setEnabled(hasCopyright(song));

        //设置歌手名字
        String singerName = song.getSinger();
        if (TextUtils.isEmpty(singerName)) {
            holder.textSingerName.setText(R.string.unknow_singer);
        } else {
            holder.textSingerName.setText(singerName);
        }

        /**
         * 当前所播放歌曲的样式显示
         */
        if (app.getMusicController().isPlayingRadio()) {
            holder.imagePlaying.setVisibility(View.INVISIBLE);
        } else {
            String playingID = app.getMusicController().getCurrentSongID();
            // The marker shows only when the controller's current song id ends with this song's
            // id. An empty current id marks no row.
            if (TextUtils.isEmpty(playingID) || !playingID.endsWith(song.getMusic_id())) {
                holder.imagePlaying.setVisibility(View.INVISIBLE);
            } else {
                holder.imagePlaying.setVisibility(View.VISIBLE);
            }
        }

        //下载状态不为0时隐藏下载图标
        int state = HttpDownloader.get().getStatus(song.getMusic_id());
        // The tag is rewritten on every bind, so a recycled row carries the current song's id
        // rather than the previous one's.
        holder.imageDownload.setTag(song.getMusic_id());

        // Any nonzero download status hides the icon; only status 0 shows it.
        if (state != 0) {
            holder.imageDownload.setVisibility(View.GONE);
        } else {
            holder.imageDownload.setVisibility(View.VISIBLE);
        }

        //设置音乐图标
        if (!TextUtils.isEmpty(song.getCover())) {
            Glide
                    .with(context)
                    .load(HttpURLUtil.getFullSmallPicURL(song.getCover()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(ic_default_song)
                    .transform(new CircleTransform(context))
                    .error(ic_default_song)
                    .into(holder.imagePhoto);
        } else {
            holder.imagePhoto.setImageResource(ic_default_song);
        }

        // All three handlers are rebuilt on each bind, so a recycled row reports its current
        // positions and song, not those it was first inflated for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onClick(groupPosition, childPosition);
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.onLongClick(song);
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        holder.btnExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The song travels as the "song" extra, which compiles only because Song is
                // Serializable or Parcelable.
                Intent intent = new Intent(context, SongMenuActivity.class);
                intent.putExtra("song", song);
                context.startActivity(intent);
            }
        });

        int copyRight = song.getCopyright();
        //在线授权状态
        if (copyRight == 1 || copyRight == 0) {
            holder.imageShiting.setVisibility(View.GONE);
        } else {
            holder.imageShiting.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class ChildViewHolder {
        final ImageView imagePlaying;
        final ImageView imagePhoto;
        final TextView textSongName;
        final TextView textSingerName;
        final ImageView imageDownload;
        final ImageView btnExtra;
        final ImageView imageShiting;

        public ChildViewHolder(View view) {
            this.imagePlaying = (ImageView) view.findViewById(R.id.image_playing);
            this.imagePhoto = (ImageView) view.findViewById(R.id.image_photo);
            this.textSongName = (TextView) view.findViewById(R.id.text_song_name);
            this.textSingerName = (TextView) view.findViewById(R.id.text_singer);
            this.imageDownload = (ImageView) view.findViewById(R.id.image_download);
            this.btnExtra = (ImageView) view.findViewById(R.id.btn_extra);
            this.imageShiting = (ImageView) view.findViewById(R.id.image_shiting);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        Song song = (Song) getChild(groupPosition, childPosition);
        return hasCopyright(song);
    }

    public boolean hasCopyright(Song song) {
        return song != null && song.isCopyright();
    }

    public void destroy() {
        // Empties the caller's list itself, since it is held by reference, and drops the app
        // reference.
        app = null;
        rankArrayList.clear();
    }
}
