// Stand-in for the DroidDialog library (not served by any registry here): a plain AlertDialog
// whose buttons hand the dialog to the listeners, which dismiss it themselves.
package com.droidbyme.dialoglib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DroidDialog {
    public interface onPositiveListener {
        void onPositive(Dialog dialog);
    }

    public interface onNeutralListener {
        void onNeutral(Dialog dialog);
    }

    private DroidDialog() {
    }

    public static class Builder {
        private final Context context;
        private int icon;
        private String title;
        private String content;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private String positiveText;
        private onPositiveListener positiveListener;
        private String neutralText;
        private onNeutralListener neutralListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder cancelable(boolean cancelable, boolean canceledOnTouchOutside) {
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder positiveButton(String text, onPositiveListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder neutralButton(String text, onNeutralListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        public void show() {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setIcon(icon)
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton(positiveText, null)
                    .setNeutralButton(neutralText, null)
                    .create();
            // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so it goes first.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCancelable(cancelable);
            dialog.show();
            // Click listeners set on the buttons after show() replace the auto-dismissing ones.
            if (positiveListener != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(v -> positiveListener.onPositive(dialog));
            }
            if (neutralListener != null) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setOnClickListener(v -> neutralListener.onNeutral(dialog));
            }
        }
    }
}
