/*
 * Binds crossover posts from a database Cursor to list rows of two kinds. Rows whose deleted
 * column is nonzero use a compact layout with icon, nick and a remove button, and the rest use the
 * full post layout. getItemViewType reads that column and getViewTypeCount reports two types, so
 * the list recycles each kind separately and newView and bindView can cast the tag to the matching
 * holder. bindView turns each row into a Crossover through DB and wires its buttons to the
 * CrossoverListener.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.crossover.CrossoverUtil;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.TimeUtil;

public class CursorCrossoverAdapter extends CursorAdapter {
    private final LayoutInflater inflater;
    private CrossoverListener listener;
    private String myUid;
    private int imageHeight = -1;

    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_DELETE = 1;

    public CursorCrossoverAdapter(Context context, Cursor cursor, CrossoverListener listener) {
        // autoRequery is passed as false, so this adapter does not requery the cursor itself on
        // content changes.
        super(context, cursor, false);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        myUid = SettingUtil.getUid(context.getApplicationContext());
        int screenWidth = DisplayUtils.getScreenWidth(context);
        // Same width as in CrossoverAdapter: screen width minus twice the dip2px value for 16.
        // newView halves it for the image height.
        imageHeight = screenWidth - DisplayUtils.dip2px(context, 16) * 2;
    }


    @Override
    public int getItemViewType(int position) {
        // This moves the shared cursor. When called from newView or bindView it moves to the row
        // already current, so the cursor stays on that row.
        getCursor().moveToPosition(position);
        int delete = getCursor().getInt(getCursor().getColumnIndex("deleted"));
        // Any nonzero deleted value selects the deleted layout, not only 1.
        return delete == 0 ? TYPE_NORMAL : TYPE_DELETE;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two TYPE constants so the list hands back recycled views only for rows of
        // the same kind.
        return 2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View convertView;
        // cursor.getPosition() is the row being built, so the type check rereads that same row.
        if (getItemViewType(cursor.getPosition()) == TYPE_DELETE) {
            convertView = inflater.inflate(R.layout.layout_deleted_co_item, parent, false);
            DeleteHolder holder = new DeleteHolder(convertView);
            convertView.setTag(holder);

        } else {
            convertView = inflater.inflate(R.layout.layout_crossover_item2, parent, false);
            ViewHolder holder = new ViewHolder(convertView);
            ViewGroup.LayoutParams params = holder.layoutImage.getLayoutParams();
            // Only the image height is set here; the nick width comes from the layout itself.
            params.height = imageHeight / 2;
            holder.layoutImage.setLayoutParams(params);
            convertView.setTag(holder);
        }
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The Crossover is read before getItemViewType runs, which holds because that call returns
        // the cursor to this same position.
        Crossover crossover = DB.get().getCrossoverByCursor(cursor);
        if (getItemViewType(cursor.getPosition()) == TYPE_DELETE) {
            DeleteHolder holder = (DeleteHolder) view.getTag();
            String icon = DB.get().getIconByPosIdDecId(crossover.getPos_id(), crossover.getDec_id());
            if (!TextUtils.isEmpty(icon)) {
                Glide.with(context).load(Uri.parse(HttpURLUtil.getFullURL(icon)))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleTransform(context))
                        .placeholder(R.drawable.ic_pet_loading_small)
                        .error(R.drawable.ic_default_head_small)
                        .into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.ic_default_head_small);
            }

            holder.textNick.setText(crossover.getNick());
            if (listener != null) {
                // In deleted rows the remove button reports through collect, not delete.
                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.collect(crossover);
                    }
                });
            } else {
                holder.btnDelete.setOnClickListener(null);
            }
        } else {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.textName.setText(crossover.getNick());
            holder.textTime.setText(TimeUtil.getTimeText(context, crossover.getCreate_time()));
            holder.textTitle.setText(crossover.getTitle());
            holder.textGood.setText(CrossoverUtil.getGoodText(context, crossover.getZanCount(), crossover.getUsers()));
            // Transfer is hidden in every normal row this adapter binds.
            holder.btnTransfer.setVisibility(View.GONE);
            // Own posts show delete and hide the like button. Other posts show the like button,
            // selected from the local DB record for that uid and create time.
            boolean isMyCrossover = crossover.getUid().equals(myUid);
            if (isMyCrossover) {
                holder.imageGood.setVisibility(View.INVISIBLE);
                holder.btnDelete.setVisibility(View.VISIBLE);
            } else {
                holder.imageGood.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.GONE);
                boolean zan = DB.get().isMyZanCrossover(crossover.getUid(), crossover.getCreate_time());
                holder.imageGood.setSelected(zan);
            }

            if (listener != null) {
                holder.imageGood.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.feelGood(crossover);
                    }
                });

                holder.btnTransfer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.transfer(crossover);
                    }
                });
            } else {
                // Handlers are cleared when there is no listener, so a recycled row cannot call
                // back with its previous crossover.
                holder.imageGood.setOnClickListener(null);
                holder.btnTransfer.setOnClickListener(null);
            }


            // Every non-empty cover goes through getFullURL here. The selection background serves
            // as placeholder, as error image and as the image when there is no cover.
            if (!TextUtils.isEmpty(crossover.getCover())) {

                Glide.with(context)
                        .load(HttpURLUtil.getFullURL(crossover.getCover()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.bg_selection)
                        .error(R.drawable.bg_selection)
                        .into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.bg_selection);
            }


            if (listener != null) {
                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.delete(crossover);
                    }
                });
            } else {
                holder.btnDelete.setOnClickListener(null);
            }

            // Here the default head is also the placeholder, whereas CrossoverAdapter shows the
            // loading image while the icon loads.
            String icon = DB.get().getIconByPosIdDecId(crossover.getPos_id(), crossover.getDec_id());
            if (!TextUtils.isEmpty(icon)) {
                Glide.with(context).load(Uri.parse(HttpURLUtil.getFullURL(icon)))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleTransform(context))
                        .placeholder(R.drawable.ic_default_head_small)
                        .error(R.drawable.ic_default_head_small)
                        .into(holder.imageHead);
            } else {
                holder.imageHead.setImageResource(R.drawable.ic_default_head_small);
            }
            // The video badge shows only when cross_version is 1.
            if (crossover.getCross_version() == 1) {
                holder.imageVideo.setVisibility(View.VISIBLE);
            } else {
                holder.imageVideo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the listener is released; bindings after this set no click handlers.
     */
    public void destroy() {
        this.listener = null;
    }


    class ViewHolder {
        final ImageView image;
        final ImageView imageHead;
        final TextView textName;
        final TextView textTime;
        final View layoutImage;
        final TextView textTitle;
        final TextView textGood;
        final View btnTransfer;
        final TextView btnDelete;
        final ImageButton imageGood;
        final ImageView imageVideo;

        public ViewHolder(View convertView) {
            this.layoutImage = convertView.findViewById(R.id.layout_image);
            this.image = (ImageView) convertView.findViewById(R.id.image);
            this.imageHead = (ImageView) convertView.findViewById(R.id.image_head);
            this.textName = (TextView) convertView.findViewById(R.id.text_name);
            this.textTime = (TextView) convertView.findViewById(R.id.text_time);
            this.textTitle = (TextView) convertView.findViewById(R.id.text_title);
            this.textGood = (TextView) convertView.findViewById(R.id.text_good);
            this.btnTransfer = convertView.findViewById(R.id.btn_transfer);
            this.btnDelete = (TextView) convertView.findViewById(R.id.btn_delete);
            this.imageGood = (ImageButton) convertView.findViewById(R.id.image_good);
            // The read count is hidden once at inflation because bindView never fills it.
            convertView.findViewById(R.id.text_read).setVisibility(View.GONE);
            // Every cover is drawn under a translucent black color filter.
            this.image.setColorFilter(Color.parseColor("#77000000"));
            this.imageVideo = (ImageView) convertView.findViewById(R.id.image_video);
        }
    }

    class DeleteHolder {
        final ImageView image;
        final TextView textNick;
        final Button btnDelete;

        public DeleteHolder(View convertView) {
            this.image = (ImageView) convertView.findViewById(R.id.image);
            this.textNick = (TextView) convertView.findViewById(R.id.text_nick);
            // The remove button is looked up by btn_remove, not btn_delete.
            this.btnDelete = (Button) convertView.findViewById(R.id.btn_remove);
        }
    }

}
