/*
 * Reacts each time a network becomes available, with behaviour chosen by kind. Kind 0 re-syncs
 * adhan timings in the background no more than once per ten minutes, keeping the last attempt time
 * in preferences so the limit still holds after the process restarts. Any other kind starts an
 * update check and ignores every error.
 */
package com.teltezo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

public final class NetworkResyncCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Context context;

    public NetworkResyncCallback(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (kind) {
            case 0: {
                Context appCtx = context.getApplicationContext();
                SharedPreferences prefs = appCtx.getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE);
                long lastRetry = prefs.getLong("last_net_resync_ms", 0L);
                long now = System.currentTimeMillis();
                // 10 × 60,000 = 600,000 ms. The timestamp is saved before the sync starts, so a
                // sync that fails is still not retried inside that window.
                if (now - lastRetry >= 10 * 60_000L) {
                    prefs.edit().putLong("last_net_resync_ms", now).apply();
                    Log.i("TeltezoAdhan", "Internet returned — re-syncing timings from Aladhan");
                    AdhanScheduler.runInBackground(appCtx);
                }
                break;
            }
            default: {
                try {
                    // The context must be a MainActivity; a failed cast is swallowed like any
                    // other Throwable.
                    FastUpdateCheck.startCheck((MainActivity) context);
                } catch (Throwable ignored) {
                }
                break;
            }
        }
    }
}
