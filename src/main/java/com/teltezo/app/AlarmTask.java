/*
 * Runs one of two background jobs, chosen by the constructor used: handling a fired prayer alarm
 * for a receiver that has gone asynchronous, or fetching the normal and Fajr adhan audio. The two
 * untyped fields hold different objects per mode and are cast back in run, so they must match that
 * constructor. An alarm either only reschedules, posts a silent Fajr notification, or starts
 * AdhanService with the prayer extras, and then AdhanScheduler is always run again.
 */
package com.teltezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.location.AppLocationUtils;

public final class AlarmTask implements Runnable {

    // 0: handle a fired prayer alarm, 1: download the adhan audio files
    public final int mode;
    public final Context context;
    /**
     * Mode 0 holds the Intent; mode 1 holds the normal adhan URL.
     */
    public final Object first;
    /**
     * Mode 0 holds the receiver's PendingResult; mode 1 holds the Fajr adhan URL.
     */
    public final Object second;

    public AlarmTask(Context context, String adhanUrl, String fajrAdhanUrl) {
        this.mode    = 1;
        this.context = context;
        this.first   = adhanUrl;
        this.second  = fajrAdhanUrl;
    }

    public AlarmTask(Intent intent, Context context, BroadcastReceiver.PendingResult result) {
        this.mode    = 0;
        this.first   = intent;
        this.context = context;
        this.second  = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Intent intent = (Intent) first;
                BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) second;
                try {
                    // A resync alarm carries no prayer data and only reaches the rescheduling call
                    // below.
                    if (intent != null && intent.getBooleanExtra("resync", false)) {
                        Log.i("TeltezoAdhan", "Daily resync alarm fired — re-scheduling");
                    } else {
                        String prayer = intent != null ? intent.getStringExtra("prayer") : null;
                        String audioUrl = intent != null ? intent.getStringExtra("audioUrl") : null;
                        String prayerNameAr = intent != null ? intent.getStringExtra("prayerNameAr") : null;
                        Log.i("TeltezoAdhan", "Prayer alarm fired: " + prayer + " url=" + audioUrl);
                        SharedPreferences prefs;
                        // Fajr is silent only when the key is stored and false; a missing key
                        // keeps the sound.
                        if ("Fajr".equals(prayer)
                                && (prefs = context.getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE))
                                .contains("fajrAdhanEnabled")
                                && !prefs.getBoolean("fajrAdhanEnabled", true)) {
                            Log.i("TeltezoAdhan", "Fajr adhan silent — notification only, no sound");
                            AdhanService.postSilentFajrNotification(context, prayerNameAr);
                        } else if (audioUrl != null && !audioUrl.isEmpty()) {
                            Intent serviceIntent = new Intent(context, AdhanService.class);
                            serviceIntent.putExtra("prayer", prayer);
                            serviceIntent.putExtra("prayerNameAr", prayerNameAr);
                            serviceIntent.putExtra("audioUrl", audioUrl);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannels.startForegroundCompat(context, serviceIntent);
                            } else {
                                context.startService(serviceIntent);
                            }
                        }
                    }
                    AdhanScheduler.runInBackground(context);
                } finally {
                    // Runs even if a step above throws, so the pending broadcast is always
                    // completed.
                    result.finish();
                }
                return;
            }
            // Any mode other than 0 downloads; pruning runs last, after both downloads, and is
            // given both URLs.
            default: {
                String adhanUrl = (String) first;
                String fajrAdhanUrl = (String) second;
                AppLocationUtils.downloadAdhan(context, adhanUrl);
                AppLocationUtils.downloadAdhan(context, fajrAdhanUrl);
                AppLocationUtils.pruneStaleAdhans(context, adhanUrl, fajrAdhanUrl);
                return;
            }
        }
    }
}
