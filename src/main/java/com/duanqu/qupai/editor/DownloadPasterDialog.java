/*
 * Shows a yes/no AlertDialog fragment whose title comes from a string resource id. newInstance
 * stores that id in the fragment arguments, where onCreateDialog reads it. The two click listeners
 * are plain fields, so they need to be set before the dialog is built. The theme depends on the
 * platform level.
 */
package com.duanqu.qupai.editor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.duanqu.qupai.recorder.R;

public class DownloadPasterDialog extends DialogFragment{
	
	private static final String KEY_TITLE = "title"; 
	private DialogInterface.OnClickListener positiveClick;
	private DialogInterface.OnClickListener negativeClick;
	
	
	/**
	 * title is a string resource id, not literal text; it goes into the arguments Bundle under
	 * KEY_TITLE.
	 */
	public static DownloadPasterDialog newInstance(int title) {
		
		Bundle b = new Bundle();
		b.putInt(KEY_TITLE, title);
		DownloadPasterDialog d = new DownloadPasterDialog ();
		d.setArguments(b);
		return d;
	}

	public void setPositiveClick(DialogInterface.OnClickListener positiveClick) {
		this.positiveClick = positiveClick;
	}

	public void setNegativeClick(DialogInterface.OnClickListener negativeClick) {
		this.negativeClick = negativeClick;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getDialogTheme is called with true, so on API 11 and up the dialog is styled by
		// Theme_Holo_Light_Dialog.
		ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), getDialogTheme(true));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getArguments().getInt(KEY_TITLE));
		// The button labels come from the record-quit strings. A null listener still shows the
		// button, and tapping it just closes the dialog.
		builder.setPositiveButton(R.string.qupai_dlg_record_quit_confirm, positiveClick);
		builder.setNegativeButton(R.string.qupai_dlg_record_quit_cancel,negativeClick);
		return builder.create();
	}
	
	@TargetApi(11)
	public int getDialogTheme(boolean isLight) {
	    // API 11 and up gets a Holo dialog theme, light or dark as asked, while older levels fall
	    // back to Theme_Dialog.
	    if (Build.VERSION.SDK_INT >= 11) {
	        if (isLight) {
	            return android.R.style.Theme_Holo_Light_Dialog;
	        } else { // Dark
	            return android.R.style.Theme_Holo_Dialog;
	        }
	    } else { // Lower versions
	        return android.R.style.Theme_Dialog;
	    }
	}

}
