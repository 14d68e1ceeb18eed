package com.dalsanix.cherrymusic.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalsanix.cherrymusic.R;

//确认对话框
public class DialogUtil {

    /**
     * What the user chose in a confirm dialog.
     */
    public interface DialogListener {
        void onOK();

        void onCancel();
    }

    /**
     * Asks before a song list replaces the radio that is playing.
     */
    public static void showConfirmPlay(Context context, DialogListener listener) {
        // context must be able to show a window, such as an Activity.
        showDialog(context, context.getString(R.string.confirm_play_while_radio), listener);
    }

    /**
     * A confirm dialog with OK and Cancel that the user must answer with one of the buttons.
     */
    public static void showDialog(Context context, String message, DialogListener listener) {
        showDialog(context, message, listener, false);
    }

    /**
     * A confirm dialog with OK and Cancel. When cancelable, the back key or a touch outside also
     * closes it, which counts as Cancel.
     */
    public static void showDialog(Context context, String message, final DialogListener listener,
                                  boolean cancelable) {
        // listener must not be null. Every way of closing the dialog calls exactly one of its
        // methods once.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOK();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only the back key or an outside touch lands here. The Cancel button
                        // dismisses without canceling, so onCancel is not reported twice.
                        listener.onCancel();
                    }
                })
                .setCancelable(cancelable)
                .create();
        // setCancelable covers only the back key. Outside touches have their own switch, so both
        // must be set to the same value.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }
}
