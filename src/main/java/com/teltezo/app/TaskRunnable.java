/*
 * Runs one of three tasks chosen by kind. Kind 0 reschedules adhan alarms for a Context payload
 * and logs any failure. Kind 1 runs the page-finished task of an AppWebViewClient payload. Any
 * other kind clears playback using the context of a WebBridge payload. A payload whose type does
 * not match its kind fails the cast with ClassCastException.
 */
package com.teltezo.app;

import android.content.Context;
import android.util.Log;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object payload;

    public TaskRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Context ctx = (Context) payload;
                try {
                    AdhanScheduler.scheduleAlarmsSafely(ctx);
                } catch (Exception e) {
                    Log.e("TeltezoAdhan", "scheduleFromStored failed", e);
                }
                break;
            }
            case 1: {
                AppWebViewClient.runPageFinishedTask((AppWebViewClient) payload);
                break;
            }
            default: {
                AdhanUtils.clearPlayback(((WebBridge) payload).context);
                break;
            }
        }
    }
}
