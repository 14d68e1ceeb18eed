/*
 * Feeds a list of RadioItem objects to a list view, one row per radio. Each row shows the title
 * and a nickname, falling back to the mhz string when the nickname is empty, plus a Glide-loaded
 * cover sized from the screen width. getView tags each row's JumpLineView with the radio id and
 * then calls updateRadioLineView. That method reads the id back and asks the app's music
 * controller whether this radio is current. Only the current radio's row shows the indicator and
 * its background, animated according to the controller's state.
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
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.views.JumpLineView;

import java.util.ArrayList;

public class RadioAdapter extends BaseAdapter {
    private static final int STATE_PLAY = 0;
    private static final int STATE_PAUSE = 1;

    /**
     * Kept by reference, not copied, so getCount reads the caller's list live and destroy empties
     * that same list.
     */
    private final ArrayList<RadioItem> radioArrayList;
    private final LayoutInflater inflater;
    private final int state = STATE_PLAY;
    private final String mhz;
    private Context context;
    private CherryMusicApp app;

    /**
     * Cover height in pixels; -1 only until the constructor derives it from the screen width,
     * after which it sizes both new rows' images and the highlight background.
     */
    private int imageHeight = -1;

    public RadioAdapter(Context context, ArrayList<RadioItem> radioArrayList) {
        this.radioArrayList = radioArrayList;
        this.inflater = LayoutInflater.from(context);
        this.mhz = context.getString(R.string.mhz);
        this.context = context;
        this.app = (CherryMusicApp) context.getApplicationContext();

        int width = DisplayUtils.getScreenWidth(context);
        this.imageHeight = DisplayUtils.getSelectionCoverHeight(width);
    }

    @Override
    public int getCount() {
        return radioArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return radioArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than radio identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row is reused only when it carries a holder tag. The image height is set just
        // once at inflate time, because recycled rows keep their layout params.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.layout_radio_item, parent, false);
            holder = new ViewHolder(convertView);

            ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
            lp.height = imageHeight;
            holder.image.setLayoutParams(lp);

            convertView.setTag(holder);
        }

        RadioItem radio = radioArrayList.get(position);
        holder.textName.setText(radio.getTitle());
        String nick = radio.getNick();
        // An empty or null nickname shows the mhz string instead, so the second line is never
        // blank.
        if (TextUtils.isEmpty(nick)) {
            nick = this.mhz;
        }
        holder.textDjName.setText(nick);
        // An empty image path skips Glide and shows the default background directly; the same
        // drawable serves as Glide's placeholder and error image.
        if (!TextUtils.isEmpty(radio.getImg())) {
            Glide
                .with(context)
                .load(HttpURLUtil.getFullURL(radio.getImg()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_selection)
                .error(R.drawable.bg_selection)
                .into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.bg_selection);
        }

        // The tag must be set before updateRadioLineView, which parses the radio id back out of
        // it; rebinding a recycled row overwrites the previous radio's id.
        holder.jumpLineView.setTag(radio.getRadio_id());
        updateRadioLineView(holder.jumpLineView, holder.lineBg);
        return convertView;
    }

    public void pause() {
    }

    public void play() {
    }

    public void destroy() {
        app = null;
        radioArrayList.clear();
    }

    private class ViewHolder {
        final TextView textName;
        final TextView textDjName;
        final ImageView image;
        final View lineBg;
        final JumpLineView jumpLineView;

        public ViewHolder(View view) {
            textName = (TextView) view.findViewById(R.id.text_title);
            textDjName = (TextView) view.findViewById(R.id.text_dj_name);
            image = (ImageView) view.findViewById(R.id.image);
            lineBg = view.findViewById(R.id.view_line_bg);
            jumpLineView = (JumpLineView) view.findViewById(R.id.bezier);
        }
    }

    /**
     * Expects jumpLineView to be tagged with a radio id whose text parses as an int; any other tag
     * throws NumberFormatException.
     */
    public void updateRadioLineView(JumpLineView jumpLineView, View lineBg) {
        int radio_id = Integer.parseInt(jumpLineView.getTag().toString());
        // Requires app to be set. A row is highlighted only when the controller's current radio id
        // equals the id parsed from the tag.
        int mCurrentRadioId = app.getMusicController().getmCurrentRadioId();
        if (mCurrentRadioId == radio_id) {
            jumpLineView.setVisibility(View.VISIBLE);
            lineBg.setVisibility(View.VISIBLE);
            // The background is resized to imageHeight so it matches the cover image it sits over.
            ViewGroup.LayoutParams lp = lineBg.getLayoutParams();
            lp.height = imageHeight;
            lineBg.setLayoutParams(lp);
            //根据播放器状态更新jumpLineView的状态
            int musicState = app.getMusicController().getState();
            LogHelper.trace("musicState="+musicState+",state="+state);
            // Controller state 3 selects the playing animation, 2 or 4 select pause, and any other
            // value selects stop.
            if (musicState == 3) {
                jumpLineView.setState(JumpLineView.STATE_PLAYING);
            } else if (musicState == 4 || musicState == 2) {
                jumpLineView.setState(JumpLineView.STATE_PAUSE);
            } else {
                jumpLineView.setState(JumpLineView.STATE_STOP);
            }
        } else {
            // Rows that are not current use GONE, so the indicator and its background take no
            // space.
            jumpLineView.setVisibility(View.GONE);
            lineBg.setVisibility(View.GONE);
        }
    }
}
