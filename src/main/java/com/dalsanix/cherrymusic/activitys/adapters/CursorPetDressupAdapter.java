/*
 * Binds rows of a database cursor to pet decoration list items, reading each row into a
 * PetDecLevel through DB and showing its name, description, remaining time, icon and a check mark.
 * The constructor takes a single snapshot of the phone number, that phone's decoration array and
 * the pet experience, and bindView compares every row against them. updateList re-reads only the
 * decoration array before redrawing, so currentExp keeps its constructor value for the adapter's
 * whole life.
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
import com.dalsanix.cherrymusic.models.PetDecLevel;
import com.dalsanix.cherrymusic.utils.SettingUtil;

public class CursorPetDressupAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    /**
     * Row 0, column 1 holds the decoration id that each item is compared with to draw the check
     * mark. It may be null, in which case no row is checked. updateList replaces it.
     */
    private Integer[][] petDec;
    private final String my_number;
    private final int currentExp;
    private final int selectDrawable;

    public CursorPetDressupAdapter(Context context, Cursor c) {
        // Passing false turns off auto-requery, so new rows appear only when the caller changes
        // the cursor.
        super(context, c, false);
        this.inflater = LayoutInflater.from(context);
        this.my_number = SettingUtil.getPhone(context.getApplicationContext());
        this.petDec = DB.get().getPetDec(my_number);
        this.currentExp = SettingUtil.getPetExp(context.getApplicationContext());
        this.selectDrawable = R.drawable.theme_pink_bg_check_s;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_pet_dress_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }


    @Override
    public void bindView(View view, final Context context, Cursor cursorTemp) {
        ViewHolder holder = (ViewHolder) view.getTag();
        PetDecLevel item = DB.get().getPetDecLevelByCursor(cursorTemp);
        holder.text.setText(item.getName());
        holder.textDec.setText(item.getDesc());
        // Type 0 items are time-limited and show a time label. Every other type hides it, which
        // also clears a label left on a recycled view.
        if (item.getType() == 0) {

            //限时显示
            holder.textTime.setVisibility(View.VISIBLE);
            // An expire time of -1 means the item never runs out.
            if (item.getExpire_time() == -1) {
                holder.textTime.setText(R.string.forever);
            } else {
                // Expire times are compared in whole seconds, so milliseconds are divided by 1000.
                // For example, an item expiring 7200 seconds from now shows getShowTimeText(7200),
                // which is "2" followed by the hour string.
                int time = (int) (System.currentTimeMillis() / 1000L);
                holder.textTime.setText(mContext.getString(R.string.rest_of_time, getShowTimeText(item.getExpire_time() - time)));
            }
        } else {
            holder.textTime.setVisibility(View.GONE);
        }

        boolean isEnable=false;
        // isEnable is true when the item needs more experience than the pet has. That case gets
        // the disabled check background and is the only case where the new badge can show.
        if (item.getExp() > currentExp) {
            isEnable = true;
        } else {
            isEnable = false;
        }

        boolean isCurrent=false;
        if (petDec!=null){
            // When petDec is not null it must have at least one row with two columns. The check
            // box is selected on the row whose dec_id matches.
            isCurrent= petDec[0][1].intValue() == item.getDec_id();
            holder.checkBox.setSelected(isCurrent);
        }else {
            holder.checkBox.setSelected(false);
        }

        if (isEnable){
            holder.checkBox.setBackgroundResource(R.drawable.ic_select_disable);
        }else{
            holder.checkBox.setBackgroundResource(selectDrawable);
        }

        // The new badge needs all three conditions: enough experience is missing, the item is not
        // the current one, and it is flagged as new.
        holder.imageNew.setVisibility(isEnable &&!isCurrent&&item.ismNew()?View.VISIBLE:View.GONE);

        // A null or empty icon skips Glide and shows the default head at once.
        if (!TextUtils.isEmpty(item.getIcon())) {
            Glide.with(context)
                    .load(HttpURLUtil.getFullURL(item.getIcon()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_pet_loading_small)
                    .error(R.drawable.ic_default_head_small)
                    .into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.ic_default_head_small);
        }
    }


    /**
     * Picks the largest unit that fits and truncates with integer division. For example, 45 gives
     * the less-than-a-minute text, 5400 gives "1" plus the hour string, and 90000 gives "1" plus
     * the day string. Zero or negative values, which are already past expiry, also fall into the
     * first branch.
     */
    private String getShowTimeText(int time) {
        return time < 60 ? mContext.getString(R.string.less_then_one_minutes) : time < 3600 ? time / 60 + mContext.getString(R.string.minutes) : time < 86400 ? time / 3600 + mContext.getString(R.string.hour) : time / (86400) + mContext.getString(R.string.day);
    }

    /**
     * Call this after the current decoration changes. Only petDec is reloaded, and the redraw
     * moves the check marks.
     */
    public void updateList() {
        this.petDec=DB.get().getPetDec(my_number);
        this.notifyDataSetChanged();
    }

    public void destroy() {

    }

    //用于复用view，当一个view不再显示，就用新view赋新值让它显示，从而优化内存使用
    class ViewHolder {

        final ImageView image;
        final TextView text;
        final TextView textDec;
        final TextView textTime;
        final ImageView imageNew;
        final ImageView checkBox;

        public ViewHolder(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.image);
            text = (TextView) convertView.findViewById(R.id.text);
            textDec = (TextView) convertView.findViewById(R.id.text_dec);
            textTime = (TextView) convertView.findViewById(R.id.text_time);
            imageNew = (ImageView) convertView.findViewById(R.id.image_new);
            checkBox = (ImageView) convertView.findViewById(R.id.check);
        }
    }
}
