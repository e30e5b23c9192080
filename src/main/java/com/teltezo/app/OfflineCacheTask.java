/*
 * Background body for OfflineCache.downloadInBackground: it runs one page download and, once it
 * ends, posts the completion callback to the main thread. The shared OfflineCache.running flag
 * lets only one download run at a time across threads.
 */
package com.teltezo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class OfflineCacheTask implements Runnable {

    public final Context context;
    public final String url;
    public final boolean force;
    public final Runnable onDone;

    public OfflineCacheTask(Context context, String url, boolean force, LivePageChangedLogger onDone) {
        this.context = context;
        this.url = url;
        this.force = force;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        // compareAndSet claims the flag atomically. If another download already holds it, this
        // task returns at once and onDone is never posted.
        if (OfflineCache.running.compareAndSet(false, true)) {
            try {
                OfflineCache.downloadPage(context, url, force);
            } catch (Throwable t) {
                Log.w("TeltezoOffline", "offline cache download failed", t);
            } finally {
                // The flag is reset in finally so that a failed download does not block all later
                // ones.
                OfflineCache.running.set(false);
                if (onDone != null) {
                    new Handler(Looper.getMainLooper()).post(onDone);
                }
            }
        }
    }
}
