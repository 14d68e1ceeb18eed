/*
 * Builds one page of a crossover detail pager: the inflated layout is sized to the pager width,
 * with a square image, a caption and a page counter pinned to the bottom. The constructor fixes
 * all sizes once. setContent then loads the image through Glide, expanding its path to a full URL
 * when the page is published, and fills the caption and counter.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;

public class CrossoverDetailPage extends LinearLayout {

    private ImageView image;
    private TextView text;
    private TextView index;

    /**
     * When true, image paths given to setContent are expanded through HttpURLUtil.getFullURL
     * before loading; when false they go to Glide unchanged.
     */
    private boolean isPublished;

    public CrossoverDetailPage(Context context , int pager_width , boolean isPublished) {
        super(context);

        init(context , pager_width , isPublished);
    }

    private void init(Context context , int pager_width ,boolean isPublished) {
        LayoutInflater.from(context).inflate(R.layout.page_crossover_show , this);
        this.isPublished = isPublished;

        image = (ImageView) this.findViewById(R.id.image);
        text = (TextView) this.findViewById(R.id.text);
        index =  (TextView) this.findViewById(R.id.index);

        // The container is exactly pager_width wide, full height, and centred in its
        // RelativeLayout parent.
        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(pager_width , RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.findViewById(R.id.layout).setLayoutParams(layoutparams);

        // Width and height are both pager_width, which makes the image square.
        LayoutParams params = new LayoutParams(pager_width , pager_width);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        image.setLayoutParams(params);

        RelativeLayout.LayoutParams index_layoutparams = new RelativeLayout.LayoutParams(pager_width , RelativeLayout.LayoutParams.WRAP_CONTENT);
        index_layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        index_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        index.setLayoutParams(index_layoutparams);
        // Right padding of 8dp and bottom padding of 4dp are converted to pixels for the screen
        // density, keeping the counter off the page edge.
        index.setPadding(0 , 0 , DisplayUtils.dip2px(context , 8) , DisplayUtils.dip2px(context , 4));
    }

    public void setContent(String image , String text , int index , int size) {
        image = isPublished ? HttpURLUtil.getFullURL(image) : image;

        // One drawable serves as the placeholder while loading and as the fallback on failure, and
        // DiskCacheStrategy.ALL keeps the loaded image on disk for later pages.
        Glide.with(getContext()).load(image).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.bg_selection).error(R.drawable.bg_selection)
                .into(this.image);

        // The counter string is filled with index and size - 1, so index 2 with size 5 shows 2 and
        // 4. An index of 0, or any index above size, hides the counter instead.
        if(index <= size && index != 0) {
            this.index.setText(String.format(getResources().getString(R.string.crossover_show_index) , "" + index , "" + (size - 1)));
        } else {
            this.index.setVisibility(INVISIBLE);
        }

        this.text.setText(text);
    }



}
