/*
 * Dialog button handler keyed by kind; no kind takes any action, so the click simply lets the
 * dialog close as it does by default.
 */
package com.teltezo.app;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public DialogClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                break;
            default: {
                break;
            }
        }
    }
}
