/*
 * Entry point for the alarm broadcast; the real work is done by AlarmTask, which gets the intent,
 * the context and the pending result.
 */
package com.teltezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands the received broadcast to a background thread, kept alive with goAsync()
public class AdhanAlarmReceiver extends BroadcastReceiver {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync must be called inside onReceive before it returns; the broadcast then stays
        // pending until its PendingResult is finished.
        final PendingResult pending = goAsync();
        new Thread(new AlarmTask(intent, context, pending)).start();
    }
}
