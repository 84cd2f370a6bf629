/*
 * Wraps the platform AlertDialog.Builder so callers give the message, one positive button and a
 * cancel listener, using a View-style click listener. show then builds and displays the dialog in
 * one step.
 */
package kr.co.callalin.toy.android.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * The SDK's alert: a message with one button.
 */
public final class NXPAlertDialog {
    private NXPAlertDialog() {
    }

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Activity activity) {
            builder = new AlertDialog.Builder(activity);
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * The listener gets the button; the dialog closes after it.
         */
        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            // Adapts the dialog callback by casting the DialogInterface back to AlertDialog and
            // fetching the Button for which, so the listener receives the clicked view. listener
            // must not be null.
            builder.setPositiveButton(text, (dialog, which) -> listener.onClick(((AlertDialog) dialog).getButton(which)));
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog show() {
            // Returns the dialog already shown, so callers can dismiss it later.
            return builder.show();
        }
    }
}
