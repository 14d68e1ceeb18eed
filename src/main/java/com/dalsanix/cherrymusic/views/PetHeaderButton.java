/*
 * An image button showing the user's pet head icon. A click opens PetActivity when the application
 * reports a login, or LoginActivity otherwise. updateHeaderIcon looks up the saved phone number
 * and that user's pet decoration rows. It then loads the icon for the first row as a circular
 * image, and falls back to the default head drawable whenever any step yields nothing.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.LoginActivity;
import com.dalsanix.cherrymusic.activitys.PetActivity;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.glide.CircleTransform;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;

public class PetHeaderButton extends ImageButton {
    public PetHeaderButton(Context context) {
        super(context);
        init(context);
    }

    public PetHeaderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PetHeaderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context must be a CherryMusicApp for this cast to succeed; login
                // state is read at click time, not at construction.
                CherryMusicApp app = (CherryMusicApp) context.getApplicationContext();

                boolean logined = app.isLogined();

                if (logined) {
                    context.startActivity(new Intent(context, PetActivity.class));
                } else {
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
            }
        });
    }

    public void updateHeaderIcon() {
        CherryMusicApp app = (CherryMusicApp) getContext().getApplicationContext();

        boolean logined = app.isLogined();

        if (logined) {
            String my_number = SettingUtil.getPhone(getContext().getApplicationContext());
            if (!TextUtils.isEmpty(my_number)) {
                // Each row holds at least two ids; only the first row is used, and its first two
                // values select the icon.
                Integer[][] petDec = DB.get().getPetDec(my_number);
                if (petDec != null && petDec.length > 0) {
                    String icon = DB.get().getIconByPosIdDecId(petDec[0][0], petDec[0][1]);
                    if (!TextUtils.isEmpty(icon)) {
                        // The relative icon path is turned into a full URL and loaded with caching
                        // and a circle crop. The placeholder shows while loading, and the default
                        // head shows if the load fails.
                        Glide.with(getContext())
                                .load(Uri.parse(HttpURLUtil.getFullURL(icon)))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .transform(new CircleTransform(getContext()))
                                .placeholder(R.drawable.ic_pet_loading_small)
                                .error(R.drawable.ic_default_head_small)
                                .into(this);
                        // Returning here skips the default image below, which covers logged-out
                        // users, an empty phone, no rows and an empty icon.
                        return;
                    }
                }
            }
        }

        setImageResource(R.drawable.ic_default_head_small);
    }
}
