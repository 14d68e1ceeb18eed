/*
 * Fills a list of Crossover posts into rows showing the author's nick and icon, a title, a
 * darkened cover and controls. Which controls appear depends on whether the post is published and
 * whether it belongs to the current user. The constructor caches the user's uid and the sizes
 * derived from the screen. getView inflates or reuses a tagged ViewHolder, sizes new rows once,
 * then binds every field and rewires every button on each call. Clicks go out through the
 * CrossoverListener, and onUserChanged refreshes the cached uid.
 */
package com.dalsanix.cherrymusic.activitys.adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.TimeUtil;

import java.util.ArrayList;

public class CrossoverAdapter extends BaseAdapter {

    private final ArrayList<Crossover> crossovers;
    private final LayoutInflater inflater;
    private Context context;
    private CrossoverListener listener;
    /**
     * Uid of the signed-in user, compared with each post's uid to pick owner controls; it changes
     * only through onUserChanged.
     */
    private String myUid;
    private int imageHeight = -1;
    private int screenWidth;

    public CrossoverAdapter(Context context, ArrayList<Crossover> crossovers, CrossoverListener listener) {
        this.context = context;
        this.crossovers = crossovers;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.myUid = SettingUtil.getUid(context.getApplicationContext());
        this.screenWidth = DisplayUtils.getScreenWidth(context);
        // Screen width minus twice the value DisplayUtils.dip2px returns for 16. On a 1080-pixel
        // screen where that value is 48, this gives 984, and rows use half of it, 492, as the
        // image height.
        imageHeight = screenWidth - DisplayUtils.dip2px(context, 16) * 2;
    }

    /**
     * Call after the signed-in user changes so every row redraws its owner controls for the new
     * uid.
     */
    public void onUserChanged() {
        myUid = SettingUtil.getUid(context.getApplicationContext());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return crossovers.size();
    }

    @Override
    public Object getItem(int position) {
        return crossovers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.layout_crossover_item2, parent, false);
            holder = new ViewHolder(convertView);

            // Sizing happens only on inflation, because a recycled row keeps the layout parameters
            // it was given here.
            ViewGroup.LayoutParams params = holder.layoutImage.getLayoutParams();
            params.height = imageHeight / 2;
            holder.layoutImage.setLayoutParams(params);

            params = holder.textName.getLayoutParams();
            // The nick field gets two fifths of the screen width, for example 432 pixels on a
            // 1080-pixel screen.
            params.width = (int) (screenWidth * 2.f / 5);
            holder.textName.setLayoutParams(params);

            LogHelper.trace("width=" + params.width);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final Crossover crossover = crossovers.get(position);
        if (crossover.getDelete() == 1) {

        }

        holder.textTitle.setText(crossover.getTitle());


        // The author icon is looked up in the local DB by pos id and dec id and cropped to a
        // circle; with no icon the default head is set directly.
        String icon = DB.get().getIconByPosIdDecId(crossover.getPos_id(), crossover.getDec_id());
        if (!TextUtils.isEmpty(icon)) {
            Glide.with(context).load(Uri.parse(HttpURLUtil.getFullURL(icon)))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CircleTransform(context))
                    .placeholder(R.drawable.ic_pet_loading_small)
                    .error(R.drawable.ic_default_head_small)
                    .into(holder.imageHead);
        } else {
            holder.imageHead.setImageResource(R.drawable.ic_default_head_small);
        }

        // Unpublished posts keep the raw cover value, while the published branch below replaces it
        // with a full URL.
        String cover = crossover.getCover();
        holder.textName.setText(crossover.getNick());

        // Unpublished posts hide the like text, read count and button row, and show edit and
        // delete with a not-published label in place of the time.
        if (!crossover.isPublished()) {
            holder.textGood.setVisibility(View.GONE);
            holder.layoutBtn.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnEdit.setVisibility(View.VISIBLE);
            holder.textRead.setVisibility(View.GONE);
            holder.textTime.setText(R.string.not_published);

            if (listener != null) {
                holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.edit(crossover);
                    }
                });
            } else {
                // Clearing the handler stops a recycled row from calling back with the crossover
                // it showed before.
                holder.btnEdit.setOnClickListener(null);
            }


        } else {
            holder.textGood.setVisibility(View.VISIBLE);
            holder.layoutBtn.setVisibility(View.VISIBLE);
            holder.btnEdit.setVisibility(View.GONE);
            holder.textRead.setVisibility(View.VISIBLE);
            holder.textTime.setText(TimeUtil.getTimeText(context, crossover.getCreate_time()));

            holder.textGood.setText(CrossoverUtil.getGoodText(context, crossover.getZanCount(), crossover.getUsers()));
            holder.textRead.setText(String.valueOf(crossover.getRead()));


            // Own posts hide the like button and show delete and transfer. Other posts show the
            // like button, selected when the local DB records this user's like for that uid and
            // create time.
            boolean isMyCrossover = crossover.getUid().equals(myUid);
            if (isMyCrossover) {
                holder.imageGood.setVisibility(View.INVISIBLE);
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnTransfer.setVisibility(View.VISIBLE);
            } else {
                holder.imageGood.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnTransfer.setVisibility(View.GONE);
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
                holder.imageGood.setOnClickListener(null);
                holder.btnTransfer.setOnClickListener(null);
            }

            cover = HttpURLUtil.getFullURL(crossover.getCover());
        }

        // Delete is wired after both branches because it is visible for unpublished posts and for
        // the user's own published ones.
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

        // The check looks at the post's own cover field, not the possibly expanded string. The
        // selection background stands in while loading, on error and when there is no cover.
        if (!TextUtils.isEmpty(crossover.getCover())) {
            Glide.with(context)
                    .load(cover)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.bg_selection)
                    .error(R.drawable.bg_selection)
                    .into(holder.image);

        } else {
            holder.image.setImageResource(R.drawable.bg_selection);
        }

        // The video badge shows only when cross_version is 1.
        if (crossover.getCross_version() == 1) {
            holder.imageVideo.setVisibility(View.VISIBLE);
        } else {
            holder.imageVideo.setVisibility(View.GONE);
        }

        return convertView;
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
        final View layoutBtn;
        final Button btnDelete;
        final Button btnEdit;
        final ImageButton imageGood;
        final TextView textRead;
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
            this.layoutBtn = convertView.findViewById(R.id.layout_btn);
            this.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
            this.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
            this.imageGood = (ImageButton) convertView.findViewById(R.id.image_good);
            this.textRead = (TextView) convertView.findViewById(R.id.text_read);
            // Every cover is drawn under a translucent black color filter, set once per inflated
            // row.
            this.image.setColorFilter(Color.parseColor("#77000000"));
            this.imageVideo = (ImageView) convertView.findViewById(R.id.image_video);
        }
    }

    /**
     * Releases the listener and context held by the adapter; later bindings set no click handlers.
     */
    public void destroy() {
        this.listener = null;
        this.context = null;
    }

}
