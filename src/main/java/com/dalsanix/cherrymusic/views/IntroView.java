/*
 * Inflates a layout with a title image above a content image. setImage sizes the content to the
 * full screen width while keeping the drawable's aspect ratio.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.DrawableUtil;

public class IntroView extends RelativeLayout {
	
	private ImageView imageTitle;
	private ImageView imageContent;
	
	public IntroView(Context context) {
		super(context);
		init(context);
	}
	
	public IntroView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * The two lookups rely on layout_intro containing image_title and image_content. Otherwise
	 * setImage receives null views.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_intro, this);
		imageTitle = (ImageView) findViewById(R.id.image_title);
		imageContent = (ImageView) findViewById(R.id.image_content);
	}
	
	public void setImage(int image_title, int image_content) {
		imageTitle.setImageResource(image_title);
		
		Drawable contentDrawable = DrawableUtil.getDrawableForView(getContext(), image_content);
		int width = DisplayUtils.getScreenWidth(getContext());
		// Scales the minimum height by the width ratio. Example: a 1080 screen and a 540x960
		// drawable give 1080 / 540 * 960 = 1920.
		int height = (int) ((float)width / contentDrawable.getMinimumWidth() * contentDrawable.getMinimumHeight());
		
		// Replaces any layout params from the inflated layout with full width and the computed
		// height.
		imageContent.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, height));
		imageContent.setImageDrawable(contentDrawable);
	}
}
