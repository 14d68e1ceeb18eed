package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.SongMenuActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpDownloader;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Song;

public class CursorSongAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;

    private final int mIcDefaultSong;

    /**
     * The application context is cast, so the app must be a CherryMusicApp or the constructor
     * throws ClassCastException.
     */
    private CherryMusicApp mApp;
    private final int mType;
    /**
     * Any layout used here must hold every id that ViewHolder looks up.
     */
    private int mLayoutId;

    public CursorSongAdapter(Context context, Cursor cursor, int type, int layoutId) {
        super(context, cursor, false);
        this.mInflater = LayoutInflater.from(context);
        this.mApp = (CherryMusicApp) context.getApplicationContext();
        this.mType = type;
        this.mLayoutId = layoutId;
        this.mIcDefaultSong = R.drawable.ic_cd;
    }

    /**
     * Uses the standard song item layout.
     */
    public static CursorSongAdapter newInstance(Context context, Cursor cursor, int type) {
        return new CursorSongAdapter(context, cursor, type, R.layout.layout_song_item);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = mInflater.inflate(mLayoutId, viewGroup, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursorTemp) {
        ViewHolder holder = (ViewHolder) view.getTag();
        final Song song;
        if (mType == 2) {
            song = DB.get().getPhoneSongByCursor(cursorTemp);
        } else {
            song = DB.get().getSongByCursor(cursorTemp);
        }
        holder.textSongName.setText(song.getMusic_name());
        // The name is greyed out by the same rule isEnabled uses, so the looks match clickability.
        holder.textSongName.setEnabled(hasCopyright(song));

        String singerName = song.getSinger();
        // A null or empty singer shows the unknown-singer string.
        if (TextUtils.isEmpty(singerName)) {
            holder.textSingerName.setText(R.string.unknow_singer);
        } else {
            holder.textSingerName.setText(singerName);
        }

        // While radio plays, no row is marked even if an id matches.
        if (mApp.getMusicController().isPlayingRadio()) {
            holder.imagePlaying.setVisibility(View.INVISIBLE);
        } else {
            String playingID = mApp.getMusicController().getCurrentSongID();
            // The marker shows only when the controller's current id is non-empty and equals this
            // row's music id.
            if (!TextUtils.isEmpty(playingID) && playingID.equals(song.getMusic_id())) {
                holder.imagePlaying.setVisibility(View.VISIBLE);
            } else {
                holder.imagePlaying.setVisibility(View.INVISIBLE);
            }
        }

        String photoURL = "";
        // Local files cannot be downloaded, and their cover comes from DB by music id instead of
        // from the Song.
        if (song.isPhoneMusic()) {

            /* 隐藏下载按钮*/
            holder.imageDownload.setVisibility(View.GONE);

            photoURL = DB.get().getLocalMusicCover(song.getMusic_id());
        } else {

            if (song.isCopyright()) {
                int state = HttpDownloader.get().getStatus(song.getMusic_id());
                holder.imageDownload.setTag(song.getMusic_id());
                if (state != 0) {
                    holder.imageDownload.setVisibility(View.GONE);
                } else {
                    holder.imageDownload.setVisibility(View.VISIBLE);
                }
            } else {
                holder.imageDownload.setVisibility(View.GONE);
            }

            photoURL = song.getCover();
        }

        // Both the local cover and the remote cover go through getFullSmallPicURL. An empty path
        // shows the CD icon.
        if (!TextUtils.isEmpty(photoURL)) {
            Glide.with(context)
                    .load(HttpURLUtil.getFullSmallPicURL(photoURL))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(mIcDefaultSong)
                    .transform(new CircleTransform(context))
                    .error(mIcDefaultSong)
                    .into(holder.imagePhoto);
        } else {
            holder.imagePhoto.setImageResource(mIcDefaultSong);
        }


        // A new listener is set on every bind, replacing the one on a recycled view, so a click
        // always opens the menu for the song the row shows now.
        holder.btnExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SongMenuActivity.class);
                // This putExtra overload needs Song to be Parcelable or Serializable.
                intent.putExtra("song", song);
                intent.putExtra(SongMenuActivity.JUMP_ACTION, SongMenuActivity.LOCAL_TYPE);
                context.startActivity(intent);
            }
        });

        int copyRight = song.getCopyright();
        if (copyRight == 1 || copyRight == 0) {
            holder.imageShiting.setVisibility(View.GONE);
        } else {
            holder.imageShiting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the adapter's own cursor to the position. With no cursor or no rows it returns null.
     */
    @Override
    public Object getItem(int position) {
        Song song = null;
        if (getCursor() != null && getCount() > 0) {
            getCursor().moveToPosition(position);
            if (mType == 2) {
                song = DB.get().getPhoneSongByCursor(getCursor());
            } else {
                song = DB.get().getSongByCursor(getCursor());
            }
        }
        return song;
    }

    public boolean hasCopyright(Song song) {
        return song != null && song.isCopyright();
    }

    /**
     * A null item, for example when there is no cursor, is reported as disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        Song song = (Song) getItem(position);
        return hasCopyright(song);
    }

    /**
     * After this call bindView would fail on mApp, so call it only once the list will no longer
     * bind.
     */
    public void destroy() {
        this.mApp = null;
    }

    //用于复用view，当一个view不再显示，就用新view赋新值让它显示，从而优化内存使用
    class ViewHolder {

        final ImageView imagePlaying;

        final ImageView imagePhoto;

        final TextView textSongName;

        final TextView textSingerName;

        final ImageView imageDownload;

        final ImageView btnExtra;

        final ImageView imageShiting;

        public ViewHolder(View convertView) {
            imagePlaying = (ImageView) convertView.findViewById(R.id.image_playing);
            imagePhoto = (ImageView) convertView.findViewById(R.id.image_photo);
            textSongName = (TextView) convertView.findViewById(R.id.text_song_name);
            textSingerName = (TextView) convertView.findViewById(R.id.text_singer);
            imageDownload = (ImageView) convertView.findViewById(R.id.image_download);
            btnExtra = (ImageView) convertView.findViewById(R.id.btn_extra);
            imageShiting = (ImageView) convertView.findViewById(R.id.image_shiting);
        }
    }
}
