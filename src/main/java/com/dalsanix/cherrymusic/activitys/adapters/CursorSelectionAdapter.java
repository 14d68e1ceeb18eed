/*
 * Shows cursor rows as selection cards with a cover image and content text, reading each row into
 * a Selection through DB. The cover height is worked out once in the constructor from the screen
 * width. newView then applies it to every inflated item, so all cards share the same image height
 * whatever the picture size. A listener passed to the constructor is kept in a field.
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
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

public class CursorSelectionAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final SelectionBtnListener handler;
    /**
     * Starts at -1 and is always replaced by the constructor before any view is inflated.
     */
    private int imageHeight = -1;

    public CursorSelectionAdapter(Context context, Cursor c, SelectionBtnListener handler) {
        super(context, c, false);
        this.inflater = LayoutInflater.from(context);
        this.handler = handler;
        int screenWidth = DisplayUtils.getScreenWidth(context);
        // Computed once here, so newView only copies the number into layout params.
        this.imageHeight = DisplayUtils.getSelectionCoverHeight(screenWidth);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.layout_selection_item, viewGroup, false);
        ViewHolder holder = new ViewHolder(view);
        // The height is fixed on the layout params before any image loads, so the list does not
        // jump when Glide finishes.
        ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
        layoutParams.height = imageHeight;
        holder.image.setLayoutParams(layoutParams);
        view.setTag(holder);
        return view;
    }


    @Override
    public void bindView(View view, final Context context, Cursor cursorTemp) {
        ViewHolder holder = (ViewHolder) view.getTag();
        Selection selection = DB.get().getSelectionByCursor(cursorTemp);

        // Rows that read back as null, or that have a best_id of -1, are not bound at all, so the
        // view keeps whatever it showed before.
        if (selection != null && selection.getBest_id() != -1) {

            // The listen label is hidden for every selection that does get bound.
            holder.textListen.setVisibility(View.GONE);
            holder.textContent.setText(selection.getContent());

            // With no image path, the background drawable is set directly. The same drawable
            // serves as placeholder and error image, so loading, failure and missing covers all
            // look the same.
            if (!TextUtils.isEmpty(selection.getImg())) {
                Glide
                        .with(context)
                        .load(HttpURLUtil.getFullURL(selection.getImg()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bg_selection)
                        .error(R.drawable.bg_selection)
                        .into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.bg_selection);
            }
        }
    }

    public void destroy() {
    }

    /**
     * Just passes through to CursorAdapter. The result is the cursor's row count, or 0 when there
     * is no cursor.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    //用于复用view，当一个view不再显示，就用新view赋新值让它显示，从而优化内存使用
    class ViewHolder {

        final ImageView image;
        final TextView textContent;
        final TextView textListen;

        public ViewHolder(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.image);
            textContent = (TextView) convertView.findViewById(R.id.text_content);
            textListen = (TextView) convertView.findViewById(R.id.text_listen);
        }
    }
}
