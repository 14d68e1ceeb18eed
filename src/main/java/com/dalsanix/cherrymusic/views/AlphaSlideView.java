/*
 * Fades the header of the top slide bar as content scrolls. After the parent handles the scroll,
 * the scroll percent becomes the header alpha, floored at 0.5, and this happens only on API 11 and
 * later, where setAlpha exists.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

/**
 * 上滑后逐渐改变透明度的SlideBar
 */
public class AlphaSlideView extends TopSlideBarView{
	
	private static final float MIN_ALPHA = 0.5F;
	
	public AlphaSlideView(Context context) {
		super(context);
	}

	public AlphaSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onContentScroll(float percent) {
		super.onContentScroll(percent);
		if (Build.VERSION.SDK_INT>=11) {
			float alpha = percent;
			if (alpha<MIN_ALPHA) {
				alpha = MIN_ALPHA;
			}
			headerView.setAlpha(alpha);
		}
	}
	
}
