/*
 * Builds popup windows and places them relative to an anchor view. There are small 48dp text tips,
 * shown either below the view or above its center, and a full-width feed window with an EditText
 * that is editable and savable only when isMine and isOpened are both true. The builder methods
 * create the content and the PopupWindow. The showPopup methods compute a screen y from the
 * anchor's on-screen position, and all three use TOP | CENTER_HORIZONTAL gravity with x offset 0,
 * so the popup is centered horizontally.
 */
package com.dalsanix.cherrymusic.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;

public class PopupWindowUtil {
	public static void showAtBottomWindow(Context context, int textID, View view) {
		PopupWindow popupWindow = getPopupWindow(context, textID, false);
		showPopupBottomOfView(popupWindow, view);
	}

	public static void showAtCenterWindow(Context context, int textID, View view) {
		PopupWindow popupWindow = getPopupWindow(context, textID, true);
		// The tip's own height is passed in so the tip can be lifted by that amount above the
		// view's center.
		int height = getWindowHeight(context);
		showPopupCenterOfView(popupWindow, view, height);
	}

	private static PopupWindow getPopupWindow(Context context, int textID, boolean isTop) {
		TextView textView = new TextView(context);
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getWindowHeight(context));
		textView.setLayoutParams(params);
		int id = isTop ? R.drawable.bg_popup_dlg : R.drawable.bg_popup_bottom_dlg;
		textView.setBackgroundResource(id);
		textView.setText(textID);
		textView.setTextColor(0xFFFFFFFF);
		textView.setGravity(Gravity.CENTER);
		PopupWindow popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A non-null background lets outside touches dismiss the popup on older platforms. With
		// focusable false, input focus stays with the window underneath.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(false);
		popupWindow.setAnimationStyle(R.style.popAnimation);
		return popupWindow;
	}

	public static void showPopupBottomOfView(PopupWindow popupWindow, View view) {
		int[] arr = new int[2];
		view.getLocationOnScreen(arr);
		// For a view whose top is at screen y 200 and whose height is 100, the popup's top is
		// placed at 300, just under the view.
		popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, arr[1] + view.getHeight());
	}

	public static void showPopupCenterOfView(PopupWindow popupWindow, View view, int popupHeight) {
		int[] arr = new int[2];
		view.getLocationOnScreen(arr);
		// With a top of 200, a height of 100 and a popupHeight of 96, y is 200 + 50 - 96 = 154, so
		// the popup's bottom edge sits at the view's center, 250.
		popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, arr[1] + view.getHeight() / 2 - popupHeight);
	}

	public static void showPopupCenterOfViewWithPadding(PopupWindow popupWindow, View view, int popupHeight, int topPadding) {
		int[] arr = new int[2];
		view.getLocationOnScreen(arr);
		popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, arr[1] + view.getHeight() / 2 - popupHeight + topPadding);
	}

	public static void showFeedWindow(final Context context, View view, final String text, boolean isMine, boolean isOpened, final OnSaveListener onSaveClick) {
		final View contentView = LayoutInflater.from(context).inflate(R.layout.layout_feed_popup, null);
		final PopupWindow feedWindow = getFeedWindow(context, contentView, isOpened);
		int id = isMine ? R.drawable.bg_feed_dlg_input : R.drawable.bg_feed_dlg_show;
		contentView.setBackgroundResource(id);
		final EditText editText = (EditText) contentView.findViewById(R.id.text);
		editText.setText(text);
		// Unless both flags are true, a null key listener stops the EditText from taking typed
		// input.
		final boolean open = isMine && isOpened;
		// Turning off horizontal scrolling lets long text wrap onto more lines.
		editText.setHorizontallyScrolling(false);
		if(!open) {
			editText.setKeyListener(null);
		}
		Button saveButton = (Button) contentView.findViewById(R.id.btn_save);
		if(isMine) {
			if(!TextUtils.isEmpty(text)) {
				editText.setSelection(text.length());
			}
			saveButton.setVisibility(isOpened ? View.VISIBLE : View.GONE);
			if(onSaveClick != null) {
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSaveClick.onSaveClick(editText.getText().toString());
						feedWindow.dismiss();
					}
				});
			}
		} else {
			saveButton.setVisibility(View.GONE);
		}
		int topPadding = DisplayUtils.dip2px(context, 24);
		// Uses the same height the window was built with, and the negative 24dp padding lifts the
		// window a further 24dp above the centered position.
		showPopupCenterOfViewWithPadding(feedWindow, view, getFeedWindowHeight(context, isOpened), -topPadding);
	}

	private static PopupWindow getFeedWindow(Context context, View contentView, boolean isOpened) {
		int height = getFeedWindowHeight(context, isOpened);
		PopupWindow popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, height, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// The window must be focusable for the EditText inside to receive key input; with outside
		// touch enabled, a tap outside dismisses it.
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		return popupWindow;
	}

	public static PopupWindow getJokWindow(Context context, String text) {
		final View contentView = LayoutInflater.from(context).inflate(R.layout.layout_feed_popup, null);
		// Built at the closed size, with a disabled EditText and no save button. It is returned
		// without being shown, so the caller must show and dismiss it.
		final PopupWindow feedWindow = getFeedWindow(context, contentView, false);
		contentView.setBackgroundResource(R.drawable.bg_feed_dlg_input);
		final EditText editText = (EditText) contentView.findViewById(R.id.text);
		editText.setText(text);
		editText.setEnabled(false);
		contentView.findViewById(R.id.btn_save).setVisibility(View.GONE);
		return feedWindow;
	}

	public static int getWindowHeight(Context context) {
		return DisplayUtils.dip2px(context, 48);
	}

	public static int getFeedWindowHeight(Context context, boolean isOpened) {
		// getDimension returns pixels as a float, which the cast truncates.
		return isOpened ? (int) context.getResources().getDimension(R.dimen.sm_feed_dlg_height_width_btn) : (int) context.getResources().getDimension(R.dimen.sm_feed_dlg_height);
	}

	/**
	 * Callback for the save button; it receives the EditText content at the moment of the click.
	 */
	public interface OnSaveListener {
		void onSaveClick(String text);
	}

}
