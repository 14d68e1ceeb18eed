// Stand-in for android.support.v7.app.AlertDialog (Android appcompat-v7 library).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Only the builder is used by the app. It builds the platform's android.app.AlertDialog, which
 * already draws in the Material style of the app's themes.
 */
public class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder {
        private final android.app.AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mBuilder.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            mBuilder.setMessage(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            mBuilder.setView(view);
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mBuilder.setItems(items, listener);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(textId, listener);
            return this;
        }

        /**
         * Returns the platform android.app.AlertDialog, unlike the appcompat Builder, whose create
         * and show return an android.support.v7.app.AlertDialog; this stub's AlertDialog is never
         * a dialog itself.
         */
        public android.app.AlertDialog create() {
            return mBuilder.create();
        }

        /**
         * Creates the dialog and shows it at once.
         */
        public android.app.AlertDialog show() {
            return mBuilder.show();
        }
    }
}
