/*
 * Builds a crossover pager page for a video: a square preview image sized to the pager width with
 * a caption, where tapping the preview opens the video. The video path is captured in the
 * constructor's click listener and stays fixed for the page's life. setContent later loads the
 * preview through Glide and sets the caption.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.crossover.CrossoverUtil;
import com.dalsanix.cherrymusic.http.HttpURLUtil;

public class CrossoverVideoDetail extends LinearLayout {

    private ImageView image;

    private TextView text;

    /**
     * When true, the preview path given to setContent is expanded through HttpURLUtil.getFullURL;
     * when false it is loaded as given.
     */
    private boolean isPublished;

    public CrossoverVideoDetail(final Context context , int pager_width , boolean isPublished , final String videoString) {
        super(context);
        init(context , pager_width , isPublished , videoString);
     }

    private void init(final Context context ,int pager_width ,boolean isPublished , final String videoString) {
        LayoutInflater.from(context).inflate(R.layout.crossover_show_video , this);
        this.isPublished = isPublished;

        image = (ImageView) this.findViewById(R.id.image);
        text = (TextView) this.findViewById(R.id.text);

        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(pager_width , RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.findViewById(R.id.layout).setLayoutParams(layoutparams);

        // The preview is pager_width on each side and centred horizontally in the RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pager_width , pager_width);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        image.setLayoutParams(params);
        // The click handler always expands videoString with getFullURL, whatever isPublished is,
        // and passes the result to CrossoverUtil.showVideo.
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrossoverUtil.showVideo(context , HttpURLUtil.getFullURL(videoString));
            }
        });

        // These params are set on this view itself rather than on a child: pager_width wide,
        // wrap-content height, and centred horizontally when the parent is a RelativeLayout.
        RelativeLayout.LayoutParams index_layoutparams = new RelativeLayout.LayoutParams(pager_width , RelativeLayout.LayoutParams.WRAP_CONTENT);
        index_layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setLayoutParams(index_layoutparams);
    }

    public void setContent(String image , String text) {
        // Only the preview path depends on isPublished; the caption is set as given.
        image = isPublished ? HttpURLUtil.getFullURL(image) : image;

        Glide.with(getContext()).load(image).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.bg_selection).error(R.drawable.bg_selection)
                .into(this.image);

        this.text.setText(text);
    }


}
