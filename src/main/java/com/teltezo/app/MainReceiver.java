/*
 * On any broadcast, whatever the intent holds, it notifies the page through stopPageMedia and
 * then clears playback through AdhanUtils using the activity it was built with.
 */
package com.teltezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MainReceiver extends BroadcastReceiver {

    public final MainActivity activity;

    public MainReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MainActivity.stopPageMedia();
        AdhanUtils.clearPlayback(this.activity);
    }
}
