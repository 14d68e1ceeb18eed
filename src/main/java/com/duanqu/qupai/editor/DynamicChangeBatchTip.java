/*
 * Shows a full-screen, non-interactive balloon tip placed next to a point on screen. newInstance
 * stores top, left and height in the arguments. onCreateView reads them back and offsets the tip's
 * margins from them. The tip bobs vertically and dismisses the fragment when the animation ends,
 * and onDismiss also calls any listener set from outside. onStart stretches the dialog window over
 * the whole display so the margins count from the screen corner.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

public class DynamicChangeBatchTip extends DialogFragment{

	private int mLeft;
	
	private int mTop;
	
	private int mHeight;
	
	public static final String KEY_TOP = "top";
	
	public static final String KEY_LEFT = "left";
	
	public static final String KEY_HEIGHT = "height";
	
	private DialogInterface.OnDismissListener mOnDismissListener;
	
	/**
	 * Constant not read in the code shown here.
	 */
	public static final int CHANGE_OVERLAYBATCH_TIP = 5;
	
	/**
	 * top and left are the pixel point the tip is placed against, and height is subtracted from
	 * top so the tip sits above that point.
	 */
	public static DynamicChangeBatchTip newInstance(int top,int left,int height) {
		DynamicChangeBatchTip instance = new DynamicChangeBatchTip();
		Bundle data = new Bundle();
		data.putInt(KEY_LEFT,left);
		data.putInt(KEY_TOP, top);
		data.putInt(KEY_HEIGHT, height);
		instance.setArguments(data);
		return instance;
	}
	
	public void setmOnDismissListener(
			DialogInterface.OnDismissListener mOnDismissListener) {
		this.mOnDismissListener = mOnDismissListener;
	}



	public void onCreate(Bundle savedInstanceState) {
		// The style must be set before super.onCreate, while the dialog has not been created yet;
		// STYLE_NO_INPUT keeps touches from being taken by this window.
		setStyle(STYLE_NO_INPUT,R.style.Theme_Dialog_Overlay_Fullscreen);
		super.onCreate(savedInstanceState);
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = FontUtil.applyFontByInflate(getActivity(), R.layout.balloon_tip_qupai_diy_batch, null);
		View tip = view.findViewById(R.id.tip);
		mLeft = getArguments().getInt(KEY_LEFT);
		mTop = getArguments().getInt(KEY_TOP);
		mHeight = getArguments().getInt(KEY_HEIGHT);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tip.getLayoutParams();
		// Example: with top 500 px, height 100 px and a display density of 2, 10 dp is 20 px, so
		// topMargin = 500 - 100 + 20 = 420.
		lp.topMargin = mTop - mHeight + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()) ;
		// With left 300 px at the same density, leftMargin = 300 + 20 = 320.
		lp.leftMargin = mLeft + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		setCancelable(true);
		startAnimation(tip);
		return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
		// The listener is only called if one was set with setmOnDismissListener.
		if(mOnDismissListener != null)
			mOnDismissListener.onDismiss(dialog);
	}
	
	private void startAnimation(View view) {
		
		// Moves the view from 50 px above its place down to its place.
		TranslateAnimation a = new TranslateAnimation(0, 0, -50, 0); 
		a.setDuration(1000); 
		// Six repeats in REVERSE mode give seven runs of 1000 ms, about 7 seconds of bobbing,
		// before onAnimationEnd closes the tip.
		a.setRepeatCount(6);
		a.setRepeatMode(TranslateAnimation.REVERSE);
		view.setAnimation(a); 
		a.start(); 
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
	}

	
	
	@Override
	public void onStart(){
		 Window window = getDialog().getWindow();
		 // FLAG_LAYOUT_IN_SCREEN, with INSET_DECOR cleared, lets the window cover the status bar
		 // area, so the margins match screen coordinates.
		 window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		 window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
	    // Set the width and height
		 DisplayMetrics d= getView().getResources().getDisplayMetrics();

	    // The window is sized to the full display in pixels before super.onStart shows it.
	    window.setLayout(d.widthPixels, d.heightPixels);
	    super.onStart();
	}
}
