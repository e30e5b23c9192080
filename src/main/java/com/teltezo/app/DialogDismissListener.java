/*
 * Dismiss handler that acts only when the dismissed dialog is still MainActivity's current one; it
 * then clears that reference and posts MainActivityTask kind 6.
 */
package com.teltezo.app;

import android.content.DialogInterface;

/**
 * Dismiss listener for dialogs shown by {@link MainActivity}: when the
 * current dialog is dismissed, clears it and continues on the UI thread.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;

    public DialogDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dialog that a newer one has replaced fails this identity check, so its late dismissal
        // never clears the newer dialog.
        if (activity.dialog == dialog) {
            activity.dialog = null;
            activity.runOnUiThread(new MainActivityTask(activity, 6));
        }
    }
}
