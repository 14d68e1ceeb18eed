/*
 * Lists singers from a cursor, each with a photo and a name. The type chosen at construction
 * decides how each row is read and drawn. Type 2 reads phone singers and always shows the default
 * icon. Any other value reads regular singers and loads the artist picture by singer id through
 * Glide, cropped by CircleTransform.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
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
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Singer;

public class CursorSingerAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    /**
     * 2 selects phone singers with no remote picture. Every other value selects singers whose
     * picture is fetched by id.
     */
    private final int type;
    private final int ic_default_singer;

    public CursorSingerAdapter(Context context, Cursor cursor, int type) {
        super(context, cursor, false);
        this.inflater = LayoutInflater.from(context);
        this.type = type;
        this.ic_default_singer=R.drawable.theme_pink_ic_default_singer;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.layout_singer_item, viewGroup, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursorTemp) {

        ViewHolder holder = (ViewHolder) view.getTag();
        Singer singer = null;
        // Phone singers never start a picture request. Setting the default image here also
        // replaces any photo a recycled view still held.
        if (type == 2) {
            singer = DB.get().getPhoneSingerByCursor(cursorTemp);
            holder.imagePhoto.setImageResource(ic_default_singer);
        } else {
            singer = DB.get().getSingerByCursor(cursorTemp);

            // An empty singer id skips the network load and falls back to the default icon.
            if (!TextUtils.isEmpty(singer.getSinger_id())){
                Glide.with(context)
                        .load(HttpURLUtil.artistPicURL(singer.getSinger_id()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleTransform(context))
                        .placeholder(ic_default_singer)
                        .error(ic_default_singer)
                        .into(holder.imagePhoto);
            }else{
                holder.imagePhoto.setImageResource(ic_default_singer);
            }
            
        }
        // Runs for both branches, so each row reader must return a non-null Singer.
        holder.textSongName.setText(singer.getSinger_name());
    }


    /**
     * Only calls super, so the behaviour is the same as CursorAdapter's.
     */
    @Override
    protected void onContentChanged() {
        super.onContentChanged();
    }

    public void destroy() {
    }

    //用于复用view，当一个view不再显示，就用新view赋新值让它显示，从而优化内存使用
    class ViewHolder {

        final ImageView imagePhoto;

        final TextView textSongName;

        public ViewHolder(View convertView) {
            imagePhoto = (ImageView) convertView.findViewById(R.id.image_photo);
            textSongName = (TextView) convertView.findViewById(R.id.text_song_name);
        }
    }
}
